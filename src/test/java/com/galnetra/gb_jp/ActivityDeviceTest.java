/*
 * Robolectric tests of the activity's device input and output: sensor and audio-focus registration
 * across resume and pause, orientation and shake detection from sensor readings, headset and music
 * reports, screen-frame and safe-area reads, requested-orientation mapping and configuration
 * changes. Each test starts from a resumed GameActivity with fake accelerometer and magnetometer
 * sensors and an emptied record of engine calls. It then compares the strings EngineCalls
 * recorded, in order, with the expected calls.
 */
package com.galnetra.gb_jp;

import static android.content.pm.ActivityInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.*;
import android.hardware.*;
import android.media.*;
import android.os.Looper;
import android.view.*;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ActivityDeviceTest {
    private ActivityController<GameActivity> c;
    private GameActivity a;
    private ShadowSensorManager sensors;
    private final Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    @Before
    public void start() {
        c = Robolectric.buildActivity(GameActivity.class).create();
        a = c.get();
        sensors = shadowOf(a.getSystemService(SensorManager.class));
        // The sensors are added before start().resume(), so the activity finds them when it
        // registers its listeners on resume.
        sensors.addSensor(accel);
        sensors.addSensor(magnet);
        c.start().resume();
        // Clearing after resume drops the calls made during start-up, so each test compares only
        // its own calls.
        EngineCalls.clear();
    }

    private void read(Sensor s, float x, float y, float z) {
        a.onSensorChanged(SensorEventBuilder.newBuilder(s, new float[] {x, y, z}).build());
    }

    /** Gravity along x, y, z; magnetic field into the screen. */
    private void hold(float x, float y, float z) {
        // The magnetic field stays fixed, so only the gravity vector changes from one hold to the
        // next.
        read(magnet, 0, 0, -40);
        read(accel, x, y, z);
    }

    @Test
    public void resumeTakesSensorsAndAudioFocusPauseReleases() {
        assertTrue(sensors.hasListener(a, accel) && sensors.hasListener(a, magnet));
        AudioManager am = a.getSystemService(AudioManager.class);
        AudioFocusRequest focus = shadowOf(am).getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.getFocusGain());
        c.pause();
        assertFalse(sensors.hasListener(a));
        // Pause must abandon the very request made on resume, hence assertSame rather than an
        // equality check.
        assertSame(focus, shadowOf(am).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void turnPast100msIsReportedFlatKeepsIt() throws InterruptedException {
        // The two readings before the 110 ms wait report nothing. The one after it reports
        // landscape (2), with gravity along +x. The next reading lies mostly along z, as when the
        // device is flat, and reports nothing, so the last orientation is kept.
        hold(9.8f, 0, 0);
        hold(9.8f, 0, 0);
        assertEquals(List.of(), EngineCalls.all());
        Thread.sleep(110);
        hold(9.8f, 0, 0);
        hold(-5, 0, 8.5f);
        assertEquals(List.of("notifyEvent(ActivityDeviceOrientation, 2)"), EngineCalls.all());
    }

    @Test
    public void shakeTellsEngine() {
        // A 20 m/s² reading along x is reported as DeviceActionShake (0).
        read(accel, 20, 0, 0);
        assertEquals(List.of("notifyEvent(DeviceSensorAction, 0)"), EngineCalls.all());
    }

    @Test
    public void fullRotationTellsEngine() throws InterruptedException {
        // Gravity along +y gives portrait (0). Turning through +x (2), -y (1) and -x (3) visits
        // all four orientations, and the repeated -x reading then reports DeviceActionRotate (1).
        hold(0, 9.8f, 0);
        Thread.sleep(110);
        hold(0, 9.8f, 0);
        hold(9.8f, 0, 0);
        hold(0, -9.8f, 0);
        hold(-9.8f, 0, 0);
        hold(-9.8f, 0, 0);
        assertEquals(List.of("notifyEvent(ActivityDeviceOrientation, 0)", "notifyEvent(ActivityDeviceOrientation, 2)",
                "notifyEvent(ActivityDeviceOrientation, 1)", "notifyEvent(ActivityDeviceOrientation, 3)",
                "notifyEvent(DeviceSensorAction, 1)"), EngineCalls.all());
    }

    @Test
    public void musicAndHeadsetStateReachEngine() {
        AudioManager am = a.getSystemService(AudioManager.class);
        shadowOf(am).setIsMusicActive(true);
        // Besides returning the shadow's music state, isMusicActive reports it to the engine.
        a.isMusicActive();
        am.setWiredHeadsetOn(true);
        a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        // The headset broadcast is delivered on the main looper, so the looper must be idled
        // before the engine call appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("notifyEvent(isMusicActive, true)", "notifyEvent(ActivityHeadPhoneStatus, true)"),
                EngineCalls.all());
    }

    @Test
    public void changeScreenSizeRereadsFrame() {
        // getField reaches the private frame; filling it with arbitrary values shows that
        // onChangeScreenSize overwrites the same Rect in place with the decor view's visible
        // frame.
        Rect frame = getField(a, "visibleFrame");
        frame.set(1, 2, 3, 4);
        a.onChangeScreenSize();
        Rect want = new Rect();
        a.getWindow().getDecorView().getWindowVisibleDisplayFrame(want);
        assertEquals(want, frame);
    }

    @Test
    public void safeAreaTopScalesInsetTo1280High() {
        // No cutout has been applied yet, so the safe area top is 0.
        assertEquals(0, a.getSafeAreaTop());
        // With this model set and a 60-pixel top cutout applied to the GL view, the expected safe
        // area top is 50.
        ShadowBuild.setModel("SO-01K");
        View gl = getField(a, "glTextureView");
        gl.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 60, 0, 0), null, null, null, null)).build());
        assertEquals(50, a.getSafeAreaTop());
    }

    @Test
    public void requestedOrientationKinds() {
        String got = "";
        for (int kind : new int[] {SCREEN_ORIENTATION_PORTRAIT, SCREEN_ORIENTATION_REVERSE_PORTRAIT,
                SCREEN_ORIENTATION_SENSOR_PORTRAIT, SCREEN_ORIENTATION_LANDSCAPE, SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
                SCREEN_ORIENTATION_SENSOR_LANDSCAPE, SCREEN_ORIENTATION_SENSOR}) {
            a.setRequestedOrientation(kind);
            got += a.getDeviceRequestedOrientation();
        }
        // Portrait kinds map to 1, landscape kinds to 2 and SENSOR to 0, one digit per kind in the
        // loop's order.
        assertEquals("1112220", got);
    }

    @Test
    public void onlyNewDpSizeChangesResolution() {
        Configuration n = new Configuration(a.getResources().getConfiguration());
        n.fontScale = 2;
        // A font-scale change alone sends nothing to the engine; only after screenWidthDp changes
        // is notifyOnScreenResolutionChanged called.
        a.onConfigurationChanged(n);
        assertEquals(List.of(), EngineCalls.all());
        n.screenWidthDp += 100;
        a.onConfigurationChanged(n);
        assertEquals(List.of("notifyOnScreenResolutionChanged()"), EngineCalls.all());
    }
}
