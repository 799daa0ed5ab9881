// Stand-in for the Play Games services SDK (com.google.android.gms:play-services-games), which no
// registry serves here. The service signs one local player in whenever Games.API connects.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {
    private static final String LOCAL_PLAYER_ID = "local-player";

    Players() {
    }

    public String getCurrentPlayerId(GoogleApiClient apiClient) {
        if (!apiClient.hasConnectedApi(Games.API)) {
            throw new IllegalStateException("GoogleApiClient is not connected to Games.API");
        }
        // Always this fixed id in this stub, whereas the SDK returns the signed-in player's own
        // id.
        return LOCAL_PLAYER_ID;
    }
}
