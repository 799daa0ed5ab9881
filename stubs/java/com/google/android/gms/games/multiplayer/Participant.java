// Stand-in for the Play Games services SDK (com.google.android.gms:play-services-games), which no
// registry serves here: a member of a room.
package com.google.android.gms.games.multiplayer;

/**
 * A concrete class with a public constructor here; in the SDK, Participant is an interface whose
 * objects come only from the service.
 */
public final class Participant {
    private final String participantId;
    private final String displayName;
    private final int status;

    public Participant(String participantId, String displayName, int status) {
        this.participantId = participantId;
        this.displayName = displayName;
        this.status = status;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getStatus() {
        return status;
    }
}
