/*
 * Robolectric tests run MTFPSocket against a local SocketServerStandIn on a free port, checking
 * the engine callbacks recorded in EngineCalls. start() launches the activity, makes the server
 * echo "bytes" events and connects. It then waits for onConnect(true), so every test begins on a
 * live session, and stop() shuts the server down afterwards.
 */
package com.galnetra.gb_jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galnetra.gb_jp.stubs.SocketServerStandIn;
import java.net.ServerSocket;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketTest {
    private SocketServerStandIn server;
    private MTFPSocket socket;
    private long began;

    @Before
    public void start() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new SocketServerStandIn(port);
        server.echo("bytes", byte[].class);
        server.start();
        EngineCalls.clear();
        socket = new MTFPSocket();
        began = System.currentTimeMillis();
        // connect only reports that the attempt started, and the engine hears onConnect(true) once
        // the session is up.
        assertTrue(socket.connect("http://127.0.0.1:" + port));
        await(() -> EngineCalls.all().contains("MTFPSocket.onConnect(true)"));
    }

    @After
    public void stop() {
        server.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms and fails the test by assertion if 5 s pass first.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    @Test
    public void sessionMeasuresHeartbeatEchoesEmitsAndCloses() throws Exception {
        await(() -> socket.getRoundTripTime() > 0);
        // The round trip is positive only after a heartbeat, and it cannot exceed the time since
        // connecting began.
        assertTrue(socket.getRoundTripTime() <= System.currentTimeMillis() - began);
        socket.registerEvent("bytes", (byte) 3);
        assertTrue(socket.emit("bytes", new byte[] {1, 2, -1}));
        await(() -> EngineCalls.all().contains("MTFPSocket.onReceive(3, [1, 2, -1], 3)"));
        socket.disconnect();
        assertFalse(socket.emit("bytes", new byte[] {1}));
        await(() -> server.connectedClients() == 0);
    }

    @Test
    public void jsonArrayStringArrivesAsBytes() throws Exception {
        socket.registerEvent("json", (byte) 5);
        server.send("json", "[0, 127, 255, 256]");
        // A JSON array of numbers becomes one byte per element, with values cut to their low 8
        // bits. So 255 arrives as -1 and 256 as 0, and 4 is the length.
        await(() -> EngineCalls.all().contains("MTFPSocket.onReceive(5, [0, 127, -1, 0], 4)"));
    }

    @Test
    public void serverGoingAwayDisconnectsOnce() throws Exception {
        server.stop();
        await(() -> !EngineCalls.of("MTFPSocket.onDisconnect").isEmpty());
        // Waits 200 ms more so that a second onDisconnect, if any, would be recorded.
        Thread.sleep(200);
        assertEquals(List.of("MTFPSocket.onDisconnect(true)"), EngineCalls.of("MTFPSocket.onDisconnect"));
    }
}
