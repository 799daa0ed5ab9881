// Stand-in for the Play Games services SDK (com.google.android.gms:play-services-games), which no
// registry serves here: an opened saved game, named, at the stored version it was read from.
package com.google.android.gms.games.snapshot;

/**
 * A concrete class here; in the SDK, Snapshot is an interface.
 */
public final class Snapshot {
    final String name;
    final int version;
    private final SnapshotContents contents;

    Snapshot(String name, int version, byte[] data) {
        this.name = name;
        this.version = version;
        this.contents = new SnapshotContents(data);
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
