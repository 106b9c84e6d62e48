/*
 * Tests the Tcp plugin against a loopback ServerSocket that the constructor opens, so each test,
 * run on its own instance, gets its own free port, which @After closes. echo serves one accepted
 * connection on a background thread and sends back what it reads. Data crosses in both directions
 * as base64, and outcomes are read from tcpStatus and tcpData events or from the call's result.
 */
package de.calravex.app;

import static de.calravex.app.AppHarness.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class TcpPluginTest {
    private final AppHarness app = new AppHarness();
    private final ServerSocket server;

    public TcpPluginTest() throws Exception {
        server = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
    }

    @After
    public void close() throws Exception {
        server.close();
    }

    /**
     * extra is appended as is and must start with a comma.
     */
    private String connect(String id, String extra) {
        return "{\"sessionId\":\"" + id + "\",\"host\":\"127.0.0.1\",\"port\":" + server.getLocalPort() + extra + "}";
    }

    /** Echoes until the peer sends "bye", then closes. */
    private void echo() {
        new Thread(() -> {
            try (Socket s = server.accept(); InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                byte[] buf = new byte[1024];
                // A chunk starting with bye is not echoed, and leaving the loop closes the socket;
                // bye only counts at the start of a read.
                for (int n; (n = in.read(buf)) > 0 && !new String(buf, 0, n).startsWith("bye"); ) out.write(buf, 0, n);
            } catch (Exception ignored) { }
        }).start();
    }

    @Test
    public void connectEchoAndDisconnect() {
        echo();
        JSObject r = app.resolve("Tcp", "connect", connect("t1", ""));
        assertTrue(r.optBoolean("connected"));
        app.event("tcpStatus", has("state", "ready"));
        String hello = Base64.encodeToString("hello\n".getBytes(), Base64.NO_WRAP);
        app.resolve("Tcp", "write", "{\"sessionId\":\"t1\",\"data\":\"" + hello + "\"}");
        // The echoed bytes come back as the same base64 text in tcpData.
        assertEquals(hello, app.event("tcpData", has("sessionId", "t1")).optString("data"));
        app.resolve("Tcp", "disconnect", "{\"sessionId\":\"t1\"}");
        app.event("tcpStatus", has("code", "disconnected-by-user"));
    }

    @Test
    public void serverCloseEndsTheSession() {
        echo();
        app.resolve("Tcp", "connect", connect("t2", ""));
        app.resolve("Tcp", "write", "{\"sessionId\":\"t2\",\"data\":\"YnllCg==\"}");
        // When the peer closes, the session ends with code connection-closed.
        app.event("tcpStatus", has("code", "connection-closed"));
    }

    @Test
    public void refusedAndInvalidTargets() throws Exception {
        int port = server.getLocalPort();
        // With the listener closed, the connect is refused: connected is false and status error
        // carries network-error.
        server.close();
        JSObject r = app.resolve("Tcp", "connect", "{\"sessionId\":\"t3\",\"host\":\"127.0.0.1\",\"port\":" + port + "}");
        assertFalse(r.optBoolean("connected"));
        assertEquals("error", app.event("tcpStatus", has("code", "network-error")).optString("state"));
        // A connect without sessionId is rejected, as is one with port 0.
        app.reject("Tcp", "connect", "{\"host\":\"127.0.0.1\",\"port\":80}");
        app.reject("Tcp", "connect", "{\"sessionId\":\"t4\",\"host\":\"127.0.0.1\",\"port\":0}");
    }

    @Test
    public void connectTimeoutIsClamped() {
        // Pairs of requested and used timeout: 500 is raised to 1000, 300000 is cut to 120000, and
        // with none given the default 20000 applies.
        int[][] cases = {{500, 1_000}, {300_000, 120_000}, {-1, 20_000}};
        for (int[] c : cases) {
            String id = "c" + c[1];
            app.call("Tcp", "connect", connect(id, c[0] < 0 ? "" : ",\"connectTimeoutMs\":" + c[0]));
            TcpPlugin tcp = app.plugin("Tcp");
            int used = ReflectionHelpers.getField(tcp.current(id), "connectTimeoutMs");
            assertEquals(c[1], used);
        }
    }

    @Test
    public void fullWriteQueueEndsTheSession() throws Exception {
        Socket[] peer = new Socket[1];
        new Thread(() -> {
            try {
                // The peer never reads, so the socket buffers fill and the plugin's writes back
                // up.
                peer[0] = server.accept(); // accepts and never reads
            } catch (Exception ignored) { }
        }).start();
        app.resolve("Tcp", "connect", connect("t5", ""));
        String mib = Base64.encodeToString(new byte[1024 * 1024], Base64.NO_WRAP);
        // 48 writes of 1 MiB each, which the test expects to overflow the write queue and end the
        // session with REASON_WRITE_OVERFLOW.
        for (int i = 0; i < 48; i++) app.call("Tcp", "write", "{\"sessionId\":\"t5\",\"data\":\"" + mib + "\"}");
        JSObject st = app.event("tcpStatus", has("state", "error"));
        assertEquals(TcpPlugin.REASON_WRITE_OVERFLOW, st.optString("reason"));
    }
}
