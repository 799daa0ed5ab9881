/*
 * Declares the constants both sides share and the native entry points: lifecycle notifications
 * that mirror the activity's callbacks, a generic event channel, and callbacks that return sign-in
 * and verification results. Events carry these numbers to the engine as plain ints, so the engine
 * must use the same values.
 */
package com.galnetra.gb_jp;

import android.app.Activity;
import android.content.res.AssetManager;

/**
 * The bridge to the native engine. The launcher activity loads the engine library before any of
 * these methods is called.
 */
public class MTFPJNI {
    // Gesture kinds, parameter 0 of ActivityGesture.
    public static final int GestureOnDown = 0;
    public static final int GestureOnScroll = 1;
    public static final int GestureOnFling = 2;
    public static final int GestureOnLongPress = 3;
    public static final int GestureOnShowPress = 4;
    public static final int GestureOnSingleTapUp = 5;
    public static final int GestureOnSingleTapConfirmed = 6;
    public static final int GestureOnDoubleTap = 7;
    public static final int GestureOnDoubleTapEvent = 8;
    public static final int GestureOnScale = 9;
    public static final int GestureOnScaleBegin = 10;
    public static final int GestureOnScaleEnd = 11;
    public static final int GestureOnTouchRelease = 12;

    // Parameter indices of ActivityGamePad.
    public static final int GamePadEventDeviceId = 0;
    public static final int GamePadEventType = 1;
    public static final int GamePadButtonCode = 2;
    /**
     * A button event needs 3 slots: device id, event type and button code.
     */
    public static final int GamePadButtonParameterNum = 3;
    /**
     * Axis indices reuse slot 2 because a stick event has a different layout from a button event:
     * after the same two header slots it carries 12 axes at indices 2 to 13.
     */
    public static final int GamePadAxisX = 2;
    public static final int GamePadAxisY = 3;
    public static final int GamePadAxisZ = 4;
    public static final int GamePadAxisRX = 5;
    public static final int GamePadAxisRY = 6;
    public static final int GamePadAxisRZ = 7;
    public static final int GamePadAxisHatX = 8;
    public static final int GamePadAxisHatY = 9;
    public static final int GamePadAxisLT = 10;
    public static final int GamePadAxisRT = 11;
    public static final int GamePadAxisGas = 12;
    public static final int GamePadAxisBrake = 13;
    /**
     * 14 = 2 header slots plus 12 axes.
     */
    public static final int GamePadAxisParameterNum = 14;

    // Kinds of ActivityGamePad, its GamePadEventType parameter.
    public static final int GamePadDigitalKeyDown = 0;
    public static final int GamePadDigitalKeyUp = 1;
    public static final int GamePadAnalogStick = 2;

    // Device orientations; the four known ones index a 4-slot array.
    public static final int DeviceOrientationUnknown = -1;
    /**
     * Unknown is -1, so it lies outside the four indexable slots.
     */
    public static final int DevicePortrait = 0;
    public static final int DevicePortraitUpsideDown = 1;
    public static final int DeviceLandscapeLeft = 2;
    public static final int DeviceLandscapeRight = 3;

    // Kinds of DeviceSensorAction.
    public static final int DeviceActionShake = 0;
    public static final int DeviceActionRotate = 1;

    // Activity request codes.
    public static final int REQUEST_ENABLE_BT = 1001;
    public static final int REQUEST_ENABLE_DISCOVERABLE = 1002;
    /**
     * These codes start at 1001 and differ from GameHelper.RC_RESOLVE (9001), so an activity
     * result can be matched to its request.
     */
    public static final int REQUEST_ACHIEVEMENTS = 1003;
    public static final int REQUEST_GOOGLE_SIGNIN = 1004;
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1005;
    public static final int REQUEST_PERMISSIONS = 1006;

    /** Returns true when the engine consumed the event. */
    public static native boolean notifyEvent(MTFPEvent event);

    public static native void notifyOnCreate(Activity activity, String libraryPath, AssetManager assetManager);

    public static native void notifyOnStart();

    public static native void notifyOnRestart();

    public static native void notifyOnResume();

    public static native void notifyOnPause();

    public static native void notifyOnStop();

    /**
     * Per ActivityDeviceTest, this is called only when the configuration's dp screen size changes,
     * not on other configuration changes such as font scale.
     */
    public static native void notifyOnScreenResolutionChanged();

    /**
     * Carries the ID token of a finished sign-in back to the engine.
     */
    public static native void googleSignInCallback(String idToken);

    public static native void googleSignOutCallback();

    public static native void facebookSignInCallback(String token);

    public static native void facebookSignOutCallback();

    public static native void safetyNetRequestCallback(int resultCode);
}
