/*
 * Exposes SSH terminal sessions, one-shot command execution, SFTP file operations, local tunnels
 * and key generation to the web layer as a Capacitor plugin. Each connect call builds an
 * SshSession, stores it under its session id in a shared concurrent map and starts a dedicated
 * thread that connects through any jump hosts, opens the shell and streams output back as events.
 * Later calls find the session by that id, so they only act after connect has registered it, and
 * the session thread removes its own entry when it ends. Blocking work runs on the io pool or on
 * per-task threads and answers the call from there; results and progress otherwise arrive as
 * events such as status, termData, kbi, needPassphrase, sftpProgress, sftpDone and tunnelState.
 */
package de.calravex.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.SocketFactory;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "Ssh")
public class SshPlugin extends Plugin {

    /**
     * Maps a session id to its live session. connect replaces an entry with the same id,
     * disconnect and cancelConnect remove it, and the session thread removes it only if it still
     * points to that same session, so a replaced session cannot evict its successor.
     */
    private final ConcurrentHashMap<String, SshSession> sessions = new ConcurrentHashMap<>();

    /** Blockierende Ein-/Ausgabe (SFTP, Schlüssel, Tunnel) läuft hier statt auf dem Hauptthread. */
    private final ExecutorService io = Executors.newCachedThreadPool(r -> {
        // Daemon threads do not keep the JVM from exiting; being a cached pool, each concurrent
        // task gets its own thread, so a slow SFTP transfer or RSA generation does not hold up the
        // others.
        Thread t = new Thread(r, "ssh-io");
        t.setDaemon(true);
        return t;
    });

    /** Blockierender Auftrag für {@link #async}. */
    private interface IoTask { void run() throws Exception; }

    /**
     * Beobachtet den Netzwerkstatus: bei einem Netzwechsel (z. B. WLAN ⇄ Mobilfunk) werden alle
     * aktiven Verbindungen sofort per Keepalive geprüft.
     */
    private ConnectivityManager connectivity;
    /**
     * Kept so handleOnDestroy can unregister the same callback instance that load registered.
     */
    private ConnectivityManager.NetworkCallback netCallback;
    /**
     * String form of the network last seen in onAvailable. It is null at start and after that
     * network is lost, so the first network after startup or after a loss is not reported as a
     * change.
     */
    private volatile String lastNetworkId = null;

    /** Läuft {@code body} im Hintergrund; jede Exception lehnt den Aufruf mit Typ und Meldung ab. */
    private void async(PluginCall call, IoTask body) {
        // The body must resolve the call itself; this wrapper only rejects. Throwable is caught so
        // even errors reject instead of leaving the call pending. Example: an SftpException with
        // message "No such file" rejects with "SftpException: No such file", while a null or empty
        // message yields just the class name.
        io.execute(() -> {
            try {
                body.run();
            } catch (Throwable e) {
                String msg = e.getMessage();
                call.reject(e.getClass().getSimpleName()
                    + (msg != null && !msg.isEmpty() ? ": " + msg : ""));
            }
        });
    }

    @Override
    public void load() {
        super.load();
        try {
            connectivity = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without the system service no network events are emitted, and sessions are only
            // probed through explicit probe calls.
            if (connectivity == null) return;
            netCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    // Networks are compared by their string form. changed is true only when a
                    // different network appears while another one is still recorded; the very
                    // first network is reported with changed=false.
                    String id = String.valueOf(network);
                    boolean changed = lastNetworkId != null && !lastNetworkId.equals(id);
                    lastNetworkId = id;
                    emitNetwork(true, changed);
                    // Ein Netzwechsel macht bestehende Sockets oft lautlos tot — prüfen.
                    if (changed) probeAll();
                }
                // Forgets the recorded network only if it is the one that was lost; losing any
                // other network still emits available=false.
                @Override public void onLost(Network network) {
                    if (String.valueOf(network).equals(lastNetworkId)) lastNetworkId = null;
                    emitNetwork(false, false);
                }
            };
            // Only networks offering internet capability trigger these callbacks.
            NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
            connectivity.registerNetworkCallback(request, netCallback);
        } catch (Exception ignored) {
            // Beobachtung ist Komfort — ohne sie bleibt die Verbindung trotzdem bedienbar.
        }
    }

    @Override
    protected void handleOnDestroy() {
        // The callback is unregistered first so later network changes no longer start probes on
        // sessions being torn down. Errors are swallowed so teardown always continues.
        try {
            if (connectivity != null && netCallback != null) {
                connectivity.unregisterNetworkCallback(netCallback);
            }
        } catch (Exception ignored) {}
        for (SshSession s : sessions.values()) {
            // The two-argument remove leaves an entry alone if a new session replaced it
            // meanwhile; each disconnect is wrapped so one failing session does not stop the rest.
            sessions.remove(s.id, s);
            try { s.disconnect(); } catch (Exception ignored) {}
        }
        super.handleOnDestroy();
    }

    /**
     * The network event carries no session id because it concerns every session at once.
     */
    private void emitNetwork(boolean available, boolean changed) {
        JSObject out = new JSObject();
        out.put("available", available);
        out.put("changed", changed);
        emit("network", out);
    }

    /** Prüft jede laufende Verbindung (Keepalive) — z. B. nach Netzwechsel. */
    private void probeAll() {
        // Each session probes on its own new thread, so this loop returns immediately.
        for (SshSession s : sessions.values()) s.probeAsync();
    }

    @PluginMethod
    public void connect(PluginCall call) {
        String id = call.getString("sessionId", null);
        // With no id given, a random UUID is used; JS must read it from the result and pass it to
        // every later call.
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();

        SshSession session = new SshSession(id, this, call.getData());
        // The new session is stored before the old one is disconnected, so the old session's later
        // events fail the emitIfCurrent check and its final removeSession leaves the new entry
        // untouched.
        SshSession old = sessions.put(id, session);
        if (old != null) old.disconnect();

        // Beim ersten Verbindungsversuch (nicht bei Reconnects) einmalig um die
        // Benachrichtigungs-Berechtigung bitten; nötig für den Hintergrunddienst.
        if (call.getInt("attempt", 0) == 0 && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).requestNotificationPermissionOnce();
        }

        // Der Vordergrunddienst hält die Verbindung beim Minimieren oder bei ausgeschaltetem Bildschirm.
        session.foreground = ForegroundKeeper.acquire(getContext(), "ssh");

        // The call resolves right after the connection thread starts; success or failure arrives
        // later as status events, so a resolved connect does not mean the session is ready.
        session.start();

        JSObject out = new JSObject();
        out.put("sessionId", id);
        call.resolve(out);
    }

    /**
     * Prüft laufende Verbindungen, ohne auf den automatischen Timer zu warten (Vordergrundwechsel).
     * Es wird ein SSH-Keepalive gesendet; schlägt er fehl, wird die Verbindung getrennt.
     */
    @PluginMethod
    public void probe(PluginCall call) {
        // An empty or missing id probes every session, an unknown id does nothing. The call
        // resolves at once, before any keepalive result is known.
        String id = call.getString("sessionId", "");
        if (id == null || id.isEmpty()) {
            probeAll();
        } else {
            SshSession s = sessions.get(id);
            if (s != null) s.probeAsync();
        }
        call.resolve();
    }

    @PluginMethod
    public void cancelConnect(PluginCall call) {
        // Removing the entry does not silence the session: emitIfCurrent still emits when no entry
        // exists, so the cancelled status still reaches JS.
        SshSession s = sessions.remove(call.getString("sessionId", ""));
        if (s != null) s.cancel();
        call.resolve();
    }

    /** Entfernt die gespeicherten Host-Schlüssel eines Servers aus known_hosts. */
    @PluginMethod
    public void forgetHostKey(PluginCall call) {
        // Entries for port 22 are stored under the bare host and other ports under "[host]:port",
        // as hostKeyName builds them. For example, host example.org with port 2222 removes both
        // "example.org" and "[example.org]:2222"; with port 22 or no port only the bare name is
        // removed. A missing known_hosts file leaves nothing to forget and the call still
        // resolves.
        String host = call.getString("host", "");
        Integer port = call.getInt("port");
        if (host.isEmpty()) { call.reject("Host fehlt."); return; }
        async(call, () -> {
            JSch jsch = new JSch();
            File kh = new File(getContext().getFilesDir(), "known_hosts");
            if (kh.exists()) {
                jsch.setKnownHosts(kh.getAbsolutePath());
                HostKeyRepository repo = jsch.getHostKeyRepository();
                repo.remove(host, null);
                if (port != null && port != 22) {
                    repo.remove("[" + host + "]:" + port, null);
                }
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void write(PluginCall call) {
        // Unknown ids are ignored and the call resolves without feedback; write only queues the
        // bytes, so resolving does not mean they were sent.
        String id = call.getString("sessionId", "");
        String data = call.getString("data", "");
        SshSession s = sessions.get(id);
        if (s != null) s.write(data);
        call.resolve();
    }

    @PluginMethod
    public void resize(PluginCall call) {
        String id = call.getString("sessionId", "");
        SshSession s = sessions.get(id);
        if (s != null) {
            // Both dimensions are required; if either is missing the call resolves without
            // resizing.
            Integer cols = call.getInt("cols");
            Integer rows = call.getInt("rows");
            if (cols != null && rows != null) {
                s.resize(cols, rows);
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        String id = call.getString("sessionId", "");
        // The entry is removed before disconnecting, and the session's final status still reaches
        // JS because emitIfCurrent emits when no entry exists.
        SshSession s = sessions.remove(id);
        if (s != null) s.disconnect();
        call.resolve();
    }

    @PluginMethod
    public void answerKeyboardInteractive(PluginCall call) {
        String id = call.getString("sessionId", "");
        SshSession s = sessions.get(id);
        if (s != null) {
            // A missing answers array queues an empty answer list. Answers are queued even if no
            // prompt is waiting, and the next keyboard-interactive prompt of this session then
            // consumes them.
            JSArray answers = call.getArray("answers");
            try {
                s.provideInteractive(answers != null ? answers.toList().toArray() : new Object[0]);
            } catch (Exception ignored) {
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void answerPassphrase(PluginCall call) {
        String id = call.getString("sessionId", "");
        SshSession s = sessions.get(id);
        // A missing passphrase is queued as an empty string, so the waiting prompt receives "" and
        // continues; only an interrupt from disconnect or cancel makes that prompt fail.
        if (s != null) s.providePassphrase(call.getString("passphrase", ""));
        call.resolve();
    }

    // ─── SFTP ────────────────────────────────────────────────

    @PluginMethod
    public void sftpList(PluginCall call) {
        // The lookup happens on the bridge thread so an unknown id is rejected at once, while the
        // listing itself runs on the io pool. The default path "." is resolved by the server
        // through realpath.
        SshSession s = sessions.get(call.getString("sessionId", ""));
        if (s == null) { call.reject("Sitzung nicht gefunden."); return; }
        String path = call.getString("path", ".");
        async(call, () -> call.resolve(s.sftpList(path)));
    }

    @PluginMethod
    public void sftpReadFile(PluginCall call) {
        SshSession s = sessions.get(call.getString("sessionId", ""));
        if (s == null) { call.reject("Sitzung nicht gefunden."); return; }
        String path = call.getString("path", "");
        // The default limit is 1 MiB, 1024 × 1024 = 1,048,576 bytes; larger files are rejected
        // after a stat, before any data is read.
        long maxBytes = call.getLong("maxBytes", 1024L * 1024L);
        async(call, () -> call.resolve(s.sftpReadFile(path, maxBytes)));
    }

    @PluginMethod
    public void sftpWriteFile(PluginCall call) {
        SshSession s = sessions.get(call.getString("sessionId", ""));
        if (s == null) { call.reject("Sitzung nicht gefunden."); return; }
        String path = call.getString("path", "");
        String b64 = call.getString("data", "");
        async(call, () -> {
            // The content arrives Base64 encoded. Decoding runs on the pool thread, and malformed
            // input makes Base64.decode throw IllegalArgumentException, which async turns into a
            // rejection.
            s.sftpWriteFile(path, Base64.decode(b64, Base64.DEFAULT));
            call.resolve();
        });
    }

    /**
     * Führt genau einen Befehl über einen frischen SSH-Exec-Channel aus (NICHT im interaktiven
     * Terminal). Antwortet mit {stdout, stderr, code}; Exit-!=0 ist KEIN Fehler — nur technische
     * Fehler (Sitzung weg, Channel nicht erzeugbar) landen im reject.
     */
    @PluginMethod
    public void exec(PluginCall call) {
        SshSession s = sessions.get(call.getString("sessionId", ""));
        if (s == null) { call.reject("Sitzung nicht gefunden."); return; }
        String command = call.getString("command", "");
        // Runs on the io pool because exec can wait up to 30 minutes for the remote command to
        // finish.
        async(call, () -> call.resolve(s.exec(command)));
    }

    @PluginMethod
    public void sftpMkdir(PluginCall call) {
        SshSession s = sessions.get(call.getString("sessionId", ""));
        if (s == null) { call.reject("Sitzung nicht gefunden."); return; }
        String path = call.getString("path", "");
        async(call, () -> {
            s.sftpMkdir(path);
            call.resolve();
        });
    }

    @PluginMethod
    public void sftpRename(PluginCall call) {
        SshSession s = sessions.get(call.getString("sessionId", ""));
        if (s == null) { call.reject("Sitzung nicht gefunden."); return; }
        String from = call.getString("from", "");
        String to = call.getString("to", "");
        async(call, () -> {
            s.sftpRename(from, to);
            call.resolve();
        });
    }

    /** Löscht eine Datei (isDir=false) oder ein leeres Verzeichnis (isDir=true). */
    @PluginMethod
    public void sftpDelete(PluginCall call) {
        SshSession s = sessions.get(call.getString("sessionId", ""));
        if (s == null) { call.reject("Sitzung nicht gefunden."); return; }
        String path = call.getString("path", "");
        // A missing or null isDir counts as false, so the path is removed as a file.
        boolean isDir = Boolean.TRUE.equals(call.getBoolean("isDir"));
        async(call, () -> {
            s.sftpDelete(path, isDir);
            call.resolve();
        });
    }

    /**
     * Prüft pro Datei auf Existenz auf dem Ziel. Ohne Overwrite werden nur die freien Dateien
     * übertragen; die lokalen Pfade der Konflikte kommen zurück.
     */
    @PluginMethod
    public void sftpUpload(PluginCall call) {
        SshSession s = sessions.get(call.getString("sessionId", ""));
        if (s == null) { call.reject("Sitzung nicht gefunden."); return; }
        String remoteDir = call.getString("remoteDir", ".");
        // Without overwrite, every file gets an existence check on the server first. A missing
        // localPaths array makes the pool task throw, which async reports as a rejection.
        boolean overwrite = Boolean.TRUE.equals(call.getBoolean("overwrite", false));
        JSArray paths = call.getArray("localPaths");
        async(call, () -> {
            JSArray ids = new JSArray();
            JSArray conflicts = new JSArray();
            for (Object o : paths.toList()) {
                String localPath = String.valueOf(o);
                // Each check opens its own SFTP channel. Example: local path /sdcard/a.txt with
                // remoteDir /home/u is checked as /home/u/a.txt.
                if (!overwrite && s.sftpExists(s.remoteTarget(localPath, remoteDir))) {
                    conflicts.put(localPath);
                } else {
                    // startUpload returns a transfer id right away; the outcome arrives later as
                    // an sftpDone event, so the resolved id list does not mean the files are
                    // already on the server.
                    ids.put(s.startUpload(localPath, remoteDir));
                }
            }
            JSObject out = new JSObject();
            out.put("transferIds", ids);
            out.put("conflicts", conflicts);
            call.resolve(out);
        });
    }

    /** Bricht eine laufende Übertragung ab (die Teildatei wird verworfen). */
    @PluginMethod
    public void sftpCancel(PluginCall call) {
        SshSession s = sessions.get(call.getString("sessionId", ""));
        // Only sets the abort flag; the transfer thread sees it at its next progress count and
        // removes its partial file. An unknown or finished id is ignored.
        if (s != null) s.cancelTransfer(call.getString("transferId", ""));
        call.resolve();
    }

    @PluginMethod
    public void sftpDownload(PluginCall call) {
        // Unlike upload this runs on the bridge thread, since the conflict check is a local
        // File.exists and each download starts its own thread.
        SshSession s = sessions.get(call.getString("sessionId", ""));
        if (s == null) { call.reject("Sitzung nicht gefunden."); return; }
        // An empty localDir makes targets directly under the filesystem root:
        // localTarget("/srv/x.log", "") gives "/x.log".
        String localDir = call.getString("localDir", "");
        boolean overwrite = Boolean.TRUE.equals(call.getBoolean("overwrite", false));
        JSArray ids = new JSArray();
        JSArray conflicts = new JSArray();
        try {
            // A missing remotePaths array throws inside this try and is rejected with the
            // exception message.
            for (Object o : call.getArray("remotePaths").toList()) {
                String remotePath = String.valueOf(o);
                if (!overwrite && new File(s.localTarget(remotePath, localDir)).exists()) {
                    conflicts.put(remotePath);
                } else {
                    ids.put(s.startDownload(remotePath, localDir));
                }
            }
        } catch (Exception e) {
            call.reject(e.getMessage());
            return;
        }
        JSObject out = new JSObject();
        out.put("transferIds", ids);
        out.put("conflicts", conflicts);
        call.resolve(out);
    }

    // ─── LOKALE TUNNEL ───────────────────────────────────────

    @PluginMethod
    public void tunnelStart(PluginCall call) {
        SshSession s = sessions.get(call.getString("sessionId", ""));
        if (s == null) { call.reject("Sitzung nicht gefunden."); return; }
        // tunnelSpec does no validation beyond reading ports; whatever it yields, including -1 for
        // unreadable ports, is passed on to s.tunnels.start on the pool thread.
        SshTunnels.Spec spec = tunnelSpec(call.getObject("spec"));
        async(call, () -> call.resolve(tunnelJson(s.tunnels.start(spec))));
    }

    @PluginMethod
    public void tunnelStop(PluginCall call) {
        SshSession s = sessions.get(call.getString("sessionId", ""));
        String tunnelId = call.getString("tunnelId", "");
        // Stopping a tunnel of an unknown session resolves as a no-op instead of rejecting.
        if (s == null) { call.resolve(); return; }
        async(call, () -> {
            s.tunnels.stop(tunnelId);
            call.resolve();
        });
    }

    @PluginMethod
    public void tunnelList(PluginCall call) {
        // An unknown session yields an empty tunnel list rather than a rejection.
        SshSession s = sessions.get(call.getString("sessionId", ""));
        async(call, () -> {
            JSArray tunnels = new JSArray();
            if (s != null) {
                for (SshTunnels.State st : s.tunnels.list()) tunnels.put(tunnelJson(st));
            }
            JSObject out = new JSObject();
            out.put("tunnels", tunnels);
            call.resolve(out);
        });
    }

    /** Liest die JS-Tunnelbeschreibung; fehlt sie, werden leere bzw. ungültige Werte übergeben. */
    private static SshTunnels.Spec tunnelSpec(JSONObject o) {
        // Argument order is id, type, bindHost, bindPort, targetHost, targetPort. A missing bind
        // port becomes 0 and a missing target port -1, so only the bind port has a usable default.
        if (o == null) return new SshTunnels.Spec(null, null, null, -1, null, -1);
        return new SshTunnels.Spec(
            jsonString(o, "id"),
            jsonString(o, "type"),
            jsonString(o, "bindHost"),
            jsonPort(o, "bindPort", 0),
            jsonString(o, "targetHost"),
            jsonPort(o, "targetPort", -1)
        );
    }

    /**
     * Only real JSON strings count; numbers, booleans and JSONObject.NULL give null instead of
     * being converted.
     */
    private static String jsonString(JSONObject o, String key) {
        Object v = o.opt(key);
        return v instanceof String ? (String) v : null;
    }

    /** Port aus dem JSON; fehlt er, gilt {@code fallback}, -1 bedeutet „nicht lesbar". */
    private static int jsonPort(JSONObject o, String key, int fallback) {
        // Examples: key missing or JSON null gives the fallback; "8080" as a string gives -1;
        // 8080.5 gives -1 because it is not whole; 70000 and -1 give -1 as out of range; 22.0
        // gives 22.
        Object v = o.opt(key);
        if (v == null || v == JSONObject.NULL) return fallback;
        if (!(v instanceof Number)) return -1;
        double n = ((Number) v).doubleValue();
        if (n != Math.rint(n) || n < 0 || n > 65535) return -1;
        return (int) n;
    }

    /**
     * boundPort is included only when positive, code and detail only when set, so JS sees absent
     * keys rather than zero or null.
     */
    static JSObject tunnelJson(SshTunnels.State st) {
        JSObject out = new JSObject();
        out.put("tunnelId", st.tunnelId);
        out.put("state", st.state);
        if (st.boundPort > 0) out.put("boundPort", st.boundPort);
        if (st.code != null) out.put("code", st.code);
        if (st.detail != null) out.put("detail", st.detail);
        return out;
    }

    // ─── SCHLÜSSELERZEUGUNG ──────────────────────────────────

    /**
     * Erzeugt ein Schlüsselpaar lokal: private Datei unter dem App-Bereich,
     * OpenSSH-Public-Key in der Antwort.
     */
    @PluginMethod
    public void generateKey(PluginCall call) {
        // Any type other than exactly "rsa", including the default, takes the Ed25519 path.
        String type = call.getString("type", "ed25519");
        String directoryOrFile = call.getString("savePath", "");
        String comment = call.getString("comment", "");
        String passphrase = call.getString("passphrase", null);

        // RSA-Erzeugung dauert Sekunden — nimmt weder das UI noch andere Bridge-Aufrufe mit.
        io.execute(() -> generateKeySync(call, type, directoryOrFile, comment, passphrase));
    }

    private void generateKeySync(PluginCall call, String type, String directoryOrFile,
                                 String comment, String passphrase) {
        try {
            // The file name is reserved before generation; if generation then throws, the call is
            // rejected and no path is reported.
            String priv = privateKeyTarget(directoryOrFile);
            JSObject out = new JSObject();
            out.put("privateKeyPath", priv);

            if ("rsa".equals(type)) {
                JSch jsch = new JSch();
                // RSA keys are generated with 4096 bits.
                KeyPair kp = KeyPair.genKeyPair(jsch, KeyPair.RSA, 4096);
                // The passphrase is encoded as UTF-8; an empty passphrase writes the key
                // unencrypted, the same as none.
                if (passphrase != null && !passphrase.isEmpty()) {
                    kp.writePrivateKey(priv, passphrase.getBytes(StandardCharsets.UTF_8));
                } else {
                    kp.writePrivateKey(priv);
                }
                // The public key is written next to the private key and read back, so the response
                // holds the same text as the .pub file; trim drops surrounding whitespace such as
                // a final line break.
                String pub = priv + ".pub";
                kp.writePublicKey(pub, comment);
                kp.dispose();
                out.put("publicKey", readFileString(pub).trim());
            } else {
                // This path returns the public key text directly instead of reading it back from a
                // file as the RSA path does.
                String pub = OpenSshKeyWriter.generateEd25519(priv, comment, passphrase);
                out.put("publicKey", pub);
            }
            call.resolve(out);
        } catch (Throwable e) {
            // The stack trace goes to logcat; JS only gets the class name and message, built the
            // same way as in async.
            Log.e("Calravex", "generateKey failed", e);
            String msg = e.getMessage();
            call.reject(e.getClass().getSimpleName()
                + (msg != null && !msg.isEmpty() ? ": " + msg : ""));
        }
    }

    /**
     * Bestimmt den Zielpfad der privaten Schlüsseldatei unter filesDir/keys. Vom übergebenen Pfad
     * zählt nur der letzte Namensteil; ist er leer, gilt id_calravex. Belegte Namen erhalten einen
     * Zähler (id_calravex-2, id_calravex-3, …).
     */
    private String privateKeyTarget(String directoryOrFile) {
        // Only the last path part counts. For example, "C:\\keys\\work" gives "work", and "/a/b/"
        // gives "", which falls back to id_calravex.
        String d = directoryOrFile == null ? "" : directoryOrFile.replace('\\', '/');
        int slash = d.lastIndexOf('/');
        String name = slash >= 0 ? d.substring(slash + 1) : d;
        // Names "." and ".." are replaced because File(dir, "..") would point at the parent of the
        // keys directory rather than a file inside it.
        if (name.isEmpty() || name.equals(".") || name.equals("..")) name = "id_calravex";

        File dir = new File(getContext().getFilesDir(), "keys");
        if (!dir.exists()) dir.mkdirs();
        File priv = new File(dir, name);
        int i = 2;
        // A name counts as taken if either file exists. For example, if id_calravex.pub exists, the
        // next name is id_calravex-2.
        while (priv.exists() || new File(priv.getPath() + ".pub").exists()) {
            // Each candidate is built from the base name, so the sequence is work, work-2, work-3
            // and not work-2-3.
            priv = new File(dir, name + "-" + i);
            i++;
        }
        return priv.getAbsolutePath();
    }

    /**
     * Reads the whole file into memory as UTF-8; here it only reads the small public key file.
     */
    private static String readFileString(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(new File(path));
             ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) >= 0) bo.write(buf, 0, n);
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    // ─── EVENT HELPERS ───────────────────────────────────────

    void emit(String event, JSObject data) {
        // Package-visible so sessions, monitors and tunnels can send events; notifyListeners hands
        // the data to JS listeners registered for that event name.
        notifyListeners(event, data);
    }

    /**
     * Called from the session thread's finally block. The map entry is removed only if it still
     * refers to expected, but expected's own lease is released either way, so a replaced session
     * still gives back what it acquired.
     */
    void removeSession(String id, SshSession expected) {
        sessions.remove(id, expected);
        ForegroundKeeper.Lease foreground = expected.foreground;
        if (foreground != null) foreground.release();
    }

    /**
     * SocketFactory mit hartem Verbindungs-Timeout. Ohne ihn hängt der Verbindungsaufbau an der
     * Systemstandardzeit.
     */
    static final class CalravexSocketFactory implements SocketFactory {
        /**
         * In this code the value is the session's readyTimeoutMs, 20000 ms by default, and this
         * factory is only used for the first hop.
         */
        private final int connectTimeoutMs;
        CalravexSocketFactory(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
        }
        @Override
        public Socket createSocket(String host, int port) throws IOException {
            // Keep-alive and no-delay are set before connecting so they apply from the start;
            // no-delay sends small writes such as single keystrokes without waiting to batch them.
            Socket s = new Socket();
            s.setKeepAlive(true);
            s.setTcpNoDelay(true);
            s.connect(new InetSocketAddress(host, port), connectTimeoutMs);
            return s;
        }
        @Override
        public InputStream getInputStream(Socket socket) throws IOException {
            // Streams are passed through unchanged; the factory only customizes how the socket is
            // created and connected.
            return socket.getInputStream();
        }
        @Override
        public OutputStream getOutputStream(Socket socket) throws IOException {
            return socket.getOutputStream();
        }
    }

    // ─── SSH SESSION ─────────────────────────────────────────

    static class SshSession {

        /** Vordergrunddienst-Lease für die Dauer der Sitzung. */
        volatile ForegroundKeeper.Lease foreground;

        private final String id;
        private final SshPlugin plugin;
        /**
         * The connect call's data. It holds secrets until scrubOpts removes them, once the
         * endpoints are parsed and again when the thread ends.
         */
        private final JSObject opts;

        /** Jump-Hosts in Verbindungsreihenfolge: Index 0 zuerst, das Ziel hat Index N. */
        private volatile List<Endpoint> chain = Collections.emptyList();

        /**
         * The target session. It is assigned just before its connect, so cleanup from another
         * thread can close it while the handshake is still running.
         */
        private volatile Session session;
        /**
         * Jump-host sessions in chain order, each added before its connect; firstDeadHop relies on
         * position i here matching hop i in chain.
         */
        private final CopyOnWriteArrayList<Session> hopSessions = new CopyOnWriteArrayList<>();
        /**
         * Null until the shell channel is open; resize does nothing while it is null.
         */
        private volatile ChannelShell channel;
        /**
         * Assigned before the channel connects, so writes queued during the handshake are
         * attempted; while it is null, queued writes are dropped.
         */
        private volatile OutputStream out;

        // Merker für bewusstes Trennen bzw. Abbrechen durch den Nutzer.
        private volatile boolean closedByUser = false;
        /**
         * Set by cancel; run reports cancelled instead of an error when this is set.
         */
        private volatile boolean cancelled = false;
        /**
         * Set once the shell channel is connected. classify uses it to tell a failed connect,
         * network-error, from a working session that dropped, connection-closed, and probeAsync
         * skips sessions that never got this far.
         */
        private volatile boolean everReady = false;
        /**
         * Prompter of the endpoint currently connecting, read by failed to find which endpoint to
         * blame; reset to null after the target connects.
         */
        private volatile HopPrompter connecting;
        private Thread thread;

        /** Bekommt die Antworten des Nutzers auf Tastatur-Interaktiv-Fragen. */
        private final LinkedBlockingQueue<Object[]> kbiQueue = new LinkedBlockingQueue<>();
        /** Bekommt eine Schlüssel-Passphrase, wenn der Schlüssel verschlüsselt ist. */
        private final LinkedBlockingQueue<String> passQueue = new LinkedBlockingQueue<>();
        /**
         * Draining stops once a batch reaches 65536 bytes, but a read can add up to 8192 bytes, so
         * one batch can hold up to 65535 + 8192 = 73727 bytes.
         */
        private static final int MAX_TERM_BATCH = 65536;

        /**
         * Tunnel state changes are forwarded through emitTunnel, which adds this session's id; run
         * attaches the tunnels to the target session once the shell is ready.
         */
        final SshTunnels tunnels = new SshTunnels(this::emitTunnel);

        /** Schreibt Daten vom JS-Thread sequentiell in den SSH-Kanal (kein UI-Freeze). */
        private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
            // Resizes share this queue with writes, so a resize never overtakes keystrokes sent
            // before it.
            Thread t = new Thread(r, "ssh-writer");
            t.setDaemon(true);
            return t;
        });

        SshSession(String id, SshPlugin plugin, JSObject opts) {
            this.id = id;
            this.plugin = plugin;
            this.opts = opts;
        }

        // ── EMIT HELPERS ─────────────────────────────────────

        private void status(String state, String message) {
            // Status without a stable code; only message is sent, never detail.
            status(state, null, message);
        }

        /**
         * Statusereignis mit optionalem stabilem [code]; mit Code wird die Meldung zusätzlich
         * als [detail] mitgegeben.
         */
        private void status(String state, String code, String message) {
            // Example: state "error", code "auth-failed", message "Auth fail" gives {sessionId,
            // state: "error", code: "auth-failed", message: "Auth fail", detail: "Auth fail"}.
            JSObject out = new JSObject();
            out.put("sessionId", id);
            out.put("state", state);
            if (code != null) out.put("code", code);
            if (message != null) {
                out.put("message", message);
                if (code != null) out.put("detail", message);
            }
            emitIfCurrent("status", out);
        }

        /** Wie oben; betrifft der Status einen Jump-Host, wird dieser als [hop] mitgegeben. */
        private void status(String state, String code, String message, Endpoint hop) {
            // hop is added only for jump hosts; for the target endpoint its hop flag is false and
            // the key is left out.
            JSObject out = new JSObject();
            out.put("sessionId", id);
            out.put("state", state);
            if (code != null) out.put("code", code);
            if (message != null) {
                out.put("message", message);
                if (code != null) out.put("detail", message);
            }
            if (hop != null && hop.hop) out.put("hop", hop.describe());
            emitIfCurrent("status", out);
        }

        /** Verwaiste Sitzungen (ersetzt, getrennt) erzeugen keine neuen Ereignisse mehr. */
        private void emitIfCurrent(String event, JSObject out) {
            // Emits when the map entry is this session or when there is none, so a session removed
            // by disconnect or cancel can still report its final status, while one replaced by a
            // newer connect under the same id stays silent.
            SshSession current = plugin.sessions.get(id);
            if (current != null && current != this) return;
            plugin.emit(event, out);
        }

        /** Tunnelereignis mit Sitzungsbezug — die Oberfläche ordnet es sonst nicht zu. */
        private void emitTunnel(SshTunnels.State st) {
            // Tunnel events pass through the same current-session check as status events.
            JSObject out = tunnelJson(st);
            out.put("sessionId", id);
            emitIfCurrent("tunnelState", out);
        }

        // ── LIFECYCLE ────────────────────────────────────────

        void start() {
            // The connection runs on its own thread named after the session id, outside the io
            // pool, since it lives as long as the session.
            thread = new Thread(this::run, "ssh-" + id);
            thread.start();
        }

        /** Ordnet die Fehlermeldung einer stabilen Kategorie zu. */
        private String classify(String raw, HopPrompter prompter) {
            // Checks run in order and the first match wins, on the lowercased message. Example: a
            // message containing "Auth fail" gives auth-failed; one containing "HostKey" gives
            // hostkey-changed; "Algorithm negotiation fail" gives the generic error before any
            // other test. The key-file test matches the message connectEndpoint throws for an
            // empty key. Anything else is network-error before the first ready and
            // connection-closed after it.
            String norm = raw == null ? "" : raw.toLowerCase();
            if (norm.contains("algorithm negotiation fail")) return "error";
            if ((prompter != null && prompter.hostKeyChanged)
                    || norm.contains("hostkey") || norm.contains("host key")) return "hostkey-changed";
            if (norm.contains("ssh-schlüssel ist leer")) return "key-file-missing";
            if (norm.contains("auth fail") || norm.contains("auth cancel")
                    || norm.contains("authentication") || norm.contains("permission denied")
                    || norm.contains("publickey") || norm.contains("passphrase")
                    || norm.contains("invalid privatekey") || norm.contains("private key")
                    || norm.contains("usernotfound") || norm.contains("user not found")) return "auth-failed";
            // Vor der ersten erfolgreichen Verbindung ein Netzwerkfehler, danach eine beendete Verbindung.
            if (!everReady) return "network-error";
            return "connection-closed";
        }

        /**
         * Runs the whole session on its own thread: emits connecting, connects each jump host
         * through the one before, then the target, opens an xterm shell, emits ready and forwards
         * shell output until the stream ends. On every exit the finally block wipes secrets,
         * closes all connections and removes the session, and each path emits a final status.
         */
        private void run() {
            Endpoint leaf = null;
            try {
                int attempt = optInt("attempt", 0);
                // attempt > 0 marks a reconnect requested by JS; it is reported with code
                // reconnecting and the attempt number instead of the plain connecting code.
                if (attempt > 0) {
                    JSObject out = new JSObject();
                    out.put("sessionId", id);
                    out.put("state", "connecting");
                    out.put("code", "reconnecting");
                    out.put("attempt", attempt);
                    emitIfCurrent("status", out);
                } else {
                    status("connecting", "connecting", null);
                }

                // Chain and target are parsed before scrubOpts so the secrets move from opts into
                // the Endpoint objects. A malformed jump value throws here and ends as an error
                // status.
                List<Endpoint> hops = parseChain(opts.opt("jump"));
                chain = hops;
                leaf = Endpoint.target(opts, hops.size());
                scrubOpts();

                int timeout = optInt("readyTimeoutMs", 20000);
                // keepAliveSeconds is floored at 0, converted to milliseconds in long arithmetic
                // and capped at Integer.MAX_VALUE: 20 gives 20000, -5 gives 0, 3,000,000 gives
                // 3,000,000,000, capped to 2,147,483,647.
                int keepAlive = (int) Math.min(Integer.MAX_VALUE,
                    Math.max(0, optInt("keepAliveSeconds", 20)) * 1000L);
                Session parent = null;
                // The first hop connects directly, each later one through the previous hop's
                // session; with no hops the target connects directly.
                for (Endpoint hop : hops) {
                    parent = connectEndpoint(hop, parent, timeout, keepAlive);
                }
                connectEndpoint(leaf, parent, timeout, keepAlive);
                connecting = null;

                // cols and rows default to 80 × 24; the pixel size is left at 0.
                channel = (ChannelShell) session.openChannel("shell");
                channel.setPtyType("xterm-256color", optInt("cols", 80), optInt("rows", 24), 0, 0);
                channel.setPty(true);
                // The input stream is taken before channel.connect so output sent right after the
                // channel opens is captured.
                InputStream in = channel.getInputStream();
                this.out = channel.getOutputStream();
                channel.connect(timeout);
                // Tunnel hängen an der Zielsitzung.
                tunnels.attach(session);
                // Tunnels are attached and everReady set before ready is emitted, so JS can use
                // tunnels and probes as soon as it sees ready.
                everReady = true;

                status("ready", null);

                byte[] buf = new byte[8192];
                ByteArrayOutputStream acc = new ByteArrayOutputStream();
                int n;
                // Blocks until at least one byte arrives, then drains only what is already
                // available, up to the batch limit, so a burst of output becomes one event instead
                // of many 8 KiB ones. A read of -1 means the shell stream closed.
                while ((n = in.read(buf)) >= 0) {
                    // A zero-length read carries nothing to emit.
                    if (n == 0) continue;
                    acc.write(buf, 0, n);
                    while (acc.size() < MAX_TERM_BATCH) {
                        int avail = in.available();
                        if (avail <= 0) break;
                        int m = in.read(buf, 0, Math.min(buf.length, avail));
                        if (m <= 0) break;
                        acc.write(buf, 0, m);
                    }
                    JSObject evt = new JSObject();
                    evt.put("sessionId", id);
                    // Output is Base64 encoded because terminal bytes need not be valid UTF-8 and
                    // a multi-byte character can be split across batches.
                    evt.put("data", Base64.encodeToString(acc.toByteArray(), Base64.NO_WRAP));
                    emitIfCurrent("termData", evt);
                    acc.reset();
                }

                // The end reason is chosen in order: user cancel; then an unexpected drop where
                // the target session is no longer connected, blamed on the first disconnected hop
                // if any; then a normal remote shell exit; and last a user disconnect.
                Session current = session;
                if (cancelled) {
                    status("disconnected", "cancelled", null);
                } else if (!closedByUser && current != null && !current.isConnected()) {
                    status("error", "connection-closed", "Verbindung verloren (connection lost)",
                        firstDeadHop(chain.size()));
                } else if (!closedByUser) {
                    status("disconnected", "session-ended", null);
                } else {
                    status("disconnected", "disconnected-by-user", null);
                }

            } catch (Exception e) {
                // An exception while the user cancels or disconnects is expected, since the
                // interrupt and cleanup break the connection, so it is reported as cancelled or
                // disconnected rather than as an error.
                if (cancelled) {
                    status("disconnected", "cancelled", null);
                } else if (!closedByUser) {
                    // Falls back to the exception class name when there is no message, so classify
                    // and the UI always get some text.
                    failed(e, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                } else {
                    status("disconnected", "disconnected-by-user", null);
                }
            } finally {
                // Scrubbing again covers exceptions thrown before the first scrubOpts. cleanup may
                // run a second time when disconnect already started cleanupAsync; each of its
                // steps catches its own errors.
                scrubOpts();
                for (Endpoint hop : chain) hop.clearSecrets();
                if (leaf != null) leaf.clearSecrets();
                cleanup();
                plugin.removeSession(id, this);
            }
        }

        /**
         * Connects one endpoint with its own JSch instance and prompter. The prompter is published
         * in connecting first so a failure can be blamed on this endpoint, and secrets are cleared
         * right after a successful connect; after a failure the finally block in run clears them.
         */
        private Session connectEndpoint(Endpoint ep, Session parent, int timeout, int keepAlive) throws Exception {
            // Checked before each endpoint, so a cancel between hops stops the chain without
            // opening another connection; the exception thrown here ends as the cancelled or
            // disconnected status.
            if (closedByUser || cancelled) throw new InterruptedException("cancelled");
            HopPrompter prompter = new HopPrompter(ep);
            connecting = prompter;

            if ("key".equals(ep.authType) && (ep.privateKey == null || ep.privateKey.trim().isEmpty())) {
                throw new Exception("SSH-Schlüssel ist leer oder konnte nicht gelesen werden. Bitte die Schlüsseldatei in der Verbindung neu auswählen.");
            }

            JSch jsch = new JSch();
            // Any non-empty key is added, even when authType is password, so public-key auth is
            // tried first if the server allows it.
            if (ep.privateKey != null && !ep.privateKey.isEmpty()) {
                byte[] prv = ep.privateKey.getBytes(StandardCharsets.UTF_8);
                byte[] pass = ep.passphrase != null && !ep.passphrase.isEmpty()
                    ? ep.passphrase.getBytes(StandardCharsets.UTF_8) : null;
                // With a null passphrase and an encrypted key, JSch asks through the prompter's
                // promptPassphrase during authentication.
                jsch.addIdentity("calravex", prv, null, pass);
            }
            File kh = new File(plugin.getContext().getFilesDir(), "known_hosts");
            // The same file forgetHostKey edits, so a forgotten key is asked about again on the
            // next connect.
            jsch.setKnownHosts(kh.getAbsolutePath());
            prompter.hostRepo = jsch.getHostKeyRepository();

            Session next = jsch.getSession(ep.user, ep.host, ep.port);
            if ("password".equals(ep.authType) && ep.password != null) next.setPassword(ep.password);
            // With "ask", JSch calls promptYesNo for unknown or changed host keys instead of
            // deciding on its own; the prompter's answer decides.
            next.setConfig("StrictHostKeyChecking", "ask");
            // Public key first, then keyboard-interactive, password last.
            next.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password");
            if (ep.legacyAlgorithms) allowLegacyAlgorithms(next);
            next.setUserInfo(prompter);
            JumpProxy proxy = null;
            // Only the first connection dials a socket, using the connect timeout; later ones run
            // through the parent session via JumpProxy with the same timeout.
            if (parent == null) {
                next.setSocketFactory(new CalravexSocketFactory(timeout));
            } else {
                proxy = new JumpProxy(parent, timeout);
                next.setProxy(proxy);
            }

            // The interval is in milliseconds and 0 disables it; with a count of 3, a server that
            // stops answering is dropped after about three intervals, 3 × 20 s = 60 s by default.
            next.setServerAliveInterval(keepAlive);
            next.setServerAliveCountMax(3);

            // Recorded before connect so cleanup and firstDeadHop can see a session whose
            // handshake is still running.
            if (ep.hop) hopSessions.add(next);
            else session = next;
            next.connect(timeout);
            // After the handshake the proxy's read timeout follows the keepalive interval instead
            // of the connect timeout.
            if (proxy != null) proxy.setReadTimeout(keepAlive);
            ep.clearSecrets();
            // The passphrase typed by the user is dropped once the endpoint is connected.
            prompter.passphrase = null;
            return next;
        }

        /**
         * Chooses the code and the endpoint to blame. A forward refused while connecting endpoint
         * k is blamed on endpoint k-1, the host asked to forward. Example: hops A and B, target
         * index 2; B refusing blames B. For network and closed errors, an earlier hop that has
         * already dropped takes the blame instead.
         */
        private void failed(Exception exc, String detail) {
            HopPrompter prompter = connecting;
            Endpoint hop = prompter != null ? prompter.ep : null;
            List<Endpoint> hops = chain;
            // Grund 1: Weiterleitung vom Jump-Host administrativ untersagt.
            if (exc instanceof JumpProxy.ForwardException
                    && ((JumpProxy.ForwardException) exc).reason == JumpProxy.OPEN_ADMINISTRATIVELY_PROHIBITED
                    && hop != null && hop.index > 0 && hop.index - 1 < hops.size()) {
                status("error", "error", JUMP_FORWARD_REFUSED, hops.get(hop.index - 1));
                return;
            }
            String code = classify(detail, prompter);
            if ("network-error".equals(code) || "connection-closed".equals(code)) {
                Endpoint dead = firstDeadHop(hop != null ? hop.index : hops.size());
                if (dead != null) hop = dead;
            }
            status("error", code, detail, hop);
        }

        /**
         * Returns the first hop before beforeIndex whose session is not connected, or null.
         * Example: hops A and B, failure while connecting the target (index 2): a disconnected A
         * is returned before B is checked.
         */
        private Endpoint firstDeadHop(int beforeIndex) {
            List<Endpoint> hops = chain;
            Session[] current = hopSessions.toArray(new Session[0]);
            for (int i = 0; i < beforeIndex && i < current.length && i < hops.size(); i++) {
                if (!current[i].isConnected()) return hops.get(i);
            }
            return null;
        }

        private static final String BAD_CHAIN = "Ungültige Jump-Host-Angaben.";

        private static final String JUMP_FORWARD_REFUSED = "Der Jump-Host erlaubt keine Weiterleitung.";

        /**
         * Removes secrets and the raw jump list from the shared call data; the Endpoint objects
         * keep their own copies until clearSecrets.
         */
        private void scrubOpts() {
            opts.remove("password");
            opts.remove("privateKey");
            opts.remove("passphrase");
            opts.remove("jump");
        }

        /**
         * Null or JSON null means a direct connection. Anything other than an array of objects
         * rejects the whole chain with BAD_CHAIN; position i becomes the hop's index.
         */
        private static List<Endpoint> parseChain(Object raw) throws Exception {
            if (raw == null || raw == JSONObject.NULL) return Collections.emptyList();
            if (!(raw instanceof JSONArray)) throw new Exception(BAD_CHAIN);
            JSONArray array = (JSONArray) raw;
            List<Endpoint> result = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) throw new Exception(BAD_CHAIN);
                result.add(Endpoint.hop(i, item));
            }
            return Collections.unmodifiableList(result);
        }

        /**
         * Encoding happens on the caller's thread; the writer thread drops the bytes if the shell
         * is not open or has closed, and swallows write errors. After cleanup shuts the executor
         * down, execute throws and that is ignored too.
         */
        void write(String data) {
            byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
            try {
                writer.execute(() -> {
                    try {
                        OutputStream o = out;
                        if (o != null) {
                            o.write(bytes);
                            o.flush();
                        }
                    } catch (Exception ignored) {
                    }
                });
            } catch (Exception ignored) {
            }
        }

        /**
         * Queued behind pending writes; a resize before the shell opens is dropped, not stored.
         */
        void resize(int cols, int rows) {
            try {
                writer.execute(() -> {
                    try {
                        ChannelShell ch = channel;
                        if (ch != null) ch.setPtySize(cols, rows, 0, 0);
                    } catch (Exception ignored) {
                    }
                });
            } catch (Exception ignored) {
            }
        }

        /**
         * closedByUser is set before the interrupt so run reports disconnected-by-user instead of
         * an error. Cleanup runs on its own thread so the caller does not wait for sockets to
         * close.
         */
        void disconnect() {
            closedByUser = true;
            // The interrupt wakes a prompter blocked in passQueue.take() or kbiQueue.take(). Those
            // return false or a null answer list, which ends the connect.
            if (thread != null) thread.interrupt();
            cleanupAsync();
        }

        /**
         * Like disconnect, but flagged so run reports code cancelled; used to stop a connect that
         * is still in progress.
         */
        void cancel() {
            cancelled = true;
            if (thread != null) thread.interrupt();
            cleanupAsync();
        }

        /**
         * A new thread per call; nothing waits for it to finish.
         */
        private void cleanupAsync() {
            new Thread(this::cleanup, "ssh-close-" + id).start();
        }

        /**
         * Prüft eine laufende Verbindung per SSH-Keepalive über alle Jump-Hosts bis zum Ziel;
         * schlägt das Senden fehl, wird die betroffene Sitzung getrennt. Blockiert nicht den Aufrufer.
         */
        void probeAsync() {
            // Skips sessions that never became ready or are being closed. Hops are probed first in
            // chain order and probing stops at the first failure, since later sessions run through
            // that hop.
            Session s = session;
            if (s == null || !everReady || closedByUser) return;
            Session[] hops = hopSessions.toArray(new Session[0]);
            new Thread(() -> {
                for (Session hop : hops) {
                    if (!keepAlive(hop)) return;
                }
                keepAlive(s);
            }, "ssh-probe-" + id).start();
        }

        /**
         * A failed send disconnects that session, which ends the sessions running through it and
         * lets run report the loss.
         */
        private static boolean keepAlive(Session s) {
            try {
                s.sendKeepAliveMsg();
                return true;
            } catch (Exception e) {
                try { s.disconnect(); } catch (Exception ignored) {}
                return false;
            }
        }

        /**
         * Schließt zuerst die Tunnel, dann Kanal und Zielsitzung, zuletzt die Jump-Hosts in
         * umgekehrter Reihenfolge.
         */
        private void cleanup() {
            // Each step has its own catch so one failing close does not skip the rest; shutting
            // the writer down last discards any still-queued writes.
            try { tunnels.closeAll(); } catch (Exception ignored) {}
            try { if (channel != null) channel.disconnect(); } catch (Exception ignored) {}
            try { if (session != null) session.disconnect(); } catch (Exception ignored) {}
            Session[] hops = hopSessions.toArray(new Session[0]);
            for (int i = hops.length - 1; i >= 0; i--) {
                try { hops[i].disconnect(); } catch (Exception ignored) {}
            }
            try { writer.shutdownNow(); } catch (Exception ignored) {}
        }

        void provideInteractive(Object[] answers) {
            try {
                // The queue is unbounded, so offer always accepts the answers even when no prompt
                // waits.
                kbiQueue.offer(answers);
            } catch (Exception ignored) {
            }
        }

        void providePassphrase(String passphrase) {
            try {
                passQueue.offer(passphrase);
            } catch (Exception ignored) {
            }
        }

        /** Ergänzt ältere Algorithmen hinter den modernen (bestehende Einträge bleiben bevorzugt). */
        private void allowLegacyAlgorithms(Session session) {
            // Only used for endpoints whose legacyAlgorithms flag is set.
            appendConfig(
                session,
                "kex",
                "diffie-hellman-group14-sha1,diffie-hellman-group-exchange-sha1,diffie-hellman-group1-sha1"
            );
            appendConfig(session, "cipher.s2c", "aes128-cbc,aes192-cbc,aes256-cbc,3des-cbc");
            appendConfig(session, "cipher.c2s", "aes128-cbc,aes192-cbc,aes256-cbc,3des-cbc");
            appendConfig(session, "mac.s2c", "hmac-sha1,hmac-sha1-96,hmac-md5");
            appendConfig(session, "mac.c2s", "hmac-sha1,hmac-sha1-96,hmac-md5");
            appendConfig(session, "server_host_key", "ssh-rsa,ssh-dss");
            appendConfig(session, "PubkeyAcceptedAlgorithms", "ssh-rsa");
        }

        /**
         * Example: current "aes128-ctr,aes128-cbc" with legacy "aes128-cbc,3des-cbc" gives
         * "aes128-ctr,aes128-cbc,3des-cbc". Wrapping both sides in commas matches whole names, so
         * "hmac-sha1-96" alone does not count as "hmac-sha1" being present.
         */
        private static void appendConfig(Session session, String key, String legacyCommaList) {
            String current = session.getConfig(key);
            StringBuilder out = new StringBuilder(current == null ? "" : current);
            for (String algorithm : legacyCommaList.split(",")) {
                if (!("," + out + ",").contains("," + algorithm + ",")) {
                    if (out.length() > 0) out.append(',');
                    out.append(algorithm);
                }
            }
            session.setConfig(key, out.toString());
        }

        private int optInt(String key, int fallback) {
            // A missing key falls back to the default; a value getInteger does not return as an
            // integer does too.
            Integer v = opts.getInteger(key);
            return v != null ? v : fallback;
        }

        /**
         * Every SFTP operation opens and closes its own channel on the target session, so parallel
         * operations share no channel state; opening waits up to 15000 ms.
         */
        private ChannelSftp openSftp() throws Exception {
            Session s = session;
            if (s == null || !s.isConnected()) throw new Exception("Sitzung getrennt.");
            ChannelSftp ch = (ChannelSftp) s.openChannel("sftp");
            ch.connect(15000);
            return ch;
        }

        /**
         * realpath turns a relative or empty path into the absolute directory returned as cwd, so
         * JS can navigate from it. The dot entries are skipped, type tests dir before link, and
         * mtime is converted from seconds to milliseconds, e.g. 1,700,000,000 becomes
         * 1,700,000,000,000.
         */
        JSObject sftpList(String path) throws Exception {
            ChannelSftp ch = openSftp();
            try {
                String target = (path == null || path.isEmpty()) ? "." : path;
                String cwd = ch.realpath(target);
                @SuppressWarnings("unchecked")
                Vector<ChannelSftp.LsEntry> list = ch.ls(cwd);
                JSArray entries = new JSArray();
                for (ChannelSftp.LsEntry e : list) {
                    String name = e.getFilename();
                    if (name.equals(".") || name.equals("..")) continue;
                    SftpATTRS a = e.getAttrs();
                    JSObject item = new JSObject();
                    item.put("name", name);
                    item.put("type", a.isDir() ? "dir" : a.isLink() ? "link" : "file");
                    item.put("size", a.getSize());
                    item.put("mtime", a.getMTime() * 1000L);
                    item.put("mode", a.getPermissions());
                    entries.put(item);
                }
                JSObject out = new JSObject();
                out.put("entries", entries);
                out.put("cwd", cwd);
                return out;
            } finally {
                ch.disconnect();
            }
        }

        /**
         * Size is checked with stat before downloading and the buffer is presized to it; the
         * returned size is the number of bytes actually read, and mtime is converted to
         * milliseconds.
         */
        JSObject sftpReadFile(String path, long maxBytes) throws Exception {
            ChannelSftp ch = openSftp();
            try {
                SftpATTRS a = ch.stat(path);
                if (a.getSize() > maxBytes) {
                    throw new Exception("Die Datei ist zu groß für den Editor.");
                }
                ByteArrayOutputStream bo = new ByteArrayOutputStream((int) Math.max(0, a.getSize()));
                ch.get(path, bo);
                JSObject out = new JSObject();
                out.put("data", Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP));
                out.put("size", bo.size());
                out.put("mtime", a.getMTime() * 1000L);
                return out;
            } finally {
                ch.disconnect();
            }
        }

        /**
         * OVERWRITE replaces an existing file in place, without the partial-file step uploads use.
         */
        void sftpWriteFile(String path, byte[] data) throws Exception {
            ChannelSftp ch = openSftp();
            try {
                ch.put(new ByteArrayInputStream(data), path, ChannelSftp.OVERWRITE);
            } finally {
                ch.disconnect();
            }
        }

        /**
         * Führt EINEN Befehl über einen frischen Exec-Channel aus (eigener, kurzlebiger Channel —
         * der interaktive Shell-Channel wird NICHT angefasst und kein PTY belegt).
         * stdout und stderr werden getrennt gesammelt (UTF-8, je Strom auf 256 KiB begrenzt).
         *
         * <p>Lässt sich der Channel nicht öffnen oder verbinden, wird das in „Befehle nicht
         * erlaubt" übersetzt, nie ein Rohfehler wiedergegeben. Nach spätestens 30 Minuten wird
         * das Warten beendet und das bis dahin Gesammelte zurückgegeben.
         */
        JSObject exec(String command) throws Exception {
            // Polls both streams with available so neither blocks the other, and sleeps 50 ms only
            // after a pass that read nothing. The loop ends when the channel is closed and both
            // streams are empty, or at the deadline. Output beyond the cap is still read but
            // discarded, so the command can keep writing.
            Session s = session;
            if (s == null || !s.isConnected()) throw new Exception("Sitzung getrennt.");

            ChannelExec ch;
            try {
                ch = (ChannelExec) s.openChannel("exec");
                ch.setCommand(command);
                ch.setInputStream(null);
            } catch (Exception e) {
                throw new Exception("Der Server erlaubt keine Befehle (nur Dateizugriff). Packen und Entpacken sind hier nicht möglich.");
            }

            ByteArrayOutputStream stdout = new ByteArrayOutputStream();
            ByteArrayOutputStream stderr = new ByteArrayOutputStream();
            InputStream in = ch.getInputStream();
            InputStream err = ch.getErrStream();
            try {
                ch.connect(15000);
            } catch (Exception e) {
                throw new Exception("Der Server erlaubt keine Befehle (nur Dateizugriff). Packen und Entpacken sind hier nicht möglich.");
            }

            final int CAP = 262144;          // 256 KiB je Strom — reicht für Info-Ausgaben, kein OOM
            final long deadline = System.currentTimeMillis() + 1800000; // 30 min hartes Deckelmaß
            byte[] buf = new byte[8192];
            try {
                while (true) {
                    boolean drained = false;
                    while (in.available() > 0) {
                        int n = in.read(buf);
                        if (n < 0) break;
                        // Example: with 260,000 bytes stored and n = 8192, only min(8192, 2144) =
                        // 2144 bytes are kept, reaching exactly 262,144; later reads are dropped.
                        if (stdout.size() < CAP) stdout.write(buf, 0, Math.min(n, CAP - stdout.size()));
                        drained = true;
                    }
                    while (err.available() > 0) {
                        int n = err.read(buf);
                        if (n < 0) break;
                        if (stderr.size() < CAP) stderr.write(buf, 0, Math.min(n, CAP - stderr.size()));
                        drained = true;
                    }
                    if ((ch.isClosed() && in.available() <= 0 && err.available() <= 0)
                            || System.currentTimeMillis() > deadline) break;
                    if (!drained) Thread.sleep(50);
                }

                JSObject out = new JSObject();
                // getExitStatus stays -1 until the server sends an exit status, so a deadline
                // break or a missing status gives code null.
                int code = ch.getExitStatus();
                if (code >= 0) out.put("code", code);
                else out.put("code", JSObject.NULL);      // ohne Exit-Status ⇒ null
                out.put("stdout", new String(stdout.toByteArray(), StandardCharsets.UTF_8));
                out.put("stderr", new String(stderr.toByteArray(), StandardCharsets.UTF_8));
                return out;
            } finally {
                ch.disconnect();
            }
        }

        /**
         * Single mkdir; parent directories are not created here.
         */
        void sftpMkdir(String path) throws Exception {
            ChannelSftp ch = openSftp();
            try {
                ch.mkdir(path);
            } finally {
                ch.disconnect();
            }
        }

        /**
         * Passes both paths to the server as given.
         */
        void sftpRename(String from, String to) throws Exception {
            ChannelSftp ch = openSftp();
            try {
                ch.rename(from, to);
            } finally {
                ch.disconnect();
            }
        }

        /**
         * The caller's isDir flag decides between rmdir and rm; nothing is checked beforehand.
         */
        void sftpDelete(String path, boolean isDir) throws Exception {
            ChannelSftp ch = openSftp();
            try {
                if (isDir) ch.rmdir(path);
                else ch.rm(path);
            } finally {
                ch.disconnect();
            }
        }

        // ── ÜBERTRAGUNG ──────────────────────────────────────

        /** Erst in eine Teildatei schreiben, dann auf den Zielnamen umbenennen. */
        static final String PART_SUFFIX = ".calravex-part";

        /** Laufende Übertragungen: transferId → abgebrochen? */
        private final ConcurrentHashMap<String, AtomicBoolean> transfers =
            new ConcurrentHashMap<>();

        /**
         * Example: local /sdcard/Download/a.txt with remoteDir /home/u gives /home/u/a.txt; a
         * trailing slash on remoteDir does not double the separator.
         */
        String remoteTarget(String localPath, String remoteDir) {
            String base = baseName(localPath);
            return remoteDir.endsWith("/") ? remoteDir + base : remoteDir + "/" + base;
        }

        /**
         * Same joining rule on the local side: remote /var/log/x.log with localDir /data/dl gives
         * /data/dl/x.log.
         */
        String localTarget(String remotePath, String localDir) {
            String base = baseName(remotePath);
            return localDir.endsWith("/") ? localDir + base : localDir + "/" + base;
        }

        /**
         * Any SftpException from stat counts as not existing; other exceptions, such as a closed
         * session, propagate to the caller.
         */
        boolean sftpExists(String path) throws Exception {
            ChannelSftp ch = openSftp();
            try {
                ch.stat(path);
                return true;
            } catch (SftpException e) {
                return false;
            } finally {
                ch.disconnect();
            }
        }

        /**
         * An unknown or finished transfer id is ignored, because runTransferWithRetry removes the
         * entry when it ends.
         */
        void cancelTransfer(String transferId) {
            AtomicBoolean flag = transfers.get(transferId);
            if (flag != null) flag.set(true);
        }

        /** Startet einen Upload im Hintergrund und meldet das sftpDone-Ereignis. */
        String startUpload(String localPath, String remoteDir) {
            // The abort flag is registered before the thread starts, so a cancel arriving right
            // after the id is returned is not lost. Data goes to target + PART_SUFFIX and the
            // target name is touched only after a complete, uncancelled put.
            String tid = UUID.randomUUID().toString();
            AtomicBoolean abort = new AtomicBoolean();
            transfers.put(tid, abort);
            new Thread(() -> {
                String target = remoteTarget(localPath, remoteDir);
                String partial = target + PART_SUFFIX;
                runTransferWithRetry(tid, abort, () -> {
                    ChannelSftp ch = openSftp();
                    try {
                        try {
                            // When the monitor's count returns false JSch stops the transfer; the
                            // abort check below then removes the partial file.
                            ch.put(localPath, partial, new Monitor(tid, abort));
                        } catch (Exception e) {
                            try { ch.rm(partial); } catch (Exception ignored) {}
                            throw e;
                        }
                        if (abort.get()) {
                            try { ch.rm(partial); } catch (Exception ignored) {}
                            return;
                        }
                        // Teildatei auf den Zielnamen umbenennen; scheitert das, Ziel zuerst entfernen.
                        try {
                            ch.rename(partial, target);
                        } catch (Exception e) {
                            try { ch.rm(target); } catch (Exception ignored) {}
                            ch.rename(partial, target);
                        }
                    } finally {
                        ch.disconnect();
                    }
                });
            }, "sftp-up-" + tid).start();
            return tid;
        }

        /** Startet einen Download im Hintergrund und meldet das sftpDone-Ereignis. */
        String startDownload(String remotePath, String localDir) {
            // Same scheme on the local side: the partial file sits next to the target in localDir
            // and File.renameTo moves it into place.
            String tid = UUID.randomUUID().toString();
            AtomicBoolean abort = new AtomicBoolean();
            transfers.put(tid, abort);
            new Thread(() -> {
                String target = localTarget(remotePath, localDir);
                String partial = target + PART_SUFFIX;
                runTransferWithRetry(tid, abort, () -> {
                    ChannelSftp ch = openSftp();
                    try {
                        try {
                            ch.get(remotePath, partial, new Monitor(tid, abort));
                        } catch (Exception e) {
                            // A failed get deletes the local partial file before the error reaches
                            // the retry logic.
                            new File(partial).delete();
                            throw e;
                        }
                    } finally {
                        ch.disconnect();
                    }
                    File part = new File(partial);
                    if (abort.get()) {
                        part.delete();
                        return;
                    }
                    // renameTo reports failure by returning false, so it is turned into an
                    // exception with the target path.
                    if (!part.renameTo(new File(target))) {
                        part.delete();
                        throw new Exception("Datei konnte nicht gespeichert werden: " + target);
                    }
                });
            }, "sftp-down-" + tid).start();
            return tid;
        }

        /**
         * Führt die Übertragung aus; scheitert sie bei weiter bestehender Sitzung, wird sie nach
         * kurzer Pause genau einmal wiederholt. Der Teilstand wird verworfen.
         */
        private void runTransferWithRetry(String tid, AtomicBoolean abort, Transfer t) {
            // Every path ends in one done event and removes the transfer entry. Example: a put
            // that fails while the session is still connected is retried after 500 ms; if the
            // session has dropped, the first error is reported at once; a set abort flag always
            // reports cancelled.
            try {
                t.run();
                if (abort.get()) done(tid, false, "Abgebrochen.", true);
                else done(tid, true, null, false);
            } catch (Exception first) {
                if (abort.get()) {
                    done(tid, false, "Abgebrochen.", true);
                } else if (closedByUser || session == null || !session.isConnected()) {
                    // Verbindung weg: Fehler sofort melden.
                    done(tid, false, first.getMessage(), false);
                } else {
                    // Einmal kurz warten und erneut übertragen.
                    try {
                        Thread.sleep(500);
                        t.run();
                        if (abort.get()) done(tid, false, "Abgebrochen.", true);
                        else done(tid, true, null, false);
                    } catch (Exception retry) {
                        if (abort.get()) done(tid, false, "Abgebrochen.", true);
                        else done(tid, false, retry.getMessage(), false);
                    }
                }
            } finally {
                transfers.remove(tid);
            }
        }

        /**
         * Lets upload and download share the retry and reporting logic.
         */
        interface Transfer { void run() throws Exception; }

        /**
         * Examples: "C:\\data\\x.bin" gives "x.bin"; "/tmp/" gives "" and so a random name
         * starting with "datei-", which keeps targets from being the directory itself.
         */
        private String baseName(String path) {
            String p = path.replace('\\', '/');
            int i = p.lastIndexOf('/');
            String base = i >= 0 ? p.substring(i + 1) : p;
            return base.isEmpty() || base.equals(".") || base.equals("..")
                ? "datei-" + UUID.randomUUID() : base;
        }

        /**
         * Sent through plugin.emit rather than emitIfCurrent, so transfer results arrive even
         * after the session was replaced.
         */
        private void done(String tid, boolean ok, String error, boolean cancelled) {
            JSObject evt = new JSObject();
            evt.put("transferId", tid);
            evt.put("ok", ok);
            if (error != null) evt.put("error", error);
            if (cancelled) evt.put("cancelled", true);
            plugin.emit("sftpDone", evt);
        }

        /** JSch-Monitor: meldet höchstens alle 100 ms den Fortschritt und bricht bei Bedarf ab. */
        class Monitor implements SftpProgressMonitor {
            private final String tid;
            private final AtomicBoolean abort;
            /**
             * Byte total announced by JSch in init.
             */
            private long total = 0;
            private long transferred = 0;
            /**
             * Starts at 0, so the first count always emits progress.
             */
            private long lastEmit = 0;

            Monitor(String tid, AtomicBoolean abort) {
                this.tid = tid;
                this.abort = abort;
            }

            @Override
            public void init(int op, String src, String dest, long max) {
                // Called at the start of each transfer; transferred restarts at 0 so the retry
                // counts from zero again.
                total = max;
                transferred = 0;
            }

            @Override
            public boolean count(long c) {
                // Example: counts at 0, 30 and 120 ms emit at 0 and 120 ms only, since 30 ms is
                // under the 100 ms gap.
                transferred += c;
                long now = System.currentTimeMillis();
                if (now - lastEmit >= 100) {
                    lastEmit = now;
                    emitProgress();
                }
                // Returning false tells JSch to stop the transfer.
                return !abort.get();
            }

            @Override
            public void end() {
                // A final event so JS sees the last count even when it fell inside the throttle
                // window.
                emitProgress();
            }

            private void emitProgress() {
                JSObject evt = new JSObject();
                evt.put("transferId", tid);
                evt.put("transferred", transferred);
                evt.put("total", total);
                plugin.emit("sftpProgress", evt);
            }
        }

        /** Eine Jump-Host-Station oder das Ziel. */
        static final class Endpoint {
            /**
             * hop separates jump hosts from the target; index is the chain position, with the
             * target at the number of hops.
             */
            final boolean hop;
            final int index;
            final String name;
            final String host;
            final int port;
            final String user;
            final String authType;
            final boolean legacyAlgorithms;
            /**
             * Secrets are mutable so clearSecrets can drop them once the endpoint is connected or
             * the session ends.
             */
            volatile String password;
            volatile String privateKey;
            volatile String passphrase;

            private Endpoint(boolean hop, int index, String name, String host, int port, String user,
                             String authType, boolean legacyAlgorithms, String password,
                             String privateKey, String passphrase) {
                this.hop = hop;
                this.index = index;
                this.name = name;
                this.host = host;
                this.port = port;
                this.user = user;
                this.authType = authType;
                this.legacyAlgorithms = legacyAlgorithms;
                this.password = password;
                this.privateKey = privateKey;
                this.passphrase = passphrase;
            }

            /**
             * Reads the connect options with defaults: port 22, auth type password, empty host and
             * user, and legacy algorithms off.
             */
            static Endpoint target(JSObject raw, int index) {
                Integer port = raw.getInteger("port");
                return new Endpoint(false, index, null, raw.getString("host", ""),
                    port != null ? port : 22, raw.getString("username", ""),
                    raw.getString("authType", "password"), raw.optBoolean("legacyAlgorithms", false),
                    raw.getString("password", null), raw.getString("privateKey", null),
                    raw.getString("passphrase", null));
            }

            /**
             * A missing host rejects the chain; a missing name falls back to the host, a port of 0
             * or below to 22, a missing auth type to password.
             */
            static Endpoint hop(int index, JSONObject raw) throws Exception {
                String host = str(raw, "host");
                if (host == null || host.isEmpty()) throw new Exception(BAD_CHAIN);
                String name = str(raw, "name");
                String user = str(raw, "username");
                String authType = str(raw, "authType");
                int port = raw.optInt("port", 22);
                return new Endpoint(true, index, (name == null || name.isEmpty()) ? host : name,
                    host, port > 0 ? port : 22, user == null ? "" : user,
                    authType == null ? "password" : authType, raw.optBoolean("legacyAlgorithms", false),
                    str(raw, "password"), str(raw, "privateKey"), str(raw, "passphrase"));
            }

            /**
             * Non-string JSON values give null instead of being converted.
             */
            private static String str(JSONObject o, String key) {
                Object v = o.opt(key);
                return v instanceof String ? (String) v : null;
            }

            /**
             * Builds the known_hosts key: port 22 uses the bare host, any other port gives e.g.
             * "[example.org]:2222".
             */
            String hostKeyName() {
                return port == 22 ? host : "[" + host + "]:" + port;
            }

            /**
             * Event payload naming a hop; name falls back to the host.
             */
            JSObject describe() {
                JSObject out = new JSObject();
                out.put("name", name != null ? name : host);
                out.put("host", host);
                out.put("port", port);
                return out;
            }

            void clearSecrets() {
                password = null;
                privateKey = null;
                passphrase = null;
            }

        }

        /**
         * Answers JSch's prompts for one endpoint: accepts new host keys, rejects changed ones,
         * and turns passphrase and keyboard-interactive questions into events that block the
         * session thread until JS answers or the thread is interrupted. Events for jump hosts
         * carry the hop name.
         */
        final class HopPrompter implements UserInfo, UIKeyboardInteractive {
            final Endpoint ep;
            volatile HostKeyRepository hostRepo;
            volatile String passphrase;
            volatile boolean hostKeyChanged = false;

            HopPrompter(Endpoint ep) {
                this.ep = ep;
            }

            private void tagHop(JSObject out) {
                if (ep.hop) out.put("hop", ep.name);
            }

            /**
             * Passwords come from setPassword on the session; this prompter supplies none itself.
             */
            @Override
            public String getPassword() {
                return null;
            }

            @Override
            public boolean promptPassword(String message) {
                return true;
            }

            /**
             * Holds what promptPassphrase received; connectEndpoint clears it after the connect
             * succeeds.
             */
            @Override
            public String getPassphrase() {
                return passphrase;
            }

            /**
             * Emits needPassphrase and blocks the session thread until answerPassphrase queues a
             * value. keyPath is empty since the key was loaded from text rather than a file.
             */
            @Override
            public boolean promptPassphrase(String message) {
                JSObject out = new JSObject();
                out.put("sessionId", id);
                out.put("keyPath", "");
                tagHop(out);
                emitIfCurrent("needPassphrase", out);
                try {
                    passphrase = passQueue.take();
                    return passphrase != null;
                } catch (InterruptedException e) {
                    return false;
                }
            }

            /**
             * Returning false rejects the host key, and hostKeyChanged lets classify report
             * hostkey-changed. A new host is accepted unless the repository already holds a key
             * under this endpoint's name, such as one of another type, which counts as changed; a
             * failing lookup counts as changed too.
             */
            @Override
            public boolean promptYesNo(String message) {
                boolean changed = message != null
                    && (message.contains("changed") || message.contains("IDENTIFICATION HAS CHANGED")
                    || message.contains("WARNING") || message.contains("POSSIBLE")
                    || message.contains("REMOTE HOST"));
                boolean firstUse = message != null && message.contains("authenticity of host");
                HostKeyRepository repo = hostRepo;
                if (!changed && firstUse && repo != null) {
                    try {
                        HostKey[] known = repo.getHostKey(ep.hostKeyName(), null);
                        if (known != null && known.length > 0) {
                            changed = true;
                        }
                    } catch (Exception ignored) {
                        changed = true;
                    }
                }

                if (changed) {
                    hostKeyChanged = true;
                    return false;
                }
                return true;
            }

            /**
             * JSch messages are dropped; nothing is shown or emitted.
             */
            @Override
            public void showMessage(String message) {
            }

            /**
             * Sends all prompts in one kbi event with a fresh requestId, then waits for the next
             * answer list from answerKeyboardInteractive. Prompts beyond the echo array are marked
             * echo=false.
             */
            @Override
            public String[] promptKeyboardInteractive(
                String destination, String name, String instruction, String[] prompt, boolean[] echo
            ) {
                JSObject out = new JSObject();
                out.put("sessionId", id);
                out.put("requestId", UUID.randomUUID().toString());
                out.put("name", name == null ? "" : name);
                out.put("instructions", instruction == null ? "" : instruction);
                JSArray prompts = new JSArray();
                for (int i = 0; i < prompt.length; i++) {
                    JSObject p = new JSObject();
                    p.put("prompt", prompt[i]);
                    p.put("echo", i < echo.length && echo[i]);
                    prompts.put(p);
                }
                out.put("prompts", prompts);
                tagHop(out);
                emitIfCurrent("kbi", out);
                try {
                    Object[] answers = kbiQueue.take();
                    String[] result = new String[answers.length];
                    // Each answer is turned into text with String.valueOf, so numbers and other
                    // JSON values are passed as their string form.
                    for (int i = 0; i < answers.length; i++) result[i] = String.valueOf(answers[i]);
                    return result;
                } catch (InterruptedException e) {
                    // An interrupt cancels the prompt: JSch ends the login on a null answer.
                    return null;
                }
            }
        }
    }
}
