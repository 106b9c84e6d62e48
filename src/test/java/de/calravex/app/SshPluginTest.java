/*
 * Drives the Ssh plugin through AppHarness against loopback SshTestServer instances and checks
 * what the plugin reports: status states and codes, termData shell output, kbi and needPassphrase
 * prompts, and network events. Each test stores its main server in the server field so the @After
 * hook stops it even when an assertion fails, while the extra servers in jumpChains close through
 * try-with-resources. Connect options come from server.login with extra JSON members appended.
 * Most steps fetch the matching event with app.event before making the next call. The last tests
 * reach the private classify and parseChain by reflection, so their rules are checked without any
 * network.
 */
package de.calravex.app;

import static de.calravex.app.AppHarness.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.getcapacitor.JSObject;

import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class SshPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final AppHarness app = new AppHarness();
    private SshTestServer server;

    /**
     * Port 0 lets the server bind a free port, which server.port() reads back, and each server
     * gets its own new temp folder as its SFTP root; forwarding false makes it refuse forwarding,
     * which jumpChains uses as a closed hop.
     */
    private SshTestServer start(boolean forwarding) throws Exception {
        return new SshTestServer(tmp.newFolder().toPath(), 0, forwarding);
    }

    @After
    public void stop() throws Exception {
        // server is still null if a test fails before assigning it.
        if (server != null) server.close();
    }

    /**
     * The state is part of the predicate, so an earlier status of the same session such as
     * connecting never matches a wait for ready or error.
     */
    private JSObject status(String id, String state) {
        return app.event("status", has("sessionId", id).and(has("state", state)));
    }

    private static Predicate<JSObject> session(String id) {
        return has("sessionId", id);
    }

    @Test
    public void passwordShellWriteResizeDisconnect() throws Exception {
        server = start(true);
        // The extra cols and rows set the terminal size, which EchoShell echoes back as "ready
        // 100x30".
        app.resolve("Ssh", "connect", server.login("s1", ",\"cols\":100,\"rows\":30"));
        // The first status event for s1 must be connecting, ahead of ready.
        assertEquals("connecting", app.event("status", session("s1")).optString("state"));
        status("s1", "ready");
        SshTestServer.awaitTerm(app, "s1", "ready 100x30");
        app.resolve("Ssh", "write", "{\"sessionId\":\"s1\",\"data\":\"hallo\\n\"}");
        SshTestServer.awaitTerm(app, "s1", "echo hallo");
        // The resize reaches EchoShell as a WINCH signal, and it answers with the new size.
        app.resolve("Ssh", "resize", "{\"sessionId\":\"s1\",\"cols\":120,\"rows\":40}");
        SshTestServer.awaitTerm(app, "s1", "size 120x40");
        app.resolve("Ssh", "disconnect", "{\"sessionId\":\"s1\"}");
        // A disconnect the user asks for is told apart from a shell that ends, which gives
        // session-ended in cancelAndShellEnd.
        assertEquals("disconnected-by-user", status("s1", "disconnected").optString("code"));
    }

    @Test
    public void keyLoginsAndTheirErrors() throws Exception {
        server = start(true);
        File key = new File(tmp.getRoot(), "id");
        // The key is written with the passphrase geheim, and the public key line that comes back
        // is authorized on the server.
        server.authorize(OpenSshKeyWriter.generateEd25519(key.getPath(), "t", "geheim"));
        // The key file text is JSON-quoted so it can be inlined as the privateKey string member.
        String text = JSObject.quote(new String(Files.readAllBytes(key.toPath()), StandardCharsets.UTF_8));
        app.resolve("Ssh", "connect", server.login("k1", ",\"authType\":\"key\",\"privateKey\":" + text));
        // No passphrase is sent for the encrypted key, so the plugin must ask for one with
        // needPassphrase; answering it finishes the login.
        app.event("needPassphrase", session("k1"));
        app.resolve("Ssh", "answerPassphrase", "{\"sessionId\":\"k1\",\"passphrase\":\"geheim\"}");
        status("k1", "ready");
        // An empty privateKey is reported as key-file-missing.
        app.resolve("Ssh", "connect", server.login("k2", ",\"authType\":\"key\",\"privateKey\":\"\""));
        assertEquals("key-file-missing", status("k2", "error").optString("code"));
        // Keyboard-interactive is switched off on the server before the wrong-password login, so
        // only the password method is left for k3.
        server.sshd.setKeyboardInteractiveAuthenticator(null);
        app.resolve("Ssh", "connect", server.login("k3", ",\"password\":\"falsch\""));
        assertEquals("auth-failed", status("k3", "error").optString("code"));
    }

    @Test
    public void keyboardInteractivePrompts() throws Exception {
        server = start(true);
        // With authType kbi and a null password, the password is typed into the server's single
        // prompt; the answer pw matches SshTestServer.PASSWORD.
        app.resolve("Ssh", "connect", server.login("i1", ",\"authType\":\"kbi\",\"password\":null"));
        JSONArray prompts = app.event("kbi", session("i1")).getJSONArray("prompts");
        assertEquals(1, prompts.length());
        app.resolve("Ssh", "answerKeyboardInteractive", "{\"sessionId\":\"i1\",\"answers\":[\"pw\"]}");
        status("i1", "ready");
    }

    @Test
    public void otherHostKeyIsRefusedUntilForgotten() throws Exception {
        server = start(true);
        // The port is kept so that a second server with a newly generated host key can listen at
        // the same host and port as the stored entry.
        int port = server.port();
        app.resolve("Ssh", "connect", server.login("h1", ""));
        status("h1", "ready");
        app.resolve("Ssh", "disconnect", "{\"sessionId\":\"h1\"}");
        // The entry uses the bracketed [host]:port form that OpenSSH known_hosts uses for ports
        // other than 22.
        assertTrue(new String(Files.readAllBytes(new File(app.activity().getFilesDir(), "known_hosts").toPath())).contains("[127.0.0.1]:" + port));
        server.close();
        server = new SshTestServer(tmp.newFolder().toPath(), port, true);
        app.resolve("Ssh", "connect", server.login("h2", ""));
        assertEquals("hostkey-changed", status("h2", "error").optString("code"));
        // After the entry for that host and port is forgotten, the new host key is accepted again
        // and h3 connects.
        app.resolve("Ssh", "forgetHostKey", "{\"host\":\"127.0.0.1\",\"port\":" + port + "}");
        app.resolve("Ssh", "connect", server.login("h3", ""));
        status("h3", "ready");
    }

    @Test
    public void legacyAlgorithmsReachAnOldServer() throws Exception {
        server = start(true);
        // With the server limited to aes128cbc, the test expects the default connect to fail with
        // the plain error code and legacyAlgorithms:true to succeed.
        server.sshd.setCipherFactories(Collections.singletonList(BuiltinCiphers.aes128cbc));
        app.resolve("Ssh", "connect", server.login("l1", ""));
        assertEquals("error", status("l1", "error").optString("code"));
        app.resolve("Ssh", "connect", server.login("l2", ",\"legacyAlgorithms\":true"));
        status("l2", "ready");
    }

    @Test
    public void jumpChains() throws Exception {
        server = start(true);
        // target is the final host; closed refuses all forwarding, so it can only be a dead end in
        // a chain.
        try (SshTestServer target = start(true); SshTestServer closed = start(false)) {
            app.resolve("Ssh", "connect", target.login("j1", ",\"jump\":[" + server.hop("a") + "]"));
            status("j1", "ready");
            app.resolve("Ssh", "connect", target.login("j2", ",\"jump\":[" + server.hop("a") + "," + server.hop("b") + "]"));
            status("j2", "ready");
            // Hop a forwards to closed, but closed will not forward on to target, so the error
            // names hop zu and carries its message.
            app.resolve("Ssh", "connect", target.login("j3", ",\"jump\":[" + server.hop("a") + "," + closed.hop("zu") + "]"));
            JSObject refused = status("j3", "error");
            assertEquals("Der Jump-Host erlaubt keine Weiterleitung.", refused.optString("message"));
            assertEquals("zu", refused.getJSONObject("hop").getString("name"));
        }
    }

    @Test
    public void cancelAndShellEnd() throws Exception {
        server = start(true);
        // The login stops at the kbi prompt, which leaves a handshake in progress for
        // cancelConnect to end.
        app.resolve("Ssh", "connect", server.login("c1", ",\"authType\":\"kbi\",\"password\":null"));
        app.event("kbi", session("c1"));
        app.resolve("Ssh", "cancelConnect", "{\"sessionId\":\"c1\"}");
        assertEquals("cancelled", status("c1", "disconnected").optString("code"));
        app.resolve("Ssh", "connect", server.login("c2", ""));
        status("c2", "ready");
        // The shell ends when it reads the line exit, and the test expects the code session-ended.
        app.resolve("Ssh", "write", "{\"sessionId\":\"c2\",\"data\":\"exit\\n\"}");
        assertEquals("session-ended", status("c2", "disconnected").optString("code"));
    }

    @Test
    public void networkChangeProbesSessions() throws Exception {
        server = start(true);
        app.resolve("Ssh", "connect", server.login("n1", ""));
        status("n1", "ready");
        app.resolve("Ssh", "probe", "{}");
        SshPlugin ssh = app.plugin("Ssh");
        // The private callback is taken by reflection, and two onAvailable calls with different
        // networks stand in for a network switch; after the network event the session must still
        // echo.
        ConnectivityManager.NetworkCallback cb = ReflectionHelpers.getField(ssh, "netCallback");
        cb.onAvailable(ShadowNetwork.newInstance(1));
        cb.onAvailable(ShadowNetwork.newInstance(2));
        app.event("network", has("changed", true));
        app.resolve("Ssh", "write", "{\"sessionId\":\"n1\",\"data\":\"noch da\\n\"}");
        SshTestServer.awaitTerm(app, "n1", "echo noch da");
    }

    /**
     * Builds a session that never connects, sets only everReady, and calls classify with no
     * HopPrompter.
     */
    private String classify(String raw, boolean everReady) {
        SshPlugin.SshSession s = new SshPlugin.SshSession("x", app.plugin("Ssh"), new JSObject());
        ReflectionHelpers.setField(s, "everReady", everReady);
        return ReflectionHelpers.callInstanceMethod(s, "classify", ClassParameter.from(String.class, raw),
                ClassParameter.from(SshPlugin.SshSession.HopPrompter.class, null));
    }

    @Test
    public void classifyOrder() {
        // Order matters: algorithm negotiation wins over auth fail, a host key reject wins over
        // auth fail, and the same "Connection refused" gives network-error before the session was
        // ever ready but connection-closed after.
        assertEquals("error", classify("Algorithm negotiation fail: host key auth fail", false));
        assertEquals("hostkey-changed", classify("reject HostKey: auth fail", false));
        assertEquals("key-file-missing", classify("SSH-Schlüssel ist leer", false));
        assertEquals("auth-failed", classify("Auth fail", true));
        assertEquals("network-error", classify("Connection refused", false));
        assertEquals("connection-closed", classify("Connection refused", true));
    }

    private static List<?> chain(Object raw) {
        return ReflectionHelpers.callStaticMethod(SshPlugin.SshSession.class, "parseChain", ClassParameter.from(Object.class, raw));
    }

    @Test
    public void jumpChainParsing() throws Exception {
        assertTrue(chain(null).isEmpty());
        assertTrue(chain(JSONObject.NULL).isEmpty());
        // Each input is refused: a plain string, an array holding a number, and a hop with no
        // host; the test expects the message on the cause of the RuntimeException that reaches it.
        for (Object bad : new Object[] {"x", new JSONArray("[1]"), new JSONArray("[{\"name\":\"n\"}]")}) {
            try {
                chain(bad);
                throw new AssertionError("accepted " + bad);
            } catch (RuntimeException e) {
                assertEquals("Ungültige Jump-Host-Angaben.", e.getCause().getMessage());
            }
        }
        // A hop that gives only host and port 0 gets the host as its name, port 22 and authType
        // password.
        SshPlugin.SshSession.Endpoint hop = (SshPlugin.SshSession.Endpoint) chain(new JSONArray("[{\"host\":\"h\",\"port\":0}]")).get(0);
        assertEquals("h", hop.name);
        assertEquals(22, hop.port);
        assertEquals("password", hop.authType);
    }
}
