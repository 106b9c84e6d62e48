/*
 * Checks SSH port forwarding against a live session t, which @Before sets up with a loopback
 * SshTestServer and a TCP echo service. Each tunnel targets the echo port, so getting "ping" back
 * through a forward shows that bytes flow both ways. Most tests go through the plugin's
 * tunnelStart, tunnelStop and tunnelList calls. socketLimitRefusesAndFrees builds its own
 * SshTunnels on the plugin's JSch Session, taken by reflection, and problemAndAllocatedPortRules
 * calls the static checks directly.
 */
package de.calravex.app;

import static de.calravex.app.AppHarness.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.jcraft.jsch.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SshTunnelsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final AppHarness app = new AppHarness();
    private SshTestServer server;
    private ServerSocket echo;

    @Before
    public void connect() throws Exception {
        server = new SshTestServer(tmp.getRoot().toPath(), 0, true);
        // Port 0 with a backlog of 50, bound to loopback only.
        echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The accept loop copies each connection's bytes back on its own thread until the peer
        // closes; closing echo in @After makes accept throw, and the loop then exits on isClosed.
        new Thread(() -> {
            while (!echo.isClosed()) {
                try {
                    Socket s = echo.accept();
                    new Thread(() -> {
                        try (Socket c = s) {
                            c.getInputStream().transferTo(c.getOutputStream());
                        } catch (Exception ignored) { }
                    }).start();
                } catch (Exception ignored) { }
            }
        }).start();
        app.resolve("Ssh", "connect", server.login("t", ""));
        // The tests assume session t is ready before any tunnel starts.
        app.event("status", has("state", "ready"));
    }

    @After
    public void stop() throws Exception {
        echo.close();
        server.close();
    }

    /**
     * Every tunnel forwards to the echo service; only the id, type and bind side vary.
     */
    private JSObject start(String id, String type, String bindHost, int bindPort) {
        return app.resolve("Ssh", "tunnelStart", "{\"sessionId\":\"t\",\"spec\":{\"id\":\"" + id + "\",\"type\":\"" + type
                + "\",\"bindHost\":\"" + bindHost + "\",\"bindPort\":" + bindPort + ",\"targetHost\":\"127.0.0.1\",\"targetPort\":" + echo.getLocalPort() + "}}");
    }

    private static String roundTrip(int port) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10_000);
            s.getOutputStream().write("ping".getBytes());
            byte[] got = new byte[4];
            // One read may return fewer than four bytes, so it loops; the 10 second timeout bounds
            // each read.
            for (int n = 0; n < 4; ) n += s.getInputStream().read(got, n, 4 - n);
            return new String(got);
        }
    }

    /**
     * Asks the OS for a free port and releases it, so the test can ask for that exact remote bind
     * port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void localForwardCarriesBytesUntilStopped() throws Exception {
        // With bindPort 0, the reply carries the port that was actually bound in boundPort.
        JSObject l = start("L", "local", "127.0.0.1", 0);
        assertEquals("active", l.optString("state"));
        assertEquals("ping", roundTrip(l.optInt("boundPort")));
        assertEquals(1, app.resolve("Ssh", "tunnelList", "{\"sessionId\":\"t\"}").getJSONArray("tunnels").length());
        app.resolve("Ssh", "tunnelStop", "{\"sessionId\":\"t\",\"tunnelId\":\"L\"}");
        // tunnelStop is followed by a stopped tunnelState event, after which the list is empty.
        app.event("tunnelState", has("tunnelId", "L").and(has("state", "stopped")));
        assertEquals(0, app.resolve("Ssh", "tunnelList", "{\"sessionId\":\"t\"}").getJSONArray("tunnels").length());
    }

    @Test
    public void remoteForwardsReachTheLocalTarget() throws Exception {
        int fixed = freePort();
        // A remote forward listens on the server side, and each connection there is carried back
        // through SSH to the echo target.
        JSObject r1 = start("R1", "remote", "127.0.0.1", fixed);
        assertEquals(fixed, r1.optInt("boundPort"));
        assertEquals("ping", roundTrip(fixed));
        JSObject r0 = start("R0", "remote", "127.0.0.1", 0);
        assertEquals("active", r0.optString("state"));
        assertEquals("ping", roundTrip(r0.optInt("boundPort")));
        // A second remote forward on a port already bound is refused with bind-in-use.
        assertEquals("bind-in-use", start("R2", "remote", "127.0.0.1", fixed).optString("code"));
        // R0 already holds a server-chosen port, and the test expects a second remote forward with
        // port 0 to be refused.
        assertEquals(SshTunnels.TEXT_ONE_AUTO_REMOTE, start("R3", "remote", "127.0.0.1", 0).optString("detail"));
        app.resolve("Ssh", "disconnect", "{\"sessionId\":\"t\"}");
        // Disconnecting stops the remaining tunnels, each reported with code not-connected.
        assertEquals("not-connected", app.event("tunnelState", has("tunnelId", "R1").and(has("state", "stopped"))).optString("code"));
    }

    @Test
    public void badInputAndLimits() {
        assertEquals("bind-denied", start("B1", "local", "0.0.0.0", 0).optString("code"));
        assertEquals(SshTunnels.TEXT_DYNAMIC, start("B2", "dynamic", "127.0.0.1", 1080).optString("detail"));
        assertEquals(SshTunnels.TEXT_BIND_PORT, start("B3", "local", "127.0.0.1", 70000).optString("detail"));
        // The three refused starts above add no tunnels, so MAX_TUNNELS local forwards all start;
        // localhost counts as a loopback bind.
        for (int i = 0; i < SshTunnels.MAX_TUNNELS; i++) assertEquals("active", start("M" + i, "local", "localhost", 0).optString("state"));
        assertEquals("Höchstens 20 Weiterleitungen je Verbindung.", start("M20", "local", "127.0.0.1", 0).optString("detail"));
    }

    @Test
    public void startWithoutConnectedSession() {
        // Session k stops at its kbi prompt, so it is known but not connected when the tunnel
        // start is asked for.
        app.resolve("Ssh", "connect", server.login("k", ",\"authType\":\"kbi\",\"password\":null"));
        app.event("kbi", has("sessionId", "k"));
        JSObject r = app.resolve("Ssh", "tunnelStart", "{\"sessionId\":\"k\",\"spec\":{\"id\":\"x\",\"type\":\"local\",\"bindHost\":\"127.0.0.1\",\"targetHost\":\"h\",\"targetPort\":1}}");
        assertEquals("not-connected", r.optString("code"));
    }

    @Test
    public void socketLimitRefusesAndFrees() throws Exception {
        SshPlugin ssh = app.plugin("Ssh");
        Map<String, SshPlugin.SshSession> sessions = ReflectionHelpers.getField(ssh, "sessions");
        Session session = ReflectionHelpers.getField(sessions.get("t"), "session");
        // A separate SshTunnels on the same Session; with these arguments the test expects a
        // second concurrent connection to be refused while one is open.
        SshTunnels tunnels = new SshTunnels(st -> { }, 20, 1);
        tunnels.attach(session);
        SshTunnels.State st = tunnels.start(new SshTunnels.Spec("s", "local", "127.0.0.1", 0, "127.0.0.1", echo.getLocalPort()));
        try (Socket first = new Socket("127.0.0.1", st.boundPort)) {
            // The one-byte round trip makes sure the first connection is set up and counted before
            // the second one comes.
            first.getOutputStream().write(1);
            first.getInputStream().read();
            try (Socket second = new Socket("127.0.0.1", st.boundPort)) {
                second.setSoTimeout(10_000);
                // The refused connection is closed, so the read gives end of stream.
                assertEquals(-1, second.getInputStream().read());
            }
            assertEquals(1, tunnels.openConnections());
        }
        // Once the first socket closes, the count drops to 0 and a new connection passes again.
        AppHarness.pumpUntil(() -> tunnels.openConnections() == 0);
        assertEquals("ping", roundTrip(st.boundPort));
        // This instance is not the plugin's, so the test closes its listeners itself.
        tunnels.closeAll();
    }

    @Test
    public void problemAndAllocatedPortRules() {
        SshTunnels.Spec ok = new SshTunnels.Spec("p", "remote", "localhost", 0, "host.lan", 22);
        // problem gives null for a valid spec, or else an array whose second entry is the detail
        // text.
        assertEquals(null, SshTunnels.problem(ok));
        // A bare ::1 is accepted but the bracketed form is not; a space in the host, an unknown
        // type, an empty or slashed target and target port 0 are each refused.
        String[][] cases = {
            {"local", "::1", "0", "h", "22", null},
            {"local", "[::1]", "0", "h", "22", SshTunnels.TEXT_BIND_LOOPBACK},
            {"remote", "bad host", "0", "h", "22", SshTunnels.TEXT_BIND_HOST},
            {"ssh", "localhost", "0", "h", "22", SshTunnels.TEXT_TYPE},
            {"remote", "localhost", "0", "", "22", SshTunnels.TEXT_TARGET_HOST_MISSING},
            {"remote", "localhost", "0", "a/b", "22", SshTunnels.TEXT_TARGET_HOST},
            {"remote", "localhost", "0", "h", "0", SshTunnels.TEXT_TARGET_PORT},
        };
        for (String[] c : cases) {
            String[] p = SshTunnels.problem(new SshTunnels.Spec("p", c[0], c[1], Integer.parseInt(c[2]), c[3], Integer.parseInt(c[4])));
            assertEquals(Arrays.toString(c), c[5], p == null ? null : p[1]);
        }
        // Entries take the form port:host:port; 40001:h:22 is the only new one whose last port
        // matches 22, so it is picked.
        assertEquals(40001, SshTunnels.allocatedPort(Arrays.asList("9000:h:22"), Arrays.asList("9000:h:22", "40001:h:22"), 22));
        // The only new entry targets 23, not 22, so none matches and 0 comes back.
        assertEquals(0, SshTunnels.allocatedPort(Arrays.asList(), Arrays.asList("40001:h:23"), 22));
        // Two new entries match 22, so the test expects 0 rather than a guess.
        assertEquals(0, SshTunnels.allocatedPort(Arrays.asList(), Arrays.asList("1:h:22", "2:h:22"), 22));
        // addedPort ignores the target port and returns the new entry's port, 40001.
        assertTrue(SshTunnels.addedPort(Arrays.asList(), Arrays.asList("40001:h:23")) == 40001);
    }
}
