// Stand-in for the Play Games services SDK (com.google.android.gms:play-services-games), which no
// registry serves here. Saved games are kept by name in this process's memory. Each commit makes a
// new version; a commit from a snapshot opened at an older version is kept as a conflict, which
// the next open of that name reports (4004) until resolveConflict settles it.
package com.google.android.gms.games.snapshot;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.HashMap;
import java.util.Map;

/**
 * A class with a public constructor here; in the SDK, Snapshots is an interface reached through
 * Games.Snapshots.
 */
public final class Snapshots {
    public static final int DISPLAY_LIMIT_NONE = -1;

    // Status codes the service answers with.
    private static final int STATUS_OK = 0;
    private static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
    private static final int STATUS_SNAPSHOT_COMMIT_FAILED = 4003;
    private static final int STATUS_SNAPSHOT_CONFLICT = 4004;
    private static final int STATUS_SNAPSHOT_CONFLICT_MISSING = 4006;

    private static final int MAX_DATA_SIZE = 3 * 1024 * 1024;
    private static final String ACTION_SELECT_SNAPSHOT = "com.google.android.gms.games.SHOW_SELECT_SNAPSHOT";

    /** The stored saved games by name, and the unresolved conflicts by conflict id. */
    private static final Map<String, Stored> store = new HashMap<>();
    private static final Map<String, Snapshot> conflicts = new HashMap<>();
    private static int nextConflictId = 1;

    public interface OpenSnapshotResult extends Result {
        Snapshot getSnapshot();
        Snapshot getConflictingSnapshot();
        String getConflictId();
    }

    public interface CommitSnapshotResult extends Result {
    }

    public Snapshots() {
    }

    public int getMaxDataSize(GoogleApiClient apiClient) {
        checkConnected(apiClient);
        // A fixed limit in this stub; the SDK gets the limit from the service, which guarantees at
        // least this much and may allow more.
        return MAX_DATA_SIZE;
    }

    public Intent getSelectSnapshotIntent(GoogleApiClient apiClient, String title, boolean allowAddButton,
            boolean allowDelete, int maxSnapshots) {
        checkConnected(apiClient);
        return new Intent(ACTION_SELECT_SNAPSHOT)
                .putExtra("title", title)
                .putExtra("allowAddButton", allowAddButton)
                .putExtra("allowDelete", allowDelete)
                .putExtra("maxSnapshots", maxSnapshots);
    }

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient apiClient, String fileName,
            boolean createIfNotFound) {
        checkConnected(apiClient);
        synchronized (store) {
            Stored stored = store.get(fileName);
            if (stored == null) {
                if (!createIfNotFound) {
                    return answer(new OpenResult(STATUS_SNAPSHOT_NOT_FOUND, null, null, null));
                }
                stored = new Stored(new byte[0], 0);
                store.put(fileName, stored);
            }
            for (Map.Entry<String, Snapshot> e : conflicts.entrySet()) {
                if (e.getValue().name.equals(fileName)) {
                    return answer(new OpenResult(STATUS_SNAPSHOT_CONFLICT, stored.open(fileName),
                            e.getValue(), e.getKey()));
                }
            }
            return answer(new OpenResult(STATUS_OK, stored.open(fileName), null, null));
        }
    }

    public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient apiClient, Snapshot snapshot,
            SnapshotMetadataChange metadataChange) {
        checkConnected(apiClient);
        byte[] data = snapshot.getSnapshotContents().bytes();
        if (data.length > MAX_DATA_SIZE) {
            return answer(new CommitResult(STATUS_SNAPSHOT_COMMIT_FAILED));
        }
        synchronized (store) {
            Stored stored = store.get(snapshot.name);
            if (stored != null && stored.version > snapshot.version) {
                // Another commit came first: this one is kept as the conflicting side.
                conflicts.values().removeIf(c -> c.name.equals(snapshot.name));
                conflicts.put("conflict-" + nextConflictId++,
                        new Snapshot(snapshot.name, snapshot.version, data.clone()));
            } else {
                store.put(snapshot.name, new Stored(data.clone(), snapshot.version + 1));
            }
        }
        return answer(new CommitResult(STATUS_OK));
    }

    /** Closes an opened snapshot without a commit: the stored version stays as it was. */
    public void discardAndClose(GoogleApiClient apiClient, Snapshot snapshot) {
        // Only the connection is checked, and the snapshot is ignored: nothing is held for an
        // opened snapshot here, so there is nothing to release.
        checkConnected(apiClient);
    }

    public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient apiClient, String conflictId,
            Snapshot snapshot) {
        checkConnected(apiClient);
        synchronized (store) {
            Snapshot conflicting = conflicts.remove(conflictId);
            if (conflicting == null) {
                return answer(new OpenResult(STATUS_SNAPSHOT_CONFLICT_MISSING, null, null, null));
            }
            String name = conflicting.name;
            Stored resolved = new Stored(snapshot.getSnapshotContents().bytes().clone(),
                    store.get(name).version + 1);
            store.put(name, resolved);
            // This is always STATUS_OK here, whereas in the SDK a resolution can itself report a
            // new conflict that must be resolved in turn.
            return answer(new OpenResult(STATUS_OK, resolved.open(name), null, null));
        }
    }

    private static void checkConnected(GoogleApiClient apiClient) {
        if (!apiClient.hasConnectedApi(Games.API)) {
            throw new IllegalStateException("GoogleApiClient is not connected to Games.API");
        }
    }

    /** Results reach setResultCallback on the main looper; await() returns them at once. */
    private static <R extends Result> PendingResult<R> answer(R result) {
        return PendingResults.immediatePendingResult(result);
    }

    private static final class Stored {
        final byte[] data;
        final int version;

        Stored(byte[] data, int version) {
            this.data = data;
            this.version = version;
        }

        Snapshot open(String name) {
            return new Snapshot(name, version, data.clone());
        }
    }

    private static final class OpenResult implements OpenSnapshotResult {
        private final Status status;
        private final Snapshot snapshot;
        private final Snapshot conflicting;
        private final String conflictId;

        OpenResult(int statusCode, Snapshot snapshot, Snapshot conflicting, String conflictId) {
            this.status = new Status(statusCode);
            this.snapshot = snapshot;
            this.conflicting = conflicting;
            this.conflictId = conflictId;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public Snapshot getSnapshot() {
            return snapshot;
        }

        @Override
        public Snapshot getConflictingSnapshot() {
            return conflicting;
        }

        @Override
        public String getConflictId() {
            return conflictId;
        }
    }

    private static final class CommitResult implements CommitSnapshotResult {
        private final Status status;

        CommitResult(int statusCode) {
            this.status = new Status(statusCode);
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }
}
