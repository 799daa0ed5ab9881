/*
 * At app startup, builds an Adjust configuration from string resources, attaches listeners that
 * log event and session results, starts Adjust, and registers lifecycle callbacks that report each
 * activity pause and resume to it. Then it starts a SmartBeat session and turns on its Logcat
 * output. Every setter runs before Adjust.onCreate so that the config it receives is complete.
 */
package com.galnetra.gb_jp;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.smrtbeat.SmartBeat;

/**
 * Application class that sets up Adjust tracking and starts the SmartBeat session.
 */
public class GlobalApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		final String appToken = getString(R.string.adjust_app_token);
        // Only an exact, case-sensitive "production" selects the production environment. Any other
        // value, such as "Production" or "sandbox", falls back to sandbox.
        final String environment = getString(R.string.adjust_environment_production_flg).equals("production") ? AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX;
        AdjustConfig config = new AdjustConfig(this, appToken, environment);
        // All five resources must hold decimal long values. An empty or non-numeric string makes
        // Long.parseLong throw NumberFormatException, which aborts onCreate before Adjust or
        // SmartBeat starts.
        config.setAppSecret(Long.parseLong(getString(R.string.adjust_secret_id)),
                Long.parseLong(getString(R.string.adjust_info1)),
                Long.parseLong(getString(R.string.adjust_info2)),
                Long.parseLong(getString(R.string.adjust_info3)),
                Long.parseLong(getString(R.string.adjust_info4)));
        // Verbose logging is set in both environments, not only sandbox.
        config.setLogLevel(LogLevel.VERBOSE);
        // These four listeners only write to Logcat under one shared tag. They do not change or
        // retry tracking.
        config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
            @Override
            public void onFinishedEventTrackingSucceeded(AdjustEventSuccess eventSuccessData) {
                Log.d("GUNS ADJUST", "Event success callback called!");
                Log.d("GUNS ADJUST", "Event success data: " + eventSuccessData.toString());
            }
        });
        config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
            @Override
            public void onFinishedEventTrackingFailed(AdjustEventFailure eventFailureData) {
                Log.d("GUNS ADJUST", "Event failure callback called!");
                Log.d("GUNS ADJUST", "Event failure data: " + eventFailureData.toString());
            }
        });
        config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
            @Override
            public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccessData) {
                Log.d("GUNS ADJUST", "Session success callback called!");
                Log.d("GUNS ADJUST", "Session success data: " + sessionSuccessData.toString());
            }
        });
        config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
            @Override
            public void onFinishedSessionTrackingFailed(AdjustSessionFailure sessionFailureData) {
                Log.d("GUNS ADJUST", "Session failure callback called!");
                Log.d("GUNS ADJUST", "Session failure data: " + sessionFailureData.toString());
            }
        });
        // Adjust starts here with the secret, log level and listeners already attached.
        Adjust.onCreate(config);
        // Registered after Adjust.onCreate so that pause and resume calls reach an Adjust instance
        // that has already been started.
        registerActivityLifecycleCallbacks(new AdjustActivityLifecycleCallbacks());

		// The SmartBeat API key is read from resources, just like the Adjust values.
		SmartBeat.initAndStartSession(this, getString(R.string.smartbeat_api_key));
		SmartBeat.enableLogCat();
	}

	/**
	 * Forwards activity resume and pause to Adjust for session tracking.
	 */
	private static final class AdjustActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {

		/**
		 * The empty callbacks exist only because the interface requires them. Only pause and
		 * resume matter for Adjust.
		 */
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
			// Runs for every activity, so switching between two activities pauses one and then
			// resumes the other.
			Adjust.onPause();
		}

		@Override
		public void onActivityResumed(Activity activity) {
			Adjust.onResume();
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}
	}

}
