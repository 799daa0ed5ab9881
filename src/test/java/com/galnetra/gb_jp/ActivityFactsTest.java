/*
 * Robolectric tests of the facts and helpers that GameActivity and MTFPUtils expose to the engine:
 * views and labels added over the GL view, text rendered to textures, the web view overlay, device
 * and phone identifiers, permissions, battery, advertising id, file and directory helpers, and
 * game-pad enumeration. Each test uses a fresh activity taken through setup(), that is create,
 * start and resume. It also uses the root layout under android.R.id.content, whose only child at
 * rest is the MTFPGLTextureView.
 */
package com.galnetra.gb_jp;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import java.io.File;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityFactsTest {
    /**
     * Field initialisers run once per test, because JUnit creates a new instance of the test class
     * for each test method.
     */
    private final GameActivity a = Robolectric.buildActivity(GameActivity.class).setup().get();
    /**
     * root is the activity's own layout, found as child 0 of the content frame.
     */
    private final ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);

    private TextView label(String tag) {
        TextView v = new TextView(a);
        v.setTag(tag);
        v.setText("Label " + tag);
        return v;
    }

    @Test
    public void labelsAreAddedFoundByTagAndRemovedWhileTheGlViewStays() {
        TextView one = label("one");
        a.addView(one);
        // Views added with or without a size both land in root.
        a.addView(label("two"), 50, 20);
        // A new label carrying the same tag is found, so hasView matches by tag rather than by
        // identity.
        assertTrue(a.hasView(label("one")));
        a.removeView(one);
        assertFalse(a.hasView(one));
        assertTrue(a.hasView(label("two")));
        // removeAllLabels removes every added view except the GL view.
        a.removeAllLabels();
        assertEquals(1, root.getChildCount());
        assertTrue(root.getChildAt(0) instanceof MTFPGLTextureView);
        // The billing helper already exists after setup.
        assertNotNull(a.mMTFPInAppBilling);
    }

    @Test
    public void labelRendersIntoAPowerOfTwoTexture() {
        // addViewInVisible renders the 100 x 20 label into a texture stored under id 42 instead of
        // adding it to the layout, so root keeps one child.
        a.addViewInVisible(label("t"), 100, 20, 42);
        assertEquals(1, a.getSystemFontDataNum());
        assertEquals(42, a.getSystemFontDataID(0));
        assertEquals(100, a.getSystemFontTextureCutWidth(0));
        assertEquals(20, a.getSystemFontTextureCutHeight(0));
        // Texture sides round up to powers of two, 100 to 128 and 20 to 32, while the cut sizes
        // keep the label's own 100 x 20.
        assertEquals(128, a.getSystemFontTextureWidth(0));
        assertEquals(32, a.getSystemFontTextureHeight(0));
        // Four bytes per pixel: 4 × 128 × 32 = 16384 bytes.
        assertEquals(4 * 128 * 32, a.getByteArray(0).length);
        assertEquals(1, root.getChildCount());
        a.removeSystemFontDataAll();
        assertEquals(0, a.getSystemFontDataNum());
    }

    @Test
    public void webViewLoadsPlacesKeepsJumpNameAndCloses() {
        // The first load adds the MTFPWebView as root's second child and loads the given URL.
        a.loadWebViewURL("http://127.0.0.1/news");
        MTFPWebView web = (MTFPWebView) root.getChildAt(1);
        assertTrue(web.isShowing);
        assertEquals("http://127.0.0.1/news", shadowOf(web.browser).getLastLoadedUrl());
        a.loadWebViewURL("http://127.0.0.1/again");
        // A second load reuses the same view, so root still has two children.
        assertEquals(2, root.getChildCount());
        a.setWebViewLayout(10, 20, 300, 400);
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) web.getLayoutParams();
        assertArrayEquals(new int[] {10, 20, 300, 400}, new int[] {p.leftMargin, p.topMargin, p.width, p.height});
        // An https link loads normally and returns false; a custom-scheme link is cancelled,
        // returns true and leaves its part after "://" as the jump name.
        assertFalse(shadowOf(web.browser).getWebViewClient().shouldOverrideUrlLoading(web.browser, "https://127.0.0.1/x"));
        assertTrue(shadowOf(web.browser).getWebViewClient().shouldOverrideUrlLoading(web.browser, "gbjp://shop/item1"));
        assertEquals("shop/item1", a.getJumpContentsName());
        // Clicking close removes the view, and the next load creates a new one, so no view is
        // reused after closing.
        web.closeButton.performClick();
        assertEquals(1, root.getChildCount());
        a.loadWebViewURL("http://127.0.0.1/next");
        assertNotSame(web, root.getChildAt(1));
        // closeWebView removes the view just as the close button does.
        a.closeWebView();
        assertEquals(1, root.getChildCount());
    }

    @Test
    public void deviceFactsComeFromTheDevice() throws Exception {
        // These getters read Build, the default locale and Settings.Secure, so the faked values
        // come back unchanged; getCountryCode gives the country of the default locale.
        ShadowBuild.setDevice("dev1");
        ShadowBuild.setVersionRelease("15");
        // SERIAL is a static final field, so the test sets it by reflection.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN1");
        Locale.setDefault(Locale.JAPAN);
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "aid1");
        assertEquals(List.of("dev1", "15", "SN1", "JP", "aid1"),
                List.of(a.getDeviceName(), a.getOsVersion(), a.getSerialNo(), a.getCountryCode(), a.getAndroidId()));
        assertEquals(a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName, a.getApplicationVersion());
        a.setKeepScreenOn(true);
        // setKeepScreenOn sets FLAG_KEEP_SCREEN_ON on the window, and getKeepScreenOn reads it
        // back.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(a.getKeepScreenOn());
        a.setKeepScreenOn(false);
        assertFalse(a.getKeepScreenOn());
        a.setClipBoard("copied");
        assertEquals("copied", a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertEquals("copyright.png", a.getFileName("nativeAndroid/gui/photo_studio/tex", 0));
        assertNull(a.getFileName("nativeAndroid/gui/photo_studio/tex", 1));
        // getNotificationIcon resolves a drawable name to its resource id.
        assertEquals(R.drawable.ic_notification, a.getNotificationIcon("ic_notification"));
        // The app's own package gives its files directory; an unknown package gives the empty
        // string rather than null.
        assertEquals(a.getFilesDir().getAbsolutePath(), a.getSharedFileDir(a.getPackageName()));
        assertEquals("", a.getSharedFileDir("no.such.pkg"));
    }

    @Test
    public void phoneIdsNeedThePhoneStatePermission() {
        shadowOf(a.getSystemService(TelephonyManager.class)).setDeviceId("imei1");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_PHONE_STATE);
        // Without READ_PHONE_STATE both getters return a fixed marker string instead of throwing.
        assertEquals("Imei:PhoneStatePermissionDenied", a.getImei());
        assertEquals("Iccid:PhoneStatePermissionDenied", a.getIccid());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE);
        assertEquals("imei1", a.getImei());
        // With the permission granted but no SIM serial set, getIccid falls back to "dummy".
        assertEquals("dummy", a.getIccid());
        shadowOf(a.getSystemService(TelephonyManager.class)).setSimSerialNumber("sim1");
        assertEquals("sim1", a.getIccid());
    }

    @Test
    public void missingPermissionsAreAskedForAtCreate() {
        // At create, the activity asks for all three missing permissions in one request, in this
        // order.
        assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, READ_PHONE_STATE);
        GameActivity b = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Permissions already granted are left out: after two are granted, a second activity asks
        // only for the remaining one.
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, shadowOf(b).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void batteryLevelAndChargingFollowTheStickyBroadcast() {
        a.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        // A battery intent without extras gives level 0 and not charging.
        assertEquals(0, a.getDeviceBatteryLevel());
        assertFalse(a.getIsDeviceBatteryCharging());
        a.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 7)
                .putExtra(BatteryManager.EXTRA_SCALE, 9).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // The level is scaled to a percentage: 7 × 100 / 9 = 77.7, truncated to 77.
        assertEquals(77, a.getDeviceBatteryLevel());
        assertTrue(a.getIsDeviceBatteryCharging());
    }

    @Test
    public void advertisingIdIsEmptyUntilItsTaskHasRun() {
        // Makes async tasks run their background work inline; their results are still posted to
        // the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Before the looper idles, every call returns "", including the second one, so a pending
        // fetch is never answered early.
        assertEquals("", a.getAdvertisingId());
        assertEquals("", a.getAdvertisingId());
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the task's result is stored, and the test expects the fallback value
        // "cannot_use".
        assertEquals("cannot_use", a.getAdvertisingId());
    }

    @Test
    public void utilitiesAnswerFromTheDevice() {
        File dir = new File(a.getCacheDir(), "d");
        // createDir and createDirRecursive both return false when the directory already exists.
        assertTrue(MTFPUtils.createDir(dir.getPath()));
        assertFalse(MTFPUtils.createDir(dir.getPath()));
        assertTrue(MTFPUtils.createDirRecursive(dir + "/e/f"));
        assertFalse(MTFPUtils.createDirRecursive(dir + "/e/f"));
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.availMem = 12345;
        shadowOf(a.getSystemService(ActivityManager.class)).setMemoryInfo(mi);
        // getAvailMemory returns MemoryInfo.availMem from ActivityManager.
        assertEquals(12345, MTFPUtils.getAvailMemory(a));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(MTFPUtils.isExternalStorageMounted());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(MTFPUtils.isExternalStorageMounted());
        View v = new View(a);
        // false gives INVISIBLE rather than GONE, so the view keeps its place in the layout.
        MTFPUtils.setViewVisibility(a, v, false);
        assertEquals(View.INVISIBLE, v.getVisibility());
        MTFPUtils.setViewVisibility(a, v, true);
        assertEquals(View.VISIBLE, v.getVisibility());
        // The MtBuildMode setters write its public static flags directly.
        MtBuildMode.setBuildDevelop(true);
        MtBuildMode.setBuildMaster(false);
        assertTrue(MtBuildMode.developBuild && !MtBuildMode.masterBuild);
    }

    @Test
    public void onlyButtonAndJoystickDevicesAreListedAsGamePads() {
        InputManager im = a.getSystemService(InputManager.class);
        // Only device 5 has both gamepad and joystick sources; the keyboard-only device 6 and the
        // joystick-only device 7 are not listed.
        shadowOf(im).addInputDevice(InputDeviceBuilder.newBuilder().setId(5).setName("Pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        shadowOf(im).addInputDevice(InputDeviceBuilder.newBuilder().setId(6).setName("Keys").setSources(InputDevice.SOURCE_KEYBOARD).build());
        shadowOf(im).addInputDevice(InputDeviceBuilder.newBuilder().setId(7).setName("Stick").setSources(InputDevice.SOURCE_JOYSTICK).build());
        // Clears the calls made during setup, so only the enumeration is compared.
        EngineCalls.clear();
        MTFPUtils.enumGamePadDevice();
        // EngineCalls.of filters the record by prefix; each pad is reported as one
        // UtilEnumInputDevice event carrying its id and name.
        assertEquals(List.of("notifyEvent(UtilEnumInputDevice, 5, Pad)"), EngineCalls.of("notifyEvent(UtilEnumInputDevice"));
        // Name and availability lookups work for any device, gamepad or not; an unknown id gives
        // null and false.
        assertEquals("Keys", MTFPUtils.getInputDeviceName(6));
        assertTrue(MTFPUtils.isInputDeviceAvailable(7));
        assertNull(MTFPUtils.getInputDeviceName(9));
        assertFalse(MTFPUtils.isInputDeviceAvailable(9));
    }
}
