/*
 * Static Android helpers with no shared state: directory creation, gamepad listing, free memory
 * and external storage queries, text measurement and view visibility. Most return their answer or
 * fill an object the caller supplies; enumGamePadDevice instead reports each gamepad as an
 * MTFPEvent passed to MTFPJNI.notifyEvent.
 */
package com.galnetra.gb_jp;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.InputDevice;
import android.view.View;

import java.io.File;

class MTFPUtils {
    /**
     * False means either the path already exists or mkdir failed, for example because the parent
     * directory is missing, so callers cannot tell these cases apart.
     */
    public static boolean createDir(String path) {
        File dir = new File(path);
        if (dir.exists()) return false;
        return dir.mkdir();
    }

    /**
     * Creates any missing parents as well; a path that already exists still returns false.
     */
    public static boolean createDirRecursive(String path) {
        File dir = new File(path);
        if (dir.exists()) return false;
        return dir.mkdirs();
    }

    public static void enumGamePadDevice() {
        int[] deviceIds = InputDevice.getDeviceIds();
        for (int i = 0; i < deviceIds.length; i++) {
            InputDevice idev = InputDevice.getDevice(deviceIds[i]);
            if (idev != null) {
                int sources = idev.getSources();
                // Report devices that are both a button source and a joystick source
                if (((sources & InputDevice.SOURCE_CLASS_BUTTON) != 0) && ((sources & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)) {
                    // One event per matching device: parameter 0 holds its id and parameter 1 its
                    // name.
                    MTFPEvent event = new MTFPEvent("UtilEnumInputDevice", 2);
                    event.setParameter(0, event.new IntParameter(deviceIds[i]));
                    event.setParameter(1, event.new StringParameter(idev.getName()));
                    MTFPJNI.notifyEvent(event);
                }
            }
        }
    }

    /**
     * The value is in bytes, as ActivityManager.MemoryInfo.availMem reports it.
     */
    public static long getAvailMemory(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }

    public static String getInputDeviceName(int deviceId) {
        InputDevice dev = InputDevice.getDevice(deviceId);
        if (dev == null) return null;
        return dev.getName();
    }

    /**
     * Writes into the caller's Rect; fontSize is in pixels, and bounds are relative to the text
     * origin on the baseline, so top is usually negative.
     */
    public static void getTextBounds(Rect bounds, String str, String fontName, int fontSize) {
        Paint paint = new Paint();
        paint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
        paint.setTextSize(fontSize);
        paint.getTextBounds(str, 0, str.length(), bounds);
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static boolean isInputDeviceAvailable(int deviceId) {
        InputDevice dev = InputDevice.getDevice(deviceId);
        return dev != null;
    }

    /**
     * Views must be changed on the UI thread, so the change is posted there and may land after
     * this returns; INVISIBLE keeps the view's layout space.
     */
    public static void setViewVisibility(final Activity activity, final View target, final boolean visible) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                target.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }
}
