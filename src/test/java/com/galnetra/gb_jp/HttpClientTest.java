/*
 * Runs MTFPHttpClient against a local JDK HttpServer and plain sockets. It checks what the server
 * receives and which EN_00 notifications the engine gets. A started request pauses after its head:
 * the test reads the code and length with gRH, resumes with sFC, waits for the next notification
 * and reads the body with gRB. Each client's id appears in its notifications, so the tests give
 * every client its own id.
 */
package com.galnetra.gb_jp;

import static java.nio.ByteOrder.nativeOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.SSLSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private final List<String> hits = new CopyOnWriteArrayList<>();
    private volatile Headers seen;
    private HttpServer server;
    private GameActivity activity;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        EngineCalls.clear();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void serve(String path, int code, String body, String... headers) {
        server.createContext(path, x -> {
            // Records "METHOD URI body", so a request without a body ends in a space, as in "GET
            // /get ".
            hits.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + new String(x.getRequestBody().readAllBytes()));
            seen = x.getRequestHeaders();
            for (int i = 0; i < headers.length; i += 2) {
                x.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            // A length of -1 tells the JDK server there is no body. Otherwise the length is the
            // string's char count, which equals its byte count only for ASCII bodies such as
            // these.
            x.sendResponseHeaders(code, body.isEmpty() ? -1 : body.length());
            x.getResponseBody().write(body.getBytes());
            x.close();
        });
    }

    private static void await(String call, int count) throws InterruptedException {
        // Polls every 5 ms, for up to 5 s, until at least count matching calls have been printed.
        for (long end = System.currentTimeMillis() + 5000; EngineCalls.of(call).size() < count; Thread.sleep(5)) {
            assertTrue("no " + call, System.currentTimeMillis() < end);
        }
    }

    private static String status(int status, long id) {
        return "notifyEvent(EN_00, " + status + ", " + id + ")";
    }

    private static byte[] body(MTFPHttpClient c) {
        // Room for a 4-byte length plus one 5120-byte part. The length is read in native byte
        // order and the payload is copied from offset 4, so "hello" comes back as length 5
        // followed by its five bytes.
        ByteBuffer b = ByteBuffer.allocate(5124);
        assertEquals(0, c.gRB(b));
        return Arrays.copyOfRange(b.array(), 4, 4 + b.order(nativeOrder()).getInt(0));
    }

    /** Takes a started request through head, resume and end; answers "code length body". */
    private static String fetch(MTFPHttpClient c, long id) throws InterruptedException {
        // Counts this id's earlier end notifications. A client fetched a second time then waits
        // for its second head and second end instead of matching the first ones.
        int n = EngineCalls.of(status(2, id)).size() + 1;
        await(status(0, id), n);
        ByteBuffer h = ByteBuffer.allocate(8);
        c.gRH(h);
        c.sFC();
        await(status(2, id), n);
        return h.order(nativeOrder()).getInt(0) + " " + h.getInt(4) + " " + new String(body(c));
    }

    @Test
    public void getAppliesHeadersAndItsResponseReachesTheEngine() throws Exception {
        serve("/get", 200, "hello", "x-append-json", "{\"a\":1}");
        MTFPHttpClient c = new MTFPHttpClient(activity, 7);
        // The header block is split on CRLF. "X-Skip:1" has no ": " and is not sent, while "X-Two:
        // a: b" is split only at its first ": ".
        c.sR(url("/get"), 0, "Accept: text/plain\r\nX-Skip:1\r\nX-Two: a: b");
        assertEquals("200 5 hello", fetch(c, 7));
        assertEquals("{\"a\":1}", c.getAppendJson());
        assertEquals(List.of(status(0, 7), status(2, 7)), EngineCalls.of("notifyEvent(EN_00"));
        assertEquals(List.of("GET /get "), hits);
        assertEquals("text/plain", seen.getFirst("Accept"));
        assertEquals("a: b", seen.getFirst("X-Two"));
        assertFalse(seen.containsKey("X-Skip"));
    }

    @Test
    public void postAndPutSendTheirBodyDeleteNoneAndSRWaitsForCU() throws Exception {
        serve("/w", 201, "");
        MTFPHttpClient c = new MTFPHttpClient(activity, 8);
        byte[] data = "payload-not-sent".getBytes();
        // Only the first 7 bytes, "payload", are sent as the body.
        c.sR(url("/w"), 1, null, data, 7);
        // This DELETE is started while the POST is unfinished and is not sent. The hits show a
        // single DELETE, from the request after the second CU.
        c.sR(url("/w"), 3, null);
        assertEquals("201 0 ", fetch(c, 8));
        c.CU();
        c.sR(url("/w"), 2, null, data, 7);
        assertEquals("201 0 ", fetch(c, 8));
        c.CU();
        c.sR(url("/w"), 3, null);
        assertEquals("201 0 ", fetch(c, 8));
        assertEquals(List.of("POST /w payload", "PUT /w payload", "DELETE /w "), hits);
    }

    @Test
    public void longBodyArrivesWholeInPausedParts() throws Exception {
        // The 12000 bytes arrive as two 5120-byte parts with status 1, then a final 1760-byte part
        // with the end status.
        String big = "0123456789".repeat(1200);
        serve("/big", 200, big);
        MTFPHttpClient c = new MTFPHttpClient(activity, 9);
        c.sR(url("/big"), 0, null);
        await(status(0, 9), 1);
        // After the head, the client does nothing more until sFC, so a single EN_00 call must
        // remain after 100 ms.
        Thread.sleep(100);
        assertEquals(1, EngineCalls.of("notifyEvent(EN_00").size());
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        for (int i = 1; i <= 2; i++) {
            c.sFC();
            await(status(1, 9), i);
            byte[] part = body(c);
            assertEquals(5120, part.length);
            got.write(part);
        }
        c.sFC();
        await(status(2, 9), 1);
        got.write(body(c));
        assertEquals(big, got.toString());
    }

    @Test
    public void errorStatusStillStreamsItsBody() throws Exception {
        serve("/missing", 404, "gone");
        MTFPHttpClient c = new MTFPHttpClient(activity, 10);
        c.sR(url("/missing"), 0, null);
        assertEquals("404 4 gone", fetch(c, 10));
    }

    @Test
    public void redirectIsFollowedOnlyWhenSSFAsks() throws Exception {
        serve("/to", 200, "there");
        serve("/from", 302, "", "Location", url("/to"));
        MTFPHttpClient c = new MTFPHttpClient(activity, 11);
        c.sR(url("/from"), 0, null);
        assertEquals("302 0 ", fetch(c, 11));
        ByteBuffer u = ByteBuffer.allocate(64);
        // Without redirect following, gRH returns the length of the Location URL, and gLU writes
        // that URL into u and advances its position.
        assertEquals(url("/to").length(), c.gRH(ByteBuffer.allocate(8)));
        assertEquals(0, c.gLU(u));
        assertEquals(url("/to"), new String(u.array(), 0, u.position()));
        MTFPHttpClient f = new MTFPHttpClient(activity, 12);
        f.sSF(null, 1, 0);
        f.sR(url("/from"), 0, null);
        assertEquals("200 5 there", fetch(f, 12));
    }

    @Test
    public void proxyFromSSFCarriesTheRequest() throws Exception {
        serve("/via", 200, "ok");
        MTFPHttpClient c = new MTFPHttpClient(activity, 13);
        // The proxy is the test server itself, so the request line carries the absolute URL, which
        // is what hits records.
        c.sSF("127.0.0.1:" + server.getAddress().getPort(), 0, 0);
        c.sR(url("/via"), 0, null);
        assertEquals("200 2 ok", fetch(c, 13));
        assertEquals(List.of("GET " + url("/via") + " "), hits);
    }

    /** CU ends a request paused for sFC, and one cancelled while the engine hears its head, without a crash. */
    @Test
    public void cancelEndsPausedAndHeadTimeRequests() throws Exception {
        serve("/c", 200, "x");
        MTFPHttpClient c = new MTFPHttpClient(activity, 17);
        c.sR(url("/c"), 0, null);
        await(status(0, 17), 1);
        Thread paused = ReflectionHelpers.getField(c, "requestThread");
        // CU must end the request thread that is paused waiting for sFC after its head.
        c.CU();
        paused.join(2000);
        assertFalse(paused.isAlive());
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread[] head = new Thread[1];
        MTFPHttpClient h = new MTFPHttpClient(activity, 18);
        PrintStream out = System.out;
        // Wraps the current stream, so EngineCalls still captures the output. It cancels the
        // client from inside the thread that prints its head notification and collects that
        // thread's uncaught exceptions so they are not lost.
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                super.println(line);
                if (line.endsWith(status(0, 18))) {
                    head[0] = Thread.currentThread();
                    head[0].setUncaughtExceptionHandler((t, e) -> crashes.add(e));
                    h.CU();
                }
            }
        });
        try {
            h.sR(url("/c"), 0, null);
            await(status(0, 18), 1);
            head[0].join(2000);
        } finally {
            System.setOut(out);
        }
        assertEquals(List.of(), crashes);
        assertFalse(head[0].isAlive());
    }

    @Test
    public void failuresReportTimeoutAsThreeAndOthersAsTwo() throws Exception {
        // Backlog 1 and no accept: the connection is made but no response ever comes, so the 200
        // ms timeout ends it.
        try (ServerSocket plain = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            MTFPHttpClient t = new MTFPHttpClient(activity, 14);
            t.setTimeout(200);
            t.sR("http://127.0.0.1:" + plain.getLocalPort() + "/", 0, null);
            await("notifyEvent(EN_00, 3, 14, 3)", 1);
        }
        try (ServerSocket plain = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new MTFPHttpClient(activity, 15).sR("https://127.0.0.1:" + plain.getLocalPort() + "/", 0, null);
            try (Socket s = plain.accept()) {
                // A plain-text HTTP reply to a TLS client is not a TLS record, so the handshake
                // fails and is reported with last value 2 rather than 3.
                s.getOutputStream().write("HTTP/1.1 400 Bad\r\n\r\n".getBytes());
                await("notifyEvent(EN_00, 3, 15, 2)", 1);
            }
        }
        assertFalse(ShadowLog.getLogsForTag("MTFPTLSSocketFactory").isEmpty());
        List<String> tls = List.of(((SSLSocket) new TlsSocketFactory().createSocket()).getEnabledProtocols());
        assertTrue(tls.toString(), tls.contains("TLSv1.2") && List.of("TLSv1.1", "TLSv1.2").containsAll(tls));
        int closed;
        // Binds and releases a free port, so nothing listens on it and the connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        new MTFPHttpClient(activity, 16).sR("http://127.0.0.1:" + closed + "/", 0, null);
        await("notifyEvent(EN_00, 3, 16, 2)", 1);
    }
}
