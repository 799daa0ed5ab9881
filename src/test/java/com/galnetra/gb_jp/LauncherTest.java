/*
 * Runs GameActivity through create, start, resume, pause and stop, and checks that the engine
 * hears each step once, in that order.
 */
package com.galnetra.gb_jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherLifecycleReachesTheEngineInOrder() {
        // Also loads EngineCalls, which installs its output capture before the activity prints
        // anything.
        EngineCalls.clear();
        Robolectric.buildActivity(GameActivity.class).create().start().resume().pause().stop();

        List<String> calls = EngineCalls.of("notifyOn");
        assertEquals(5, calls.size());
        assertTrue(calls.get(0), calls.get(0).matches("notifyOnCreate\\(.*/libgb_jp\\.so\\)"));
        assertEquals(List.of("notifyOnStart()", "notifyOnResume()", "notifyOnPause()", "notifyOnStop()"),
                calls.subList(1, 5));
    }
}
