// Stand-in for the Play Games services SDK (com.google.android.gms:play-services-games), which no
// registry serves here.
package com.google.android.gms.games.multiplayer.realtime;

public interface RealTimeMessageReceivedListener {
    void onRealTimeMessageReceived(RealTimeMessage message);
}
