/*
 * Starts GameActivity under Robolectric and checks its start-up work with outside services. This
 * covers the Adjust configuration and lifecycle tracking, the SmartBeat session log, the Google
 * Play services error dialog, and the forwarding of Bluetooth request results to the engine.
 * Private SDK state is read by reflection. The main looper is idled so that posted dialogs appear
 * before they are counted.
 */
package com.galnetra.gb_jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.adjust.sdk.ActivityHandler;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartServicesTest {
    /**
     * Reads a field declared on the owner's runtime class itself, bypassing access checks.
     * Inherited fields are not found and throw NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Adjust gets the resources' config and each resume and pause; SmartBeat's session starts with its key. */
    @Test
    public void appStartSetsUpAdjustAndSmartBeat() throws Exception {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity a = controller.get();
        // The default Adjust instance holds the handler created by the activity's setup, and that
        // handler holds the config it was given.
        ActivityHandler handler = (ActivityHandler) field(Adjust.getDefaultInstance(), "activityHandler");
        AdjustConfig config = (AdjustConfig) field(handler, "adjustConfig");
        assertEquals(a.getString(R.string.adjust_app_token), config.appToken);
        assertEquals(AdjustConfig.ENVIRONMENT_SANDBOX, config.environment);
        assertEquals(a.getString(R.string.adjust_secret_id), config.secretId);
        // The app secret must be the four adjust_info string resources joined in order.
        assertEquals(a.getString(R.string.adjust_info1) + a.getString(R.string.adjust_info2)
                + a.getString(R.string.adjust_info3) + a.getString(R.string.adjust_info4), config.appSecret);
        ActivityHandler.InternalState state = (ActivityHandler.InternalState) field(handler, "internalState");
        // Pausing and resuming the controller must flip Adjust's background state, so the activity
        // has to forward both lifecycle calls.
        controller.pause();
        assertTrue(state.isInBackground());
        controller.resume();
        assertFalse(state.isInBackground());
        // Only the first SmartBeat log entry is checked. It must be the session start carrying the
        // API key resource.
        assertEquals("session " + a.getString(R.string.smartbeat_api_key), ShadowLog.getLogsForTag("SmartBeat").get(0).msg);
    }

    /** Play services are missing here (9): answers false, shows the error dialog, and again on its result. */
    @Test
    public void missingPlayServicesShowTheErrorDialogAgainOnItsResult() {
        GameActivity a = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertFalse(a.isAvailableGooglePlayService());
        // Fragment transactions run later on the main looper, so the looper must run before the
        // dialog fragment can be found.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.getFragmentManager().findFragmentByTag("GooglePlayServicesErrorDialog"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // A cancelled result for the Play services request shows the dialog a second time rather
        // than being ignored.
        a.onActivityResult(MTFPJNI.REQUEST_GOOGLE_PLAY_SERVICES, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    /** Enable counts only RESULT_OK as granted; discoverable answers a duration, so all but a cancel is granted. */
    @Test
    public void bluetoothResultsReachTheEngine() {
        GameActivity a = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Setup output is dropped so the four results map one-to-one, in order, onto the four
        // expected events.
        EngineCalls.clear();
        a.onActivityResult(MTFPJNI.REQUEST_ENABLE_BT, Activity.RESULT_OK, null);
        a.onActivityResult(MTFPJNI.REQUEST_ENABLE_BT, Activity.RESULT_CANCELED, null);
        a.onActivityResult(MTFPJNI.REQUEST_ENABLE_DISCOVERABLE, 300, null);
        a.onActivityResult(MTFPJNI.REQUEST_ENABLE_DISCOVERABLE, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("notifyEvent(MTFPBluetoothEvent, 1, 1)", "notifyEvent(MTFPBluetoothEvent, 1, 0)",
                "notifyEvent(MTFPBluetoothEvent, 2, 1)", "notifyEvent(MTFPBluetoothEvent, 2, 0)"),
                EngineCalls.of("notifyEvent(MTFPBluetoothEvent"));
    }
}
