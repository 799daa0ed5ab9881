// Stand-in for the Play Games services SDK (com.google.android.gms:play-services-games), which no
// registry serves here. Rooms live in this process and hold the local player; no other player is
// ever matched. A room that needs no opponents is connected right after it is created; others wait.
// Listener calls come on the main looper, as the service's do.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.HashMap;
import java.util.Map;

/**
 * A class with a public constructor here; in the SDK, RealTimeMultiplayer is an interface reached
 * through Games.RealTimeMultiplayer.
 */
public final class RealTimeMultiplayer {
    private static final int STATUS_OK = 0;
    private static final int STATUS_REAL_TIME_ROOM_NOT_JOINED = 7004;
    private static final int REAL_TIME_MESSAGE_FAILED = -1;
    private static final int PARTICIPANT_STATUS_JOINED = 2;
    private static final String LOCAL_DISPLAY_NAME = "Local Player";

    private static final Map<String, Room> rooms = new HashMap<>();
    private static int nextRoomId = 1;
    private static int nextMessageToken = 1;

    public RealTimeMultiplayer() {
    }

    private static void onMainLooper(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void create(GoogleApiClient apiClient, RoomConfig config) {
        String playerId = Games.Players.getCurrentPlayerId(apiClient);
        Room room;
        synchronized (rooms) {
            room = new Room("room-" + nextRoomId++, config);
            rooms.put(room.getRoomId(), room);
        }
        room.add(playerId, new Participant("p_1", LOCAL_DISPLAY_NAME, PARTICIPANT_STATUS_JOINED));
        onMainLooper(() -> {
            config.updateListener.onRoomCreated(STATUS_OK, room);
            // No opponent is ever matched, so a room created with auto-match criteria never
            // connects and gets no onRoomAutoMatching call, unlike the SDK, where the service
            // matches players and then connects the room.
            if (config.minAutoMatchPlayers() == 0) {
                if (config.statusListener != null) {
                    config.statusListener.onConnectedToRoom(room);
                }
                config.updateListener.onRoomConnected(STATUS_OK, room);
            }
        });
    }

    public void leave(GoogleApiClient apiClient, RoomUpdateListener listener, String roomId) {
        Games.Players.getCurrentPlayerId(apiClient); // the client must be connected
        boolean left;
        synchronized (rooms) {
            left = rooms.remove(roomId) != null;
        }
        int status = left ? STATUS_OK : STATUS_REAL_TIME_ROOM_NOT_JOINED;
        onMainLooper(() -> listener.onLeftRoom(status, roomId));
    }

    /**
     * Every participant of a room is in this process, so the message goes straight to the room's
     * message listener. Returns the message's token, or -1 when the room or recipient is unknown.
     */
    public int sendUnreliableMessage(GoogleApiClient apiClient, byte[] messageData, String roomId,
            String recipientParticipantId) {
        String playerId = Games.Players.getCurrentPlayerId(apiClient);
        Room room;
        int token;
        synchronized (rooms) {
            room = rooms.get(roomId);
            if (room == null || room.getParticipants().stream()
                    .noneMatch(p -> p.getParticipantId().equals(recipientParticipantId))) {
                return REAL_TIME_MESSAGE_FAILED;
            }
            token = nextMessageToken++;
        }
        RealTimeMessage message = new RealTimeMessage(room.getParticipantId(playerId), messageData.clone(), false);
        if (room.config.messageListener != null) {
            // The message goes back to the room's own listener as if the local player had received
            // it; the SDK delivers it to the recipient's device and never to the sender.
            onMainLooper(() -> room.config.messageListener.onRealTimeMessageReceived(message));
        }
        return token;
    }
}
