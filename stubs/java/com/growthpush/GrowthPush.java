// Stand-in for the GrowthPush push SDK (com.growthpush), which no registry serves here.
// It keeps the application it is initialized with and the tags it is given, and writes each
// call to the Android log under the tag "GrowthPush"; nothing is sent anywhere.
package com.growthpush;

import android.content.Context;
import android.util.Log;

import com.growthpush.model.Environment;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GrowthPush {
    private static final String TAG = "GrowthPush";
    private static final GrowthPush instance = new GrowthPush();

    private String applicationId;
    private String credentialId;
    private Environment environment;
    private final Map<String, String> tags = new LinkedHashMap<>();

    private GrowthPush() {
    }

    public static GrowthPush getInstance() {
        return instance;
    }

    public synchronized void initialize(Context context, String applicationId, String credentialId,
            Environment environment) {
        this.applicationId = applicationId;
        this.credentialId = credentialId;
        this.environment = environment;
        Log.i(TAG, "initialize " + applicationId + " " + credentialId + " " + environment);
    }

    /**
     * No push token is requested and the device is not registered, so no registration callback or
     * notification ever follows here, unlike the SDK.
     */
    public synchronized void requestRegistrationId() {
        Log.i(TAG, "requestRegistrationId " + applicationId + " " + environment);
    }

    public synchronized void setTag(String key, String value) {
        tags.put(key, value);
        Log.i(TAG, "tags " + tags);
    }

    public synchronized void trackEvent(String event) {
        Log.i(TAG, "trackEvent " + event + " (" + applicationId + ")");
    }
}
