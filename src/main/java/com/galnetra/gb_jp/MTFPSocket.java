/*
 * Wraps a socket.io client that passes connection changes and registered binary events to native
 * code and measures round-trip time with a heartbeat. connect builds the socket and its handlers,
 * registerEvent adds event listeners afterwards, and emit sends only while connected. A "connect"
 * event starts a three-second heartbeat timer. A "disconnect" event, or an "error" while
 * connected, closes the socket, stops the timer and calls onDisconnect only if the connected flag
 * was still set.
 */
package com.galnetra.gb_jp;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/*********************************************************
* ネイティブ メソッド実装用
**********************************************************/
class MTFPSocket
{

private native void onReceive(int cmd, byte[] body, int body_len);
private native void onConnect(boolean isConnected);
private native void onDisconnect(boolean isConnected);
/**
 * Static, so native callbacks from every instance are serialized on one lock.
 */
private static Object socketLock = new Object();
private Socket mSocket;
private boolean mIsConnected = false;
private Timer mHeartbeatTimer;
private volatile boolean mIsHeartbeatPending = false;
private volatile long mHeartbeatSentTime = 0;
private volatile long mRoundTripTime = 0;

/**
 * Forwards one event's payload to onReceive tagged with its id; the byte id is widened to int
 * keeping its sign.
 */
private class ReceiveListener implements Emitter.Listener {
private byte eventId;

public ReceiveListener(byte eventId) {
    this.eventId = eventId;
}

@Override
public void call(Object... args) {
    try {
        synchronized (socketLock) {
            if (args[0] instanceof byte[]) {
                byte[] msg = (byte[]) args[0];
                onReceive(this.eventId, msg, msg.length);

            } else if (args[0] instanceof String) {
                // payload sent as a JSON array of byte values
                final JSONArray array = new JSONArray((String)args[0]);
                // Each element is cast to a byte, so "[1,255]" becomes {1, -1}.
                byte[] bytes = new byte[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    bytes[i] = (byte)array.getInt(i);
                }
                onReceive(this.eventId, bytes, bytes.length);

            } else {
                android.util.Log.e("MTFPSocket", "[Socket] error: " + args[0]);
            }
        }
    } catch (Exception e) {
        android.util.Log.e("MTFPSocket", "[Socket] NativeError : " + e.getMessage());
    }
}
}

/**
 * Only one heartbeat is outstanding at a time: ticks are skipped until the "heartbeat" reply
 * clears mIsHeartbeatPending. The first tick runs at once, then one every delay_msec.
 */
private void startHeartbeat(long delay_msec) {
mIsHeartbeatPending = false;
TimerTask task = new TimerTask() {
@Override
public void run() {
    if (!mIsConnected) {
        return;
    }

    if (mIsHeartbeatPending) {
        return;
    }

    mIsHeartbeatPending = true;
    mHeartbeatSentTime = System.currentTimeMillis();
    mSocket.emit("heartbeat", Long.valueOf(mHeartbeatSentTime));
}
};

mHeartbeatTimer.schedule(task, 0, delay_msec);
}

/**
 * The flag is cleared first, so if the "disconnect" event follows, its check skips onDisconnect.
 */
public void disconnect() {
mIsConnected = false;
mSocket.disconnect();
}

public MTFPSocket() {
}

/**
 * Returns true when setup doesn't throw and mSocket.connect() is non-null. mIsConnected becomes true
 * only later, in the "connect" handler.
 */
public boolean connect(String hostname) {
try {
    IO.Options opts = new IO.Options();
    // forceNew gives a fresh connection, and with reconnection off a dropped link stays down until
    // connect is called again.
    opts.forceNew = true;
    opts.reconnection = false;
    opts.transports = new String[] {"websocket", "polling"};

    mSocket = IO.socket(hostname, opts);
    mSocket.on("connect", new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            synchronized (socketLock) {
                try {
                    mIsConnected = true;
                    onConnect(true);

                    if (mHeartbeatTimer != null) {
                        mHeartbeatTimer.cancel();
                    }

                    mHeartbeatTimer = new Timer();
                    startHeartbeat(1000 * 3);
                } catch (Exception e) {
                    android.util.Log.e("MTFPSocket", "[Socket] NativeError : " + e.getMessage());
                }
            }
        }
    }).on("disconnect", new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            synchronized (socketLock) {
                try {
                    if (mIsConnected) {
                        mIsConnected = false;
                        onDisconnect(true);
                    }
                    mSocket.close();
                    mHeartbeatTimer.cancel();
                } catch (Exception e) {
                    android.util.Log.e("MTFPSocket", "[Socket] NativeError : " + e.getMessage());
                }
            }
        }
    }).on("error", new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            synchronized (socketLock) {
                if (mIsConnected) {
                    mIsConnected = false;
                    onDisconnect(true);
                    mSocket.close();
                    mHeartbeatTimer.cancel();
                }
            }
        }
    }).on("heartbeat", new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // A heartbeat sent at 1000 ms and answered at 1120 ms gives 120 ms.
            mRoundTripTime = System.currentTimeMillis() - mHeartbeatSentTime;
            mIsHeartbeatPending = false;
        }
    });

    return mSocket.connect() != null;
} catch (Exception e) {
    android.util.Log.e("MTFPSocket", "[Socket] NativeError : " + e.getMessage());
}

return false;
}

public boolean emit(String event, byte[] message) {
try {
    if (mIsConnected) {
        mSocket.emit(event, new Object[] {message});
        return true;
    }
} catch (Exception e) {
    android.util.Log.e("MTFPSocket", "[Socket] NativeError : " + e.getMessage());
}

return false;
}

/**
 * Needs connect to have created mSocket first.
 */
public void registerEvent(String event, byte eventId) {
mSocket.on(event, new ReceiveListener(eventId));
}

public long getRoundTripTime() {
return mRoundTripTime;
}

public boolean isConnecting() {
return mIsConnected;
}
}
