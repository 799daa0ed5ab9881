// Stand-in for the Play Games services SDK (com.google.android.gms:play-services-games), which no
// registry serves here: the result code a Games screen returns when the client must reconnect.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_RECONNECT_REQUIRED = 10001;

    private GamesActivityResultCodes() {
    }
}
