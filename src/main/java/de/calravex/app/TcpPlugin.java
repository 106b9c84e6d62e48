/*
 * Bridges a Capacitor JavaScript layer to raw TCP sockets, with one TcpSession per sessionId kept
 * in a concurrent map. connect validates the target, clamps the timeout and registers a new
 * session, closing any session it replaces. It then takes a foreground lease and starts the
 * session's reader thread. That thread connects, resolves the connect call once, and turns
 * incoming bytes into base64 tcpData events. When the connection ends it emits one final tcpStatus
 * event, closes the socket, removes itself and releases the lease. write hands decoded bytes to a
 * per-session writer thread under byte and count limits, while disconnect and destroy close
 * sessions on the shared io pool.
 */
package de.calravex.app;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

@CapacitorPlugin(name = "Tcp")
public class TcpPlugin extends Plugin {
    /**
     * The requested connect timeout is clamped into the range from 1000 to 120000 ms, so 500
     * becomes 1000 and 300000 becomes 120000; a missing value uses 20000.
     */
    static final int DEFAULT_CONNECT_TIMEOUT_MS = 20_000;
    static final int MIN_CONNECT_TIMEOUT_MS = 1_000;
    static final int MAX_CONNECT_TIMEOUT_MS = 120_000;

    /**
     * The batching loop checks this limit only before each extra read, so one tcpData event can
     * exceed it by up to 8191 bytes.
     */
    static final int MAX_DATA_BATCH = 64 * 1024;
    /**
     * Per-session backpressure limits on queued but unwritten data; exceeding either one marks the
     * session as overflowed and closes it.
     */
    static final int MAX_PENDING_WRITES = 32 * 1024;
    static final long MAX_PENDING_WRITE_BYTES = 32L * 1024 * 1024;
    static final String REASON_WRITE_OVERFLOW = "write-overflow";

    /**
     * Holds at most one session per id; removals elsewhere use remove(id, session), so a finishing
     * old session never evicts its replacement.
     */
    private final ConcurrentHashMap<String, TcpSession> sessions = new ConcurrentHashMap<>();
    /**
     * Shared daemon pool that runs session closes away from the calling thread.
     */
    private final ExecutorService io = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "tcp-io");
        t.setDaemon(true);
        return t;
    });

    @PluginMethod
    public void connect(PluginCall call) {
        // A missing sessionId falls back to the empty string and is rejected by the check below.
        String id = call.getString("sessionId", "");
        String host = call.getString("host", "");
        Integer port = call.getInt("port");
        if (id == null || id.isEmpty()) { call.reject("sessionId missing"); return; }
        if (host == null || host.trim().isEmpty() || port == null || port < 1 || port > 65535) {
            call.reject("invalid target"); return;
        }
        Integer timeout = call.getInt("connectTimeoutMs", DEFAULT_CONNECT_TIMEOUT_MS);
        // Clamps the timeout between the minimum and maximum constants.
        int connectTimeoutMs = Math.max(MIN_CONNECT_TIMEOUT_MS,
                Math.min(MAX_CONNECT_TIMEOUT_MS, timeout != null ? timeout : DEFAULT_CONNECT_TIMEOUT_MS));
        // The epoch is copied into every event of this session, so listeners can tell connection
        // attempts for the same id apart.
        Integer epochValue = call.getInt("epoch", 0);
        TcpSession session =
                new TcpSession(id, epochValue == null ? 0 : epochValue, host.trim(), port, connectTimeoutMs, this);
        // put replaces any earlier session under the same id; once it is no longer current,
        // emitIfCurrent suppresses all of its later events.
        TcpSession previous = sessions.put(id, session);
        if (previous != null) {
            closeAsync(previous);
        }
        // Die Benachrichtigungsberechtigung wird nur beim ersten Verbindungsversuch
        // angefordert, nicht bei Auto-Reconnects. Ein fehlendes `attempt` oder 0 gilt
        // als Erstverbindung; nur attempt > 0 lässt den Dialog aus.
        Integer attemptValue = call.getInt("attempt", 0);
        if ((attemptValue == null || attemptValue == 0) && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).requestNotificationPermissionOnce();
        }
        // The lease is stored before start so that removeSession, run at the end of the reader
        // thread, can release it.
        session.foreground = ForegroundKeeper.acquire(getContext(), "tcp");
        session.start(call);
    }

    @PluginMethod
    public void write(PluginCall call) {
        // For an unknown sessionId the data is dropped and the call still resolves; write failures
        // surface only through tcpStatus events.
        TcpSession session = sessions.get(call.getString("sessionId", ""));
        if (session != null) {
            byte[] data;
            try {
                // Malformed base64 makes decode throw IllegalArgumentException, which rejects the
                // call instead of queueing anything.
                data = Base64.decode(call.getString("data", ""), Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                call.reject("invalid base64");
                return;
            }
            session.write(data);
        }
        call.resolve();
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // Removing the id first means current() returns null, so this session's final
        // disconnected-by-user status still reaches listeners unless a new session has claimed the
        // id.
        TcpSession session = sessions.remove(call.getString("sessionId", ""));
        if (session == null) {
            call.resolve();
            return;
        }
        try {
            // The call resolves only after close has run; if the pool rejects the task, both steps
            // run inline.
            io.execute(() -> {
                session.close();
                call.resolve();
            });
        } catch (RejectedExecutionException e) {
            session.close();
            call.resolve();
        }
    }

    @Override
    protected void handleOnDestroy() {
        // The map's iterator tolerates concurrent removal, and the conditional remove skips an
        // entry that has already been replaced.
        for (TcpSession session : sessions.values()) {
            sessions.remove(session.id, session);
            closeAsync(session);
        }
        super.handleOnDestroy();
    }

    private void closeAsync(TcpSession session) {
        try {
            io.execute(session::close);
        } catch (RejectedExecutionException e) {
            session.close();
        }
    }

    void emit(String eventName, JSObject data) {
        notifyListeners(eventName, data);
    }

    /**
     * Called from the finally block of run, so it runs once for each session that was started.
     */
    void removeSession(String id, TcpSession session) {
        sessions.remove(id, session);
        ForegroundKeeper.Lease lease = session.foreground;
        if (lease != null) lease.release();
    }

    TcpSession current(String id) {
        return sessions.get(id);
    }

    /**
     * Holds one connection and its three actors: the reader thread in run, the single writer
     * thread, and plugin callers of write and close.
     */
    static final class TcpSession {
        final String id;
        private final int epoch;
        private final String host;
        private final int port;
        private final int connectTimeoutMs;
        private final TcpPlugin plugin;
        volatile ForegroundKeeper.Lease foreground;
        private final Socket socket = new Socket();
        /**
         * Stays null until the connection succeeds, so writer tasks that run before that skip
         * their data but still release the counters.
         */
        private volatile OutputStream out;
        // Erster Schreibfehler des Writer-Threads, wird in finalStatus als Detail gemeldet.
        private volatile String writeError;
        // Wird von close() und vom Writer-Thread gelesen, deshalb volatile.
        private volatile boolean closedByUser = false;
        // Schreibqueue-Überlauf: Einmal gesetzt, meldet finalStatus einen expliziten
        // Abbruch (Code error, Reason write-overflow) statt 'connection-closed'.
        private volatile boolean overflow = false;
        // Noch nicht geschriebene Bytes bzw. Schreibaufträge für das Backpressure-Limit.
        private final AtomicLong pendingBytes = new AtomicLong();
        private final AtomicInteger pendingWrites = new AtomicInteger();
        // Eigener Writer-Thread: write() reicht die Daten nur weiter und kehrt sofort
        // zurück; das blockierende Schreiben auf den Socket läuft im Hintergrund.
        private final ExecutorService writer =
                Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "tcp-writer");
                    t.setDaemon(true);
                    return t;
                });
        private volatile PluginCall connectCall;
        // Nur die erste Antwort des Verbindungszyklus darf den connect()-Call abschließen.
        private final AtomicBoolean connectAnswered = new AtomicBoolean(false);

        TcpSession(String id, int epoch, String host, int port, int connectTimeoutMs, TcpPlugin plugin) {
            this.id = id;
            this.epoch = epoch;
            this.host = host;
            this.port = port;
            this.connectTimeoutMs = connectTimeoutMs;
            this.plugin = plugin;
        }

        void start(PluginCall call) {
            connectCall = call;
            // One dedicated daemon reader thread per session, named after the session id.
            Thread thread = new Thread(this::run, "tcp-" + id);
            thread.setDaemon(true);
            thread.start();
        }

        private void run() {
            // Bei jedem Ende der Verbindung wird ein finales 'disconnected'/'error'-Statusevent
            // gefeuert und der connect()-Call beantwortet, sonst hängt die UI in 'connecting'.
            boolean connected = false;
            try {
                socket.setKeepAlive(true);
                socket.setTcpNoDelay(true);
                // A close() that has already run makes this connect throw, so the session ends
                // through the catch path.
                socket.connect(new InetSocketAddress(host, port), connectTimeoutMs);
                InputStream in = socket.getInputStream();
                out = socket.getOutputStream();
                connected = true;
                status("ready", null, null, null);
                // Resolves the connect call right after the ready event; the second answerConnect
                // in finally then does nothing.
                answerConnect(true);

                byte[] buffer = new byte[8192];
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                while (true) {
                    // Blocks until data arrives; -1 means the peer closed cleanly, and a socket
                    // closed from another thread makes read throw into the catch.
                    int count = in.read(buffer);
                    if (count < 0) {
                        break;
                    }
                    // Ein leerer Read erzeugt kein Datenereignis.
                    if (count == 0) {
                        continue;
                    }
                    received.write(buffer, 0, count);
                    // Bereits im Input-Stream verfügbare Daten werden bis maximal 64 KiB
                    // an dasselbe Ereignis angehängt, ohne auf weitere Daten zu warten.
                    while (received.size() < MAX_DATA_BATCH) {
                        int available = in.available();
                        if (available <= 0) {
                            break;
                        }
                        int additional = in.read(buffer, 0, Math.min(buffer.length, available));
                        if (additional <= 0) {
                            break;
                        }
                        received.write(buffer, 0, additional);
                    }
                    JSObject payload = event();
                    payload.put("data", Base64.encodeToString(received.toByteArray(), Base64.NO_WRAP));
                    emitIfCurrent("tcpData", payload);
                    // Resetting reuses the same buffer for the next event.
                    received.reset();
                }
                finalStatus(null);
            } catch (Exception exception) {
                finalStatus(exception);
            } finally {
                // If connecting failed, connected is false, so the call resolves with connected
                // false after the error status has been emitted.
                answerConnect(connected);
                closeQuietly();
                plugin.removeSession(id, this);
            }
        }

        /**
         * Klassenname der Exception, gefolgt von ihrer Nachricht, falls vorhanden.
         */
        private static String describe(Throwable throwable) {
            // An exception with the message x gives "ClassName: x"; a null or empty message gives
            // just the simple class name.
            String message = throwable.getMessage();
            return throwable.getClass().getSimpleName()
                    + ((message == null || message.isEmpty()) ? "" : ": " + message);
        }

        /**
         * Precedence is user close, then overflow, then clean end of stream, then error. The
         * writer's recorded error wins over the reader's exception because a failed write closes
         * the socket, which makes the reader throw only a secondary error.
         */
        private void finalStatus(Exception exception) {
            if (closedByUser) {
                status("disconnected", "disconnected-by-user", null, null);
            } else if (overflow) {
                status("error", "error", "write queue full (" + MAX_PENDING_WRITE_BYTES + " bytes)", REASON_WRITE_OVERFLOW);
            } else if (exception == null) {
                status("disconnected", "connection-closed", null, null);
            } else {
                String writeFailure = writeError;
                status("error", "network-error",
                        writeFailure != null ? writeFailure : describe(exception), null);
            }
        }

        private void answerConnect(boolean connected) {
            PluginCall pending;
            // Nur der erste Aufruf beantwortet den Call; alle weiteren sehen
            // `answered=true` und enden. Damit gibt es pro connect() genau ein Resolve.
            if (connectAnswered.compareAndSet(false, true)) {
                // connectCall is cleared so the call object is not held after it has been
                // answered.
                pending = connectCall;
                connectCall = null;
                if (pending != null) {
                    JSObject result = new JSObject();
                    result.put("sessionId", id);
                    result.put("connected", connected);
                    pending.resolve(result);
                }
            }
        }

        void write(byte[] data) {
            // Empty writes are dropped, and so is anything sent after close or overflow.
            if (data.length == 0 || closedByUser || overflow) return;
            long bytes = data.length;
            // The counters are raised before the check so that concurrent callers cannot both slip
            // under the limit. Example: with 10 bytes of room left, a 20-byte write pushes the
            // total past 32 MiB, so it is rolled back and overflow is set.
            long queuedBytes = pendingBytes.addAndGet(bytes);
            long queuedWrites = pendingWrites.incrementAndGet();
            if (queuedBytes > MAX_PENDING_WRITE_BYTES || queuedWrites > MAX_PENDING_WRITES) {
                pendingBytes.addAndGet(-bytes);
                pendingWrites.decrementAndGet();
                overflow = true;
                // The actual close runs on the plugin pool; the reader then ends and reports the
                // overflow through finalStatus.
                closeAsync();
                return;
            }
            try {
                writer.execute(() -> {
                    // Im `finally` gibt der Writer die Zähler in jedem Fall wieder frei,
                    // auch im Fehlerfall.
                    try {
                        // `out` lokal sichern, da das Feld volatile ist.
                        OutputStream output = out;
                        // Tasks already queued when overflow is set skip their data but still
                        // release the counters in finally.
                        if (output == null || overflow) return;
                        output.write(data);
                        output.flush();
                    } catch (IOException error) {
                        // Only the first write failure is kept for the final status detail.
                        if (writeError == null) writeError = describe(error);
                        // Socket schließen, damit der Lese-Thread die Verbindung beendet.
                        closeQuietly();
                    } finally {
                        pendingBytes.addAndGet(-bytes);
                        pendingWrites.decrementAndGet();
                    }
                });
            } catch (RejectedExecutionException ignored) {
                // Der Writer wurde bereits heruntergefahren: den Schreibauftrag verwerfen
                // und die Zähler trotzdem freigeben.
                pendingBytes.addAndGet(-bytes);
                pendingWrites.decrementAndGet();
            }
        }

        void close() {
            // The flag is set before closing the socket so that the reader's resulting exception
            // is reported as a user disconnect.
            closedByUser = true;
            closeQuietly();
        }

        private void closeAsync() {
            try {
                // Used for overflow only; unlike close() it leaves closedByUser false, so
                // finalStatus reports the overflow.
                plugin.io.execute(this::closeQuietly);
            } catch (RejectedExecutionException ignored) {
                closeQuietly();
            }
        }

        private void closeQuietly() {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
            // shutdownNow stops the writer thread; later execute calls are rejected, and write
            // handles that by releasing the counters.
            try { writer.shutdownNow(); } catch (Exception ignored) {}
        }

        private JSObject event() {
            JSObject result = new JSObject();
            result.put("sessionId", id);
            result.put("epoch", epoch);
            return result;
        }

        private void status(String state, String code, String detail, String reason) {
            JSObject result = event();
            result.put("state", state);
            if (code != null) result.put("code", code);
            if (detail != null) result.put("detail", detail);
            if (reason != null) result.put("reason", reason);
            emitIfCurrent("tcpStatus", result);
        }

        private void emitIfCurrent(String eventName, JSObject data) {
            TcpSession current = plugin.current(id);
            // A session that has been replaced under its id emits nothing, but a session whose id
            // was removed still emits.
            if (current != null && current != this) return;
            plugin.emit(eventName, data);
        }
    }
}
