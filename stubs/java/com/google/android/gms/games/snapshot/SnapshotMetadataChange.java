// Stand-in for the Play Games services SDK (com.google.android.gms:play-services-games), which no
// registry serves here: a commit's metadata change; only the empty one exists.
package com.google.android.gms.games.snapshot;

/**
 * The SDK also builds real metadata changes with a Builder; there is none here.
 */
public final class SnapshotMetadataChange {
    public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();

    private SnapshotMetadataChange() {
    }
}
