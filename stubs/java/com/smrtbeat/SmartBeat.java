// Stand-in for the SmartBeat crash-reporting SDK (com.smrtbeat), which no registry serves here.
// It keeps the session key, the breadcrumbs and the user id it is given, and once enableLogCat()
// is called it writes each call to the Android log under the tag "SmartBeat".
package com.smrtbeat;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class SmartBeat {
    private static final String TAG = "SmartBeat";

    private static String apiKey;
    private static String userId;
    private static final List<String> breadcrumbs = new ArrayList<>();
    private static boolean logCat;

    private SmartBeat() {
    }

    /**
     * No crash handler is installed here, so crashes go unreported; the SDK's session exists to
     * report them.
     */
    public static synchronized void initAndStartSession(Application application, String apiKey) {
        SmartBeat.apiKey = apiKey;
        breadcrumbs.clear();
        if (logCat) {
            Log.i(TAG, "session " + apiKey);
        }
    }

    public static synchronized void enableLogCat() {
        logCat = true;
        Log.i(TAG, "session " + apiKey);
    }

    public static synchronized void leaveBreadcrumbs(String breadcrumb) {
        breadcrumbs.add(breadcrumb);
        if (logCat) {
            Log.i(TAG, "breadcrumbs " + breadcrumbs);
        }
    }

    public static synchronized void setUserId(String userId) {
        SmartBeat.userId = userId;
        if (logCat) {
            Log.i(TAG, "userId " + userId);
        }
    }

    public static synchronized void log(String message) {
        if (logCat) {
            Log.i(TAG, "log " + message + " (session " + apiKey + ", userId " + userId + ")");
        }
    }
}
