// Stand-in for the Play Games services SDK (com.google.android.gms:play-services-games), which no
// registry serves here: the bytes of an opened saved game.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

/**
 * An interface in the SDK; here, a class over a single byte array.
 */
public final class SnapshotContents {
    private byte[] data;

    SnapshotContents(byte[] data) {
        this.data = data;
    }

    public byte[] readFully() throws IOException {
        return data.clone();
    }

    public boolean writeBytes(byte[] content) {
        data = content.clone();
        return true;
    }

    byte[] bytes() {
        return data;
    }
}
