/*
 * Sign-in runs along three paths: onStart connects the client, onConnectionFailed either launches
 * a resolution activity or reports failure, and onActivityResult with RC_RESOLVE either connects
 * again or reports failure. The settings methods must be called before setup() and onStart() to
 * take effect. setup() must run before any connection callback, because those callbacks call the
 * listener that setup() stores.
 */
package com.galnetra.gb_jp;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Play Games sign-in over a GoogleApiClient. The client is built in setup() with Games.API when
 * the client mode asks for games or saved games, connected on start (when connect-on-start is
 * set) and disconnected on stop. A failed connection is resolved through the activity only while
 * fewer than the maximum automatic attempts have been started; otherwise the listener is told.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "GameHelper";
    /**
     * Request code shared by the resolution activity and the error dialog; onActivityResult
     * ignores every other code.
     */
    static final int RC_RESOLVE = 9001;

    public interface GameHelperListener {
        void onSignInFailed();
        void onSignInSucceeded();
    }

    /**
     * Replaced in onStart, so resolutions and dialogs always use the activity instance that was
     * started most recently.
     */
    private Activity mActivity;
    private final int mClientMode;
    private GoogleApiClient mApiClient;
    private GameHelperListener mListener;
    private boolean mDebugLog;
    private boolean mShowErrorDialogs;
    private boolean mConnectOnStart;
    /**
     * Defaults to 0. Until setMaxAutoSignInAttempts raises it, no resolution is ever started and
     * every failure goes straight to the dialog and the listener.
     */
    private int mMaxAutoSignInAttempts;
    /**
     * Counts resolutions started over the helper's lifetime and is never reset, so with a maximum
     * of 2 a third failure skips resolution even after sign-in has succeeded in between.
     */
    private int mSignInAttempts;

    public GameHelper(Activity activity, int clientMode) {
        mActivity = activity;
        mClientMode = clientMode;
    }

    public void enableDebugLog(boolean enabled) {
        mDebugLog = enabled;
    }

    public void setShowErrorDialogs(boolean show) {
        mShowErrorDialogs = show;
    }

    public void setConnectOnStart(boolean connectOnStart) {
        mConnectOnStart = connectOnStart;
    }

    public void setMaxAutoSignInAttempts(int max) {
        mMaxAutoSignInAttempts = max;
    }

    /** Keeps the listener and builds the client; with no Games mode there is no client. */
    public void setup(GameHelperListener listener) {
        mListener = listener;
        // Because of the null check, repeated setup calls keep the first client and replace only
        // the listener.
        if (mApiClient == null
                && (mClientMode & (MTFPActivity.CLIENT_GAMES | MTFPActivity.CLIENT_SNAPSHOT)) != 0) {
            mApiClient = new GoogleApiClient.Builder(mActivity, this, this)
                    .addApi(Games.API)
                    .build();
        }
    }

    public GoogleApiClient getApiClient() {
        return mApiClient;
    }

    public void reconnectClient() {
        if (mApiClient == null) return;
        debugLog("reconnectClient");
        // A connected client is disconnected and reopened by reconnect(); a client that is not
        // connected is simply connected.
        if (mApiClient.isConnected()) {
            mApiClient.reconnect();
        } else {
            mApiClient.connect();
        }
    }

    public void onStart(Activity activity) {
        mActivity = activity;
        // Skips connect() while a connection is already in progress, so coming back from the
        // resolution activity does not start a second attempt.
        if (mConnectOnStart && mApiClient != null && !mApiClient.isConnected() && !mApiClient.isConnecting()) {
            debugLog("onStart: connecting");
            mApiClient.connect();
        }
    }

    public void onStop() {
        if (mApiClient != null && mApiClient.isConnected()) {
            debugLog("onStop: disconnecting");
            mApiClient.disconnect();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_RESOLVE) return;
        debugLog("onActivityResult: resolution result " + resultCode);
        // RESULT_OK means the user resolved the problem, so the client connects again; the outcome
        // then reaches the listener through onConnected or onConnectionFailed.
        if (resultCode == Activity.RESULT_OK) {
            mApiClient.connect();
        } else {
            mListener.onSignInFailed();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        debugLog("onConnected");
        mListener.onSignInSucceeded();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        debugLog("onConnectionSuspended: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        debugLog("onConnectionFailed: " + result);
        // Example with a maximum of 1: the first resolvable failure starts a resolution and raises
        // the count to 1. Every later failure fails this check and falls through to the dialog and
        // the listener.
        if (result.hasResolution() && mSignInAttempts < mMaxAutoSignInAttempts) {
            mSignInAttempts++;
            try {
                // On success the outcome arrives later in onActivityResult, so the method returns
                // without telling the listener.
                result.startResolutionForResult(mActivity, RC_RESOLVE);
                return;
            } catch (IntentSender.SendIntentException e) {
                // When the intent cannot be sent, the failure is handled as an unresolvable one,
                // and the attempt still counts toward the maximum.
                debugLog("resolution could not start: " + e);
            }
        }
        if (mShowErrorDialogs) {
            // The dialog also uses RC_RESOLVE, so a resolution launched from it returns through
            // onActivityResult.
            GoogleApiAvailability.getInstance().showErrorDialogFragment(mActivity, result.getErrorCode(), RC_RESOLVE);
        }
        mListener.onSignInFailed();
    }

    private void debugLog(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }
}
