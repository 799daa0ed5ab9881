/*
 * Drives GameActivity with synthetic touch, key and motion events under Robolectric and checks the
 * engine notifications they cause, read back through EngineCalls. Each test starts after the setup
 * output is cleared, so only its own events are compared. Touch events use fixed times measured
 * from t0 and pointer ids starting at 4. Coordinates are checked after the activity subtracts the
 * visible frame's left and top. Gesture strings are compared as whole ordered sequences, so an
 * added, dropped or reordered notification fails the test.
 */
package com.galnetra.gb_jp;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.graphics.*;
import android.os.*;
import android.view.*;
import java.time.Duration;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ActivityInputTest {
    private GameActivity a;
    private long t0;

    @Before
    public void start() {
        a = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Sets the visible frame to (10, 20)-(330, 470), so a touch at (30, 50) reaches the engine
        // as (20.0, 30.0).
        frame(10, 20);
        // Every event in a test uses this as its down time, and touch(ms, ...) uses t0 + ms as the
        // event time.
        t0 = SystemClock.uptimeMillis();
        EngineCalls.clear();
    }

    private void frame(int left, int top) {
        ((Rect) getField(a, "visibleFrame")).set(left, top, 330, 470);
    }

    /** Pointers with ids 4, 5... at x, y pairs. */
    private void touch(long ms, int action, float... xy) {
        int n = xy.length / 2;
        PointerProperties[] p = new PointerProperties[n];
        PointerCoords[] c = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new PointerProperties();
            // Ids start at 4, so the last field of each asserted gesture (4 or 5) is the pointer
            // id. This keeps it distinct from the pointer index (0 or 1) in the field before it.
            p[i].id = 4 + i;
            c[i] = new PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        // Device id 0 and touchscreen source. The event goes through the activity's own dispatch
        // path, as a real touch would.
        a.dispatchTouchEvent(obtain(t0, t0 + ms, action, n, p, c, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String gestures() {
        String g = "notifyEvent(ActivityGesture, ";
        // Strips the call prefix and every ")", so "notifyEvent(ActivityGesture, 0, 20.0, 30.0, 1,
        // 0, 4)" becomes "0, 20.0, 30.0, 1, 0, 4". The calls are then joined with "; ".
        return String.join("; ", EngineCalls.of(g)).replace(g, "").replace(")", "");
    }

    @Test
    public void tap() {
        touch(0, ACTION_DOWN, 30, 50);
        touch(50, ACTION_UP, 30, 50);
        // Advances the main looper clock 300 ms so messages the activity posts with a delay are
        // delivered before the check.
        idle(300);
        assertEquals("0, 20.0, 30.0, 1, 0, 4; 5, 20.0, 30.0, 1, 0, 4; 12, 20.0, 30.0, 1, 0, 4; 6, 20.0, 30.0, 1, 0, 4",
                gestures());
    }

    @Test
    public void dragEndingInFling() {
        touch(0, ACTION_DOWN, 30, 50);
        touch(20, ACTION_MOVE, 60, 50);
        touch(40, ACTION_MOVE, 90, 80);
        touch(60, ACTION_UP, 90, 80);
        assertEquals("0, 20.0, 30.0, 1, 0, 4; 1, 50.0, 30.0, 1, 0, 4; 1, 80.0, 60.0, 1, 0, 4; "
                + "2, 1500.0, 500.0, 1, 0, 4; 12, 80.0, 60.0, 1, 0, 4", gestures());
    }

    @Test
    public void longPressThenMovesScroll() {
        touch(0, ACTION_DOWN, 30, 50);
        // Holds the finger still for 600 ms of looper time. No event is dispatched between the
        // down and the move, so the second and third expected entries can only come from this
        // wait.
        idle(600);
        touch(600, ACTION_MOVE, 60, 90);
        touch(650, ACTION_UP, 60, 90);
        assertEquals("0, 20.0, 30.0, 1, 0, 4; 4, 20.0, 30.0, 1, 0, 4; 3, 20.0, 30.0, 1, 0, 4; "
                + "1, 50.0, 70.0, 1, 0, 4; 12, 50.0, 70.0, 1, 0, 4", gestures());
    }

    @Test
    public void pinchWithSecondFingerDownAndUp() {
        touch(0, ACTION_DOWN, 100, 100);
        // << binds tighter than |, so this is ACTION_POINTER_DOWN for pointer index 1. The new
        // finger at (300, 300) is reported as (290.0, 280.0) with id 5.
        touch(10, ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 100, 100, 300, 300);
        touch(30, ACTION_MOVE, 50, 50, 350, 350);
        touch(40, ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, 50, 50, 350, 350);
        touch(50, ACTION_CANCEL, 50, 50);
        assertEquals("0, 90.0, 80.0, 1, 0, 4; 0, 290.0, 280.0, 2, 1, 5; 10, 300.0, 300.0, 1, 0, 0; "
                + "9, 300.0, 300.0, 1, 0, 0; 11, 300.0, 300.0, 1, 0, 0; 12, 340.0, 330.0, 2, 1, 5; "
                + "12, 40.0, 30.0, 1, 0, 4", gestures());
    }

    @Test
    public void cancelReleasesEveryPointer() {
        touch(0, ACTION_DOWN, 30, 50);
        touch(10, ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 30, 50, 70, 90);
        // Clears after both fingers are down, so only the cancel's output is compared. It gives
        // one entry per pointer, each with pointer count 2 and that pointer's own index and id.
        EngineCalls.clear();
        touch(20, ACTION_CANCEL, 30, 50, 70, 90);
        assertEquals("12, 20.0, 30.0, 2, 0, 4; 12, 60.0, 70.0, 2, 1, 5", gestures());
    }

    @Test
    public void frameTopWithinNotchInsetIsKept() {
        View gl = getField(a, "glTextureView");
        gl.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null)).build());
        frame(10, 80);
        touch(0, ACTION_DOWN, 30, 100);
        // With the cutout's top inset at 80, a frame top of 80 leaves y at 100.0. A top of 81
        // subtracts the full top, giving 100 - 81 = 19.0, while x loses the left 10 in both
        // events.
        frame(10, 81);
        touch(10, ACTION_CANCEL, 30, 100);
        assertEquals("0, 20.0, 100.0, 1, 0, 4; 12, 20.0, 19.0, 1, 0, 4", gestures());
    }

    @Test
    public void gamePadButtonAndStick() {
        // Device id 7 and gamepad source. The expected calls start with that device id and end
        // with 96, the value of KEYCODE_BUTTON_A.
        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0,
                InputDevice.SOURCE_GAMEPAD);
        a.dispatchKeyEvent(down);
        a.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        PointerCoords c = new PointerCoords();
        int[] axes = {AXIS_X, AXIS_Y, AXIS_Z, AXIS_RX, AXIS_RY, AXIS_RZ, AXIS_HAT_X, AXIS_HAT_Y, AXIS_LTRIGGER,
                AXIS_RTRIGGER, AXIS_GAS, AXIS_BRAKE};
        for (int i = 0; i < axes.length; i++) {
            // Axis values 1 through 12 in list order, so the expected float list shows the order
            // in which the activity reads the twelve axes.
            c.setAxisValue(axes[i], i + 1);
        }
        PointerProperties p = new PointerProperties();
        a.dispatchGenericMotionEvent(obtain(0, 0, ACTION_MOVE, 1, new PointerProperties[] {p},
                new PointerCoords[] {c}, 0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0));
        assertEquals(List.of("notifyEvent(ActivityGamePad, 7, 0, 96)", "notifyEvent(ActivityGamePad, 7, 1, 96)",
                "notifyEvent(ActivityGamePad, 7, 2, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0, 11.0, 12.0)"),
                EngineCalls.all());
    }

    @Test
    public void volumeAndBackRestoreImmersiveBackTellsEngineAndFinishes() {
        View decor = a.getWindow().getDecorView();
        // These are the flags the activity set during setup. Each key below must put them back
        // after they are cleared.
        int immersive = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(0);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(immersive, decor.getSystemUiVisibility());
        decor.setSystemUiVisibility(0);
        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 0, 7, 0, 0,
                InputDevice.SOURCE_KEYBOARD);
        a.dispatchKeyEvent(down);
        assertEquals(immersive, decor.getSystemUiVisibility());
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        assertEquals(List.of("notifyEvent(ActivityOnBackKey, null)"), EngineCalls.all());
        assertTrue(a.isFinishing());
    }
}
