// Stand-in for the Play Games services SDK (com.google.android.gms:play-services-games), which no
// registry serves here: a real-time room and its members, each under a room-local participant id.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A concrete class here; in the SDK, Room is an interface whose objects come only from the
 * service.
 */
public final class Room {
    private final String roomId;
    final RoomConfig config;
    private final ArrayList<Participant> participants = new ArrayList<>();
    private final Map<String, String> participantIdByPlayerId = new HashMap<>();

    Room(String roomId, RoomConfig config) {
        this.roomId = roomId;
        this.config = config;
    }

    void add(String playerId, Participant participant) {
        participants.add(participant);
        participantIdByPlayerId.put(playerId, participant.getParticipantId());
    }

    public String getRoomId() {
        return roomId;
    }

    public ArrayList<Participant> getParticipants() {
        return new ArrayList<>(participants);
    }

    public String getParticipantId(String playerId) {
        return participantIdByPlayerId.get(playerId);
    }
}
