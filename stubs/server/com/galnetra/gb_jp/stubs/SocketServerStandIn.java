// Stand-in for the game's socket.io server, which is not available. Over netty-socketio
// (com.corundumstudio.socketio) on 127.0.0.1 it answers each "heartbeat" event with a "heartbeat"
// event carrying the same data, and echoes each event registered with echo() back to its sender;
// send() pushes an event to every connected client.
package com.galnetra.gb_jp.stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

public final class SocketServerStandIn {
    private final SocketIOServer server;

    public SocketServerStandIn(int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        // Lets a new server bind the port of one just stopped.
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        echo("heartbeat", Object.class);
    }

    /**
     * netty-socketio passes a listener only the events registered by name, and it reads a binary
     * argument as the same text (base64) as a string argument, so each echoed event names the type
     * its data is read as: byte[].class sends binary data back binary; Object.class sends a JSON
     * value back as it came (a string stays a string, a number a number).
     */
    public <T> void echo(String event, Class<T> type) {
        server.addEventListener(event, type, (client, data, ackRequest) -> client.sendEvent(event, data));
    }

    /** Sends an event with the given data to every connected client, as the game's server pushes events. */
    public void send(String event, Object data) {
        server.getBroadcastOperations().sendEvent(event, data);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    public int connectedClients() {
        return server.getAllClients().size();
    }
}
