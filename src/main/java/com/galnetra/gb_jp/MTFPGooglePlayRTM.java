/*
 * Wraps one Google Play Games real-time multiplayer room and reports its life cycle to native code
 * through MTFPJNI.notifyEvent, using events tagged "MTFPGooglePlayRTM". createRoom builds a
 * RoomConfig that registers this object as the room, status and message listener, then asks the
 * service to create the room. The service answers through the callbacks: onRoomCreated records
 * roomId and the local participant ID, onRoomConnecting and onRoomConnected follow, and peer
 * callbacks refresh the shared participants list. roomState moves from 0 to 1 on creation and to 2
 * on connection, and goes back to 0 when the room is left. sendData and leaveRoom act only once
 * roomId is set, so createRoom and its creation callback must come first.
 */
package com.galnetra.gb_jp;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.ArrayList;
import java.util.List;

class MTFPGooglePlayRTM implements RealTimeMessageReceivedListener, RoomStatusUpdateListener, RoomUpdateListener {


    //
    //	Const
    //
    private final   int             eventNone           = 0;
    /**
     * Status codes sent as the first int of a notifyStatus event, telling create, join, connecting
     * and connected results apart.
     */
    private final   int             eventRoomCreated    = 1;
    private final   int             eventCreate         = 2;
    private final   int             eventJoin           = 3;
    private final   int             eventConnecting     = 4;
    private final   int             eventConnected      = 5;

    /**
     * First int of message and peer events; their values lie outside the 0–5 status range, so the
     * first int alone separates them from status events under the same tag.
     */
    private final   int             messageCode         = 10;
    private final   int             notifyErrorCode     = 100;
    private final   int             notifyPeerLeftCode  = 101;


    //
    //	ステータス
    //
    private final 	int 		peerStatusNone 			= 0;
    private final 	int 		peerStatusJoined 		= 1;
    private final 	int 		roleNone 				= 0;
    private final 	int 		roleHost 				= 1;
    private final 	int 		roleGuest 				= 2;


    private Activity 		    activity = null;

    /**
     * Set by a successful onRoomCreated and cleared by leaveRoom, onDisconnectedFromRoom and
     * onLeftRoom; a non-null value is what lets leaveRoom and sendData act.
     */
    String 	                roomId 					= null;
    private   	boolean 				cleanedUp 				= false;
    private   	boolean 				connected 				= false;
    /**
     * 0 means no room, 1 means created but not yet connected, and 2 means connected;
     * onP2PDisconnected reads it to pick which event to send.
     */
    private   	int                     roomState               = 0;
    /**
     * The room participant ID of the signed-in player, not the Games player ID; loops compare
     * against it to skip the local player.
     */
    String 	                selfPlayerId 			= null;
    String 	                selfGamerId 			= null;
    /**
     * Refreshed from the room by several callbacks; createRoom resets it to null, which makes
     * sendData return early until a callback fills it again.
     */
    ArrayList<Participant>  participants 			= null;
    /**
     * The other participants as they stood when the room connected; the index accessors read this
     * list, and createRoom clears it.
     */
    ArrayList<Participant>  startingMembers			= new ArrayList<Participant>();
    Room 					room					= null;
    private GoogleApiClient           apiClient=null;


    /**
    @param aActivity    立ち上げる　Activity
    @param client       GoogleApiClient
    */
    public MTFPGooglePlayRTM(Activity aActivity, GoogleApiClient client) {
        TraceLog.logError("MTFPGooglePlayRTM", "[MTFPGooglePlayRTM]");
        activity = aActivity;
        apiClient = client;
    }

    /**
     * Sends three ints: the status code, a result that is 0 on success and a status or -1
     * otherwise, and msgId, which every call in this class passes as 0.
     */
    private void notifyStatus(int status, int code, int msgId){
        MTFPEvent event = new MTFPEvent("MTFPGooglePlayRTM", 3);
        event.setParameter(0, event.new IntParameter(status));
        event.setParameter(1, event.new IntParameter(code));
        event.setParameter(2, event.new IntParameter(msgId));
        MTFPJNI.notifyEvent(event);
    }
    /**
     * Forwards a received payload with the sender's participant ID.
     */
    private void notifyMessage(String senderId, byte[] data) {
        MTFPEvent event = new MTFPEvent("MTFPGooglePlayRTM", 3);
        event.setParameter(0, event.new IntParameter(messageCode));
        event.setParameter(1, event.new StringParameter(senderId));
        event.setParameter(2, event.new BytesParameter(data));
        MTFPJNI.notifyEvent(event);
    }
    /**
     * Sends code 101 with the peer's ID; onP2PDisconnected is its only caller.
     */
    private void notifyPeerLeft(String peerId) {
        MTFPEvent event = new MTFPEvent("MTFPGooglePlayRTM", 2);
        event.setParameter(0, event.new IntParameter(notifyPeerLeftCode));
        event.setParameter(1, event.new StringParameter(peerId));
        MTFPJNI.notifyEvent(event);
    }
    /**
     * Sends code 100 with the peer's ID; onPeerLeft and onPeersDisconnected call it once for each
     * peer.
     */
    private void notifyPeerDisconnected(String peerId) {
        MTFPEvent event = new MTFPEvent("MTFPGooglePlayRTM", 2);
        event.setParameter(0, event.new IntParameter(notifyErrorCode));
        event.setParameter(1, event.new StringParameter(peerId));
        MTFPJNI.notifyEvent(event);
    }

    /** 終了処理実行 */
    public void CleanUp() {
        // Both CleanUp and onStop leave the room; CleanUp also sets cleanedUp first.
        cleanedUp = true;
        leaveRoom();
    }

    public void onStop() {
        leaveRoom();
    }

    /** ルームへ参加 */
    public void createRoom(int minPlayers, int maxPlayers, long exclusiveBitMask) {
        // Clears per-match state so members of an earlier room are not reported for the new one.
        startingMembers.clear();
        participants 	= null;
        connected       = false;
        // The auto-match count excludes the local player, so minPlayers 4 asks for 3 opponents;
        // passing it as both minimum and maximum makes the room wait for exactly that many.
        int autoMatchPlayers = minPlayers - 1;
        TraceLog.logError("MTFPGooglePlayRTM", "createRoom : " + autoMatchPlayers + " / " + maxPlayers + " / " + exclusiveBitMask);
        Bundle autoMatchCriteria = RoomConfig.createAutoMatchCriteria(autoMatchPlayers, autoMatchPlayers, exclusiveBitMask);
        RoomConfig.Builder builder = RoomConfig.builder(this);
        builder.setMessageReceivedListener(this);
        builder.setRoomStatusUpdateListener(this);
        builder.setAutoMatchCriteria(autoMatchCriteria);
        // maxPlayers is passed as the room variant, not as a player count, so only rooms with the
        // same variant match; 0 becomes -1, the Games API value for no variant.
        if(maxPlayers == 0) {
            builder.setVariant(-1);
        }else{
            builder.setVariant(maxPlayers);
        }
        // Only a thrown exception is reported here, as eventCreate with -1; the normal result
        // arrives later through onRoomCreated.
        try {
            Games.RealTimeMultiplayer.create(apiClient, builder.build());
        } catch (Exception e) {
            TraceLog.logError("MTFPGooglePlayRTM", "Games.RealTimeMultiplayer.create Exception");
            notifyStatus(eventCreate, -1, 0);
        }

    }

    /** ゲーマーIDを取得 */
    public String getSelfGamerId() {
        return selfGamerId;
    }

    /** プレイヤーIDを取得 */
    public String getSelfPlayerId() {
        TraceLog.logError("MTFPGooglePlayRTM", "getSelfPlayerId : " + selfPlayerId);
        return selfPlayerId;
    }

    /**
     * Returns the display name of the member at index; an index outside 0 to
     * getStartingMemberListNum()-1 throws from ArrayList.get.
     */
    public String getStartingMemberGamerId(int index) {
        return startingMembers.get(index).getDisplayName();
    }

    public int getStartingMemberListNum() {
        return startingMembers.size();
    }

    public String getStartingMemberPlayerId(int index) {
        return startingMembers.get(index).getParticipantId();
    }

    /** 通信が生きているかをチェック */
    public boolean isOnline(Context context) {
        // Looks up the connectivity service through the stored activity.
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /** プレイヤーが部屋から退室 **/
    public int leaveRoom() {

        TraceLog.logError("MTFPGooglePlayRTM", "Leaving Room : " + roomId );
        int ret = 0;
        // Returns 1 when a leave request was issued and 0 when there was no room; roomId is
        // cleared at once, so a second call does nothing, and completion arrives through
        // onLeftRoom.
        if (roomId != null) {
            Games.RealTimeMultiplayer.leave(apiClient, this, roomId);
            roomId = null;
            ret = 1;
        }

        return ret;
    }

    private void updateParticipants(Room room) {
        // A null room leaves the previous list in place.
        if(room != null){
            participants = room.getParticipants();
        }
    }

    @Override
    public void onConnectedToRoom(Room room) {
        TraceLog.logError("MTFPGooglePlayRTM", "onConnectedToRoom()");
    }

    @Override
    public void onDisconnectedFromRoom(Room room) {
        TraceLog.logError("MTFPGooglePlayRTM", "onDisconnectedFromRoom()");
        // Clearing roomId here stops sendData and keeps leaveRoom from issuing a second leave
        // request.
        roomId = null;
    }

    @Override
    public void onJoinedRoom(int statusCode, Room room) {
        TraceLog.logInfo("MTFPGooglePlayRTM", "onJoinedRoom() : " + statusCode);
    }

    @Override
    public void onLeftRoom(int statusCode, String roomId) {
        TraceLog.logError("MTFPGooglePlayRTM", "onLeftRoom, code " + statusCode);
        // A non-zero status only goes through disconnectOnError; the state reset and the eventJoin
        // event with result 0 below run in every case.
        if (statusCode != 0) {
            TraceLog.logInfo("MTFPGooglePlayRTM", "*** Error: onLeftRoom, status " + statusCode);
            disconnectOnError(statusCode);
        }
        roomState = 0;
        connected = false;
        this.roomId = null;
        notifyStatus(eventJoin, 0, 0);
    }

    @Override
    public void onP2PConnected(String peerId) {
        TraceLog.logError("MTFPGooglePlayRTM", "onP2PConnected(" + peerId + ")");
    }

    @Override
    public void onP2PDisconnected(String peerId) {
        TraceLog.logError("MTFPGooglePlayRTM", "onP2PDisconnected(" + peerId + ")");

        // ルーム作成直後ならエラーを返し、それ以外は切断されたピアを通知する
        if (roomState == 1) {
            TraceLog.logError("MTFPGooglePlayRTM", "onP2PDisconnected(0)");
            notifyStatus(eventConnected, -1, 0);
        } else{
            TraceLog.logError("MTFPGooglePlayRTM", "onP2PDisconnected(1)");
            // Reached with roomState 0 or 2, which reports the lost peer as code 101 instead of a
            // connection failure.
            notifyPeerLeft(peerId);
        }
    }

    @Override
    public void onPeerDeclined(Room room, List<String> participantIds) {
        TraceLog.logInfo("MTFPGooglePlayRTM", "onPeerDeclined()");
    }

    @Override
    public void onPeerInvitedToRoom(Room room, List<String> participantIds) {
        TraceLog.logInfo("MTFPGooglePlayRTM", "onPeerInvitedToRoom()");
    }

    @Override
    public void onPeerJoined(Room room, List<String> participantIds) {
        TraceLog.logError("MTFPGooglePlayRTM", "onPeerJoined()");
        updateParticipants(room);

        // Only logs the status of each other participant; nothing is sent to native code.
        for (Participant p : room.getParticipants()) {
            String pId = p.getParticipantId();
            if (!pId.equals(selfPlayerId)) {
                TraceLog.logError("MTFPGooglePlayRTM", "onPeerJoined() - status : " + p.getStatus() + " / " + p.getParticipantId());
            }
        }
    }

    @Override
    public void onPeerLeft(Room room, List<String> peersWhoLeft) {
        TraceLog.logError("MTFPGooglePlayRTM", "onPeerLeft() : " + peersWhoLeft.size());
        updateParticipants(room);

        // Each leaver is reported as code 100, then a single eventConnected with -1 follows, so
        // any departure also reaches native code as a connection failure.
        for(int i = 0; i < peersWhoLeft.size(); i++){
            final String peerId = peersWhoLeft.get(i);
            TraceLog.logError("MTFPGooglePlayRTM", "onPeerLeft(" + peerId + ")");
            notifyPeerDisconnected(peerId);
        }
        notifyStatus(eventConnected, -1, 0);
    }

    @Override
    public void onPeersConnected(Room room, List<String> peers) {
        TraceLog.logError("MTFPGooglePlayRTM", "onPeersConnected()");
        updateParticipants(room);
    }

    @Override
    public void onPeersDisconnected(Room room, List<String> peers) {
        TraceLog.logError("MTFPGooglePlayRTM", "onPeersDisconnected()");
        // Reports each peer as code 100 but sends no status event, unlike onPeerLeft.
        for(int i = 0; i < peers.size(); i++){
            final String peerId = peers.get(i);
            TraceLog.logError("MTFPGooglePlayRTM", "onPeersDisconnected(" + peerId + ")");
            notifyPeerDisconnected(peerId);
        }
        updateParticipants(room);
    }

    @Override
    public void onRealTimeMessageReceived(RealTimeMessage rtm) {
        byte[] buf = rtm.getMessageData();
        String senderId = rtm.getSenderParticipantId();
        // Only unreliable messages are forwarded and reliable ones are dropped, which matches
        // sendData sending only unreliable messages.
        if (!rtm.isReliable()) {
            notifyMessage(senderId, buf);
        }
    }

    @Override
    public void onRoomAutoMatching(Room rm) {
        TraceLog.logError("MTFPGooglePlayRTM", "onRoomAutoMatching(" + rm + ")");
        updateParticipants(rm);
    }

    /**
     * プレイヤーがルームへ参加した際に呼び出される
     */
    @Override
    public void onRoomConnected(int status, Room rm) {
        TraceLog.logError("MTFPGooglePlayRTM", "onRoomConnected()");
        // On failure the room is not stored and the state stays as it was; native code gets
        // eventConnected with the service status.
        if (status != 0) {
            TraceLog.logInfo("MTFPGooglePlayRTM", "*** Error: onRoomConnected, status " + status);
            disconnectOnError(status);
            notifyStatus(eventConnected, status, 0);
            return;
        }
        // All state is set before the event is sent, so getters called in response already see the
        // starting members and roomState 2.
        room = rm;
        setStartingMemberList(room);
        updateParticipants(room);
        connected = true;
        roomState = 2;
        notifyStatus(eventConnected, 0, 0);
    }

    @Override
    public void onRoomConnecting(Room room) {
        TraceLog.logError("MTFPGooglePlayRTM", "onRoomConnecting()");
        updateParticipants(room);
        for (Participant p : room.getParticipants()) {
            String pId = p.getParticipantId();
            if (!pId.equals(selfPlayerId)) {
                TraceLog.logError("MTFPGooglePlayRTM", "onRoomConnecting() - status : " + p.getStatus() + " / " + p.getParticipantId());
            }
        }
        notifyStatus(eventConnecting, 0, 0);
    }

    @Override
    public void onRoomCreated(int statusCode, Room rm) {

        if (statusCode != 0) {
            TraceLog.logInfo("MTFPGooglePlayRTM", "*** Error: onRoomCreated - statusCode: " + statusCode);
            disconnectOnError(statusCode);
            notifyStatus(eventCreate, statusCode, 0);
            return;
        }
        TraceLog.logError("MTFPGooglePlayRTM", "*** Success:  onRoomCreated - statusCode: " + statusCode + ")");
        // Marks the room as created but not connected, which onP2PDisconnected uses to report a
        // failure instead of a departure.
        roomState = 1;

        // Maps the signed-in player's ID to this room's participant ID; setStartingMemberList and
        // sendData depend on it to skip the local player.
        selfPlayerId = rm.getParticipantId(Games.Players.getCurrentPlayerId(apiClient));
        // If no participant matches, selfGamerId keeps the value from an earlier room.
        for(Participant p: rm.getParticipants()){
            if (p.getParticipantId().equals(selfPlayerId)) {
                selfGamerId = p.getDisplayName();
            }
        }
        roomId = rm.getRoomId();
        TraceLog.logError("MTFPGooglePlayRTM", "Room ID: " + roomId);
        TraceLog.logError("MTFPGooglePlayRTM", "My Player ID: " + selfPlayerId );
        TraceLog.logError("MTFPGooglePlayRTM", "My Gamer ID: " + selfGamerId);
        notifyStatus(eventCreate, 0, 0);
    }

    /** エラーのステータスコードに応じてクライアントの接続を切る */
    private void disconnectOnError(int errorstatus) {
        // Only status 2 disconnects the API client; 6003 and 7000 are excluded first, and every
        // other code leaves the client connected.
        if (errorstatus != 6003 && errorstatus != 7000) {
            switch (errorstatus) {
                case 2:
                    apiClient.disconnect();
                    break;
                default:
                    break;
            }
        }
    }

    public void sendData(String pId, byte[] buf) {
        // Does nothing before onRoomCreated sets roomId or before any callback has filled
        // participants.
        if (roomId == null) return;
        if (participants == null) return;

        // リライアブルはつかわない
        for (Participant p : participants) {
            String participantId = p.getParticipantId();
            if (participantId.equals(selfPlayerId)) {
                continue;
            }
            p.getStatus();
        }
        // Sends to the single participant pId, which must be a room participant ID such as those
        // from getStartingMemberPlayerId.
        Games.RealTimeMultiplayer.sendUnreliableMessage(apiClient, buf, roomId, pId);

    }

    /**
     * Appends every participant except the local one, which is skipped by comparing with
     * selfPlayerId; it does not clear the list, so only createRoom's clear keeps repeated calls
     * from duplicating entries.
     */
    public void setStartingMemberList(Room room){
        for (Participant p : room.getParticipants()) {
            if (p.getParticipantId().equals(selfPlayerId)) {
                continue;
            }
            startingMembers.add(p);
        }
    }

}
