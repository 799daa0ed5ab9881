/*
 * Checks GameActivity's Google Play Games work: GameHelper sign-in, achievements results,
 * saved-game slots and conflicts, the save client's dialogs, and real-time multiplayer rooms.
 * Setup signs in before each test. Most steps queue work on the main looper, so tests call idle()
 * before reading results. Private fields and methods are reached by reflection, and strings go
 * into the save client as direct ByteBuffers made by buf().
 */
package com.galnetra.gb_jp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.Room;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    /**
     * Index 0 counts the sign-in failures reported to the listener and index 1 the successes.
     */
    private final int[] signIn = new int[2];
    private final GameHelper.GameHelperListener listener = new GameHelper.GameHelperListener() {
        public void onSignInFailed() { signIn[0]++; }
        public void onSignInSucceeded() { signIn[1]++; }
    };
    private ActivityController<GameActivity> c;
    private GameActivity a;

    @Before
    public void start() throws InterruptedException {
        c = Robolectric.buildActivity(GameActivity.class).create();
        a = c.get();
        // The listener is attached after create but before start, so the sign-in that follows
        // start is counted.
        a.getGameHelper().setup(listener);
        c.start().resume();
        // The connection finishes asynchronously. Polls up to 500 times, 10 ms apart, running
        // main-looper tasks on each pass.
        for (int i = 0; !client().isConnected(); i++) {
            assertTrue(i < 500);
            Thread.sleep(10);
            idle();
        }
        // Drops the sign-in and lifecycle output so each test sees only its own notifications.
        EngineCalls.clear();
    }

    @Test
    public void signsInOnStartAndOutOnStop() {
        assertEquals(1, signIn[1]);
        c.pause().stop();
        assertFalse(client().isConnected());
    }

    @Test
    public void failedSignInResolvesWhileAttemptsLeft() {
        GameHelper h = new GameHelper(a, MTFPActivity.CLIENT_GAMES);
        h.setup(listener);
        // With one automatic attempt, the first failure is resolved by starting the result's
        // PendingIntent with RC_RESOLVE and reports nothing. The second failure reports one.
        h.setMaxAutoSignInAttempts(1);
        ConnectionResult r = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                PendingIntent.getActivity(a, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        h.onConnectionFailed(r);
        assertEquals(GameHelper.RC_RESOLVE, shadowOf(a).getLastIntentSenderRequest().requestCode);
        assertEquals(0, signIn[0]);
        h.onConnectionFailed(r);
        assertEquals(1, signIn[0]);
    }

    @Test
    public void achievementsResultNotifiesOrDisconnects() {
        a.onActivityResult(MTFPJNI.REQUEST_ACHIEVEMENTS, Activity.RESULT_OK, null);
        assertTrue(client().isConnected());
        // A reconnect-required result disconnects the client. Across both results, only one
        // achievements event, with value 1, reaches the engine.
        a.onActivityResult(MTFPJNI.REQUEST_ACHIEVEMENTS, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertFalse(client().isConnected());
        assertEquals(List.of("notifyEvent(MTFPAchievementIntentEvent, 1)"), EngineCalls.of("notifyEvent(MTFPAch"));
    }

    @Test
    public void writeThenReadSlot() throws Exception {
        MTFPSaveGameClient s = saves();
        assertTrue(s.writeSavedGames(1, buf("one")));
        // The write is queued: it answers true at once, but isWaiting stays false until the looper
        // runs it.
        assertFalse(s.isWaiting());
        idle();
        assertTrue(s.isWaiting() && s.isSuccess());
        assertEquals(0, s.getStatusCode());
        assertTrue(s.readSavedGames(1));
        idle();
        assertEquals("one", data(s, "mLocalData"));
    }

    @Test
    public void savedGameSlotsAndRefusals() throws Exception {
        MTFPSaveGameClient s = saves();
        s.writeSavedGames(11, buf("a"));
        // A read of slot 11 while its write is still queued is refused, with status code 1.
        assertFalse(s.readSavedGames(11));
        assertEquals(1, s.getStatusCode());
        idle();
        s.writeSavedGames(12, buf("b"));
        idle();
        s.readSavedGames(11);
        idle();
        assertEquals("a", data(s, "mLocalData"));
        // Slot 13 was never written, so the read gives status 4000 and no local data.
        s.readSavedGames(13);
        idle();
        assertEquals(4000, s.getStatusCode());
        assertNull(get(s, "mLocalData"));
        client().disconnect();
        // After a disconnect, writes are refused at once with status code 2.
        assertFalse(s.writeSavedGames(11, buf("c")));
        assertEquals(2, s.getStatusCode());
    }

    @Test
    public void conflictKeepsBothSidesAndResolvesAsSet() throws Exception {
        MTFPSaveGameClient s = conflict(21, "server", "local");
        assertTrue(s.isConflict());
        assertEquals(4004, s.getStatusCode());
        assertEquals("server", data(s, "mServerData"));
        assertEquals("local", data(s, "mLocalData"));
        // A write during a conflict is accepted, but the status stays at 4004 and the progress
        // dialog ends up not showing.
        assertTrue(s.writeSavedGames(21, buf("new")));
        idle();
        assertEquals(4004, s.getStatusCode());
        assertFalse(((ProgressDialog) get(s, "mProgressDialog")).isShowing());
        assertEquals("server", resolveAndRead(s, 21, true));
        assertEquals("mine", resolveAndRead(conflict(22, "theirs", "mine"), 22, false));
    }

    @Test
    public void savedGamesScreenAndDialogs() throws Exception {
        MTFPSaveGameClient s = saves();
        // 3 << 20 is 3145728 bytes.
        assertEquals(3 << 20, s.getMaxDataSize());
        s.showSavedGamesUI();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(9009, started.requestCode);
        assertEquals("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT", started.intent.getAction());

        // The dialog helpers are private and take their texts as direct ByteBuffers. shown()
        // checks the latest dialog's title and message joined by "/".
        call(s, "showConfirmDialog", buf("Title"), buf("Message"), buf("Yes"), buf("No"));
        ok(shown("Title/Message"));
        assertEquals(List.of(true, true), List.of(get(s, "mIsDissmissedConfirmDialog"), get(s, "mConfirmedResult")));
        call(s, "showInfoDialog", buf("Info"), buf("Text"), buf("OK"));
        ok(shown("Info/Text"));
        assertEquals(true, get(s, "mIsDissmissedInfoDialog"));

        call(s, "showListViewDialog", buf("List"), buf("OK"), new ByteBuffer[] {buf("a"), buf("b")},
                new ByteBuffer[] {buf("a1"), buf("b1")});
        AlertDialog d = shown("List/");
        ListView list = (ListView) shadowOf(d).getView();
        // Each list row is a map of the item and subitem texts at the same index.
        assertEquals(Map.of("item", "b", "subitem", "b1"), list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        ok(d);
        assertEquals(List.of(true, 1), List.of(get(s, "mIsDissmissedListViewDialog"), get(s, "mListViewSelectedNum")));

        call(s, "showSelectDialog", buf("Pick"), buf("OK"), new ByteBuffer[] {buf("x"), buf("y")});
        d = shown("Pick/");
        assertEquals("y", shadowOf(d).getItems()[1].toString());
        shadowOf(d).clickOnItem(1);
        ok(d);
        assertEquals(List.of(true, 1), List.of(get(s, "mIsDissmissedSelectDialog"), get(s, "mSelectedNum")));

        call(s, "showProgressDialogBinding", buf("Wait"));
        assertTrue(shown("/Wait").isShowing());
    }

    @Test
    public void roomCreateAndLeave() throws Exception {
        MTFPGooglePlayRTM r = new MTFPGooglePlayRTM(a, client());
        r.createRoom(1, 0, 0);
        idle();
        // The first leave answers 1; a second one, with the room already left, answers 0.
        assertEquals(1, r.leaveRoom());
        assertEquals(0, r.leaveRoom());
        idle();
        assertEquals(List.of("2, 0, 0", "5, 0, 0", "3, 0, 0"), events());
        assertEquals(List.of(0, false), List.of(get(r, "roomState"), get(r, "connected")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void roomEventsMembersAndSendRules() throws Exception {
        MTFPGooglePlayRTM r = new MTFPGooglePlayRTM(a, client());
        r.createRoom(2, 2, 0);
        idle();
        r.sendData("p_1", new byte[] {8});
        r.onP2PDisconnected("p_2");
        // The room is taken from the private rooms map of Games.RealTimeMultiplayer by this
        // client's room id. It is then given a participant through its own add method.
        Room room = ((Map<String, Room>) get(Games.RealTimeMultiplayer, "rooms")).get(r.roomId);
        call(room, "add", "other-player", new Participant("p_2", "Peer", 2));
        r.onRoomConnecting(room);
        r.onRoomConnected(0, room);
        assertEquals(1, r.getStartingMemberListNum());
        assertEquals(List.of("p_2", "Peer"), List.of(r.getStartingMemberPlayerId(0), r.getStartingMemberGamerId(0)));
        // Only this send, made while the room is connected, reaches the engine as "10, p_1, [1,
        // 2]". The bytes 8 and 9, sent before connecting and after disconnecting, never appear.
        r.sendData("p_1", new byte[] {1, 2});
        idle();
        r.onPeerLeft(room, List.of("p_2"));
        r.onP2PDisconnected("p_2");
        r.onDisconnectedFromRoom(room);
        r.sendData("p_1", new byte[] {9});
        idle();
        assertEquals(List.of("2, 0, 0", "5, -1, 0", "4, 0, 0", "5, 0, 0", "10, p_1, [1, 2]", "100, p_2", "5, -1, 0",
                "101, p_2"), events());
    }

    @Test
    public void roomErrorsAndNetworkState() {
        MTFPGooglePlayRTM r = new MTFPGooglePlayRTM(a, client());
        // A room-created status of 6003 is reported and the client stays connected. A
        // room-connected status of 2 is reported and disconnects the client.
        r.onRoomCreated(6003, null);
        assertTrue(client().isConnected());
        r.onRoomConnected(2, null);
        assertFalse(client().isConnected());
        assertEquals(List.of("2, 6003, 0", "5, 2, 0"), events());

        assertTrue(r.isOnline(a));
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(r.isOnline(a));
        shadowOf(cm).setActiveNetworkInfo(null);
        // isOnline is false both for a disconnected active network and when there is no active
        // network.
        assertFalse(r.isOnline(a));
    }

    private GoogleApiClient client() {
        return a.getGameHelper().getApiClient();
    }

    private MTFPSaveGameClient saves() {
        return new MTFPSaveGameClient(a, client());
    }

    /** Two writers open slot n at the same version; the later commit becomes the conflicting side. */
    private MTFPSaveGameClient conflict(int n, String server, String local) {
        MTFPSaveGameClient s = saves();
        s.writeSavedGames(n, buf(server));
        saves().writeSavedGames(n, buf(local));
        idle();
        s.readSavedGames(n);
        idle();
        return s;
    }

    private String resolveAndRead(MTFPSaveGameClient s, int n, boolean server) throws Exception {
        s.setUseServerVersion(server);
        // The resolution runs on another thread and must answer true within 5 s. The read after it
        // shows which side was kept.
        assertTrue(Executors.newSingleThreadExecutor().submit(() -> s.resolveConflict(n, false)).get(5, TimeUnit.SECONDS));
        s.readSavedGames(n);
        idle();
        return data(s, "mLocalData");
    }

    private static AlertDialog shown(String titleAndMessage) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(titleAndMessage, shadowOf(d).getTitle() + "/" + shadowOf(d).getMessage());
        return d;
    }

    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private List<String> events() {
        String p = "notifyEvent(MTFPGooglePlayRTM, ";
        // Cuts the prefix and only the final ")", so bracketed data such as "[1, 2]" survives.
        return EngineCalls.of(p).stream().map(e -> e.substring(p.length(), e.length() - 1)).collect(Collectors.toList());
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(getMainLooper()).idle();
    }

    private static ByteBuffer buf(String s) {
        byte[] b = s.getBytes();
        // put leaves the position at the end; rewind makes the whole text readable from 0.
        return ByteBuffer.allocateDirect(b.length).put(b).rewind();
    }

    private static String data(Object o, String field) throws Exception {
        ByteBuffer b = (ByteBuffer) get(o, field);
        // Rewinds first, so data the client has already read is read again in full.
        byte[] x = new byte[b.rewind().remaining()];
        b.get(x);
        return new String(x);
    }

    private static Object get(Object o, String field) throws Exception {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void call(Object o, String method, Object... args) throws Exception {
        // Invokes every declared method with this name, so the name must not be overloaded with
        // other parameter types. Only methods declared on the runtime class are searched.
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(o, args);
            }
        }
    }
}
