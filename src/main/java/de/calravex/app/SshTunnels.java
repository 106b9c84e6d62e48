package de.calravex.app;

import com.jcraft.jsch.ServerSocketFactory;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the tunnels of one SSH session and keeps sockets under their tunnel so
 * that stopping one tunnel stops its traffic only.
 */
final class SshTunnels {

    static final int MAX_TUNNELS = 20;
    static final int MAX_SOCKETS = 128;
    static final int CONNECT_TIMEOUT_MS = 15000;

    static final String STARTING = "starting";
    static final String ACTIVE = "active";
    static final String STOPPED = "stopped";
    static final String ERROR = "error";

    /** Fixed codes. Detail text stays untranslated. */
    static final String NOT_CONNECTED = "not-connected";
    static final String BIND_IN_USE = "bind-in-use";
    static final String BIND_DENIED = "bind-denied";
    static final String REMOTE_REFUSED = "remote-refused";

    static final String TEXT_NO_PORT =
            "Der Server hat keinen Port genannt.";
    static final String TEXT_BIND_LOOPBACK =
            "Nur 127.0.0.1, ::1 oder localhost – die Weiterleitung ist nur auf diesem Gerät erreichbar.";
    static final String TEXT_BIND_HOST =
            "Bitte eine gültige Adresse auf dem Server eingeben (z. B. localhost).";
    static final String TEXT_BIND_PORT =
            "Port 0–65535 (0 = automatisch)";
    static final String TEXT_TARGET_HOST =
            "Ungültiger Ziel-Host.";
    static final String TEXT_TARGET_HOST_MISSING =
            "Bitte den Ziel-Host eingeben.";
    static final String TEXT_TARGET_PORT =
            "Port 1–65535";
    static final String TEXT_DYNAMIC =
            "Auf Android noch nicht verfügbar";
    static final String TEXT_TYPE =
            "Diese Weiterleitung wurde mit einer neueren Version angelegt und braucht eine neuere Calravex-Version.";
    static final String TEXT_TOO_MANY =
            "Höchstens {n} Weiterleitungen je Verbindung.";
    static final String TEXT_ONE_AUTO_REMOTE =
            "Auf Android ist je Server-Adresse nur eine Remote-Weiterleitung mit automatischem Port möglich.";
    static final String TEXT_ID =
            "Ungültige Kennung der Weiterleitung.";

    /**
     * emit is called while the entries monitor is held; implementations should return quickly and
     * not wait on other threads that use this instance.
     */
    interface Emitter {
        void emit(State state);
    }

    static final class State {
        final String tunnelId;
        final String state;
        /** The actually used port; for automatic remote ports set after the request. */
        final int boundPort;
        /** Fixed code or null. */
        final String code;
        /** Server text, originals, unlocalized. */
        final String detail;

        State(String tunnelId, String state, int boundPort, String code, String detail) {
            this.tunnelId = tunnelId;
            this.state = state;
            this.boundPort = boundPort;
            this.code = code;
            this.detail = detail;
        }

        @Override
        public String toString() {
            // A port is only shown when it is above 0, which leaves out states without a bound
            // port.
            return tunnelId + " " + state
                    + (boundPort > 0 ? " :" + boundPort : "")
                    + (code != null ? " [" + code + "]" : "")
                    + (detail != null ? " " + detail : "");
        }
    }

    /** One requested forward. */
    static final class Spec {
        final String id;
        /** local, remote, dynamic; only local and remote run here. */
        final String type;
        final String bindHost;
        /** 0 remote means automatic. */
        final int bindPort;
        final String targetHost;
        final int targetPort;

        Spec(String id, String type, String bindHost, int bindPort,
             String targetHost, int targetPort) {
            this.id = id;
            this.type = type;
            this.bindHost = bindHost;
            this.bindPort = bindPort;
            this.targetHost = targetHost;
            this.targetPort = targetPort;
        }

        boolean isRemote() { return "remote".equals(type); }

        /** Same listener parameters; protects against one ID racing itself. */
        boolean sameForward(Spec o) {
            return eq(type, o.type) && eq(bindHost, o.bindHost) && bindPort == o.bindPort
                    && eq(targetHost, o.targetHost) && targetPort == o.targetPort;
        }

        private static boolean eq(String a, String b) {
            return a == null ? b == null : a.equals(b);
        }
    }

    private static final class Entry {
        final Spec spec;
        volatile boolean closed;
        /** set while the forward is held on the session */
        boolean held;
        String heldBind;
        int heldPort;
        final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
        State state;
    
        Entry(Spec spec, State state) {
            this.spec = spec;
            this.state = state;
        }
    }

    /** Socket that returns its slot exactly once under close and accept cleanup. */
    private final class TrackedSocket extends Socket {
        final Entry entry;
        volatile boolean counted;
        private final AtomicBoolean released = new AtomicBoolean();

        TrackedSocket(Entry entry) {
            this.entry = entry;
        }

        /**
         * Only a counted socket gives its slot back, and the compare-and-set lets close and prune
         * race without decrementing twice.
         */
        void release() {
            if (counted && released.compareAndSet(false, true)) {
                entry.sockets.remove(this);
                open.decrementAndGet();
            }
        }

        @Override
        public void close() throws IOException {
            release();
            super.close();
        }
    }

    private volatile Session session;
    /** Serializes start and stop; listener sockets never hold it. */
    private final Object ops = new Object();
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    private final AtomicInteger open = new AtomicInteger(0);
    private final Emitter emitter;
    private volatile boolean closed;
    private final int maxTunnels;
    private final int maxSockets;

    SshTunnels(Emitter emitter, int maxTunnels, int maxSockets) {
        this.emitter = emitter;
        this.maxTunnels = maxTunnels;
        this.maxSockets = maxSockets;
    }

    SshTunnels(Emitter emitter) {
        this(emitter, MAX_TUNNELS, MAX_SOCKETS);
    }

    /** Sets the session used for new tunnels unless all tunnels are already closed. */
    void attach(Session s) {
        // After closeAll the session stays null, so start always reports not-connected.
        if (!closed) session = s;
    }

    /** Created tunnels, including stopped and failed ones. */
    List<State> list() {
        // States come in insertion order, as LinkedHashMap keeps them.
        synchronized (entries) {
            List<State> out = new ArrayList<>(entries.size());
            for (Entry e : entries.values()) out.add(e.state);
            return out;
        }
    }

    int openConnections() {
        return open.get();
    }

    /**
     * Starts or replaces one tunnel. Errors become tunnel state and do not end
     * the terminal connection; a running tunnel is active only after setup succeeds.
     */
    State start(Spec spec) {
        // An invalid ID is reported but neither stored nor emitted, since it cannot serve as a map
        // key.
        if (spec.id == null || spec.id.isEmpty() || spec.id.length() > 64) {
            return new State(spec.id == null ? "" : spec.id, ERROR, 0, ERROR, TEXT_ID);
        }
        // Build sockets and forwards outside entries because they can block.
        synchronized (ops) {
            String[] problem = problem(spec);
            if (problem != null) {
                return failed(spec, problem[0], problem[1]);
            }
            Session s = session;
            // Without a connected session nothing is stored and an existing tunnel with this ID
            // keeps running.
            if (closed || s == null || !s.isConnected()) {
                return new State(spec.id, ERROR, 0, NOT_CONNECTED, null);
            }
            // A request identical to the running one returns its current state without touching
            // the forward.
            Entry existing = get(spec.id);
            if (existing != null && !existing.closed) {
                if (existing.spec.sameForward(spec)) {
                    synchronized (entries) {
                        return existing.state;
                    }
                }
                // The old forward is stopped before limits, so a replacement counts neither
                // against the tunnel limit nor against its own bind port.
                stopEntry(existing, s);
            }
            String[] limit = limits(spec);
            if (limit != null) {
                return failed(spec, limit[0], limit[1]);
            }

            // STARTING is emitted before the blocking setup, so observers see the tunnel at once.
            Entry e = new Entry(spec, new State(spec.id, STARTING, 0, null, null));
            synchronized (entries) {
                if (closed) {
                    // closeAll ran since the check above; the entry is stored as stopped.
                    e.closed = true;
                    e.state = new State(spec.id, STOPPED, 0, NOT_CONNECTED, null);
                }
                entries.put(spec.id, e);
                emitter.emit(e.state);
                if (e.closed) return e.state;
            }
            State st;
            try {
                // closeAll does not take ops, so it may have marked the entry after it was stored;
                // setup is then skipped.
                st = e.closed
                        ? new State(spec.id, ERROR, 0, NOT_CONNECTED, null)
                        : spec.isRemote() ? forwardRemote(s, e) : forwardLocal(s, e);
            } catch (Exception ex) {
                st = new State(spec.id, ERROR, 0, codeFor(ex, spec.isRemote(), s), detailOf(ex));
            }
            return settle(e, st, s);
        }
    }

    /** Stops exactly one tunnel. Unknown IDs need no action. */
    void stop(String id) {
        synchronized (ops) {
            Entry e = get(id);
            if (e != null) stopEntry(e, session);
        }
    }

    /** Stops all tunnels for good; later attach and start calls have no effect. */
    void closeAll() {
        // The socket limit belongs to this instance and is shared by all of its tunnels.
        List<Entry> all;
        synchronized (entries) {
            if (closed) return;
            // Closed inside the lock so that a concurrent start sees it.
            closed = true;
            session = null;
            all = new ArrayList<>(entries.values());
            for (Entry e : all) {
                e.closed = true;
                e.state = new State(e.spec.id, STOPPED, 0, NOT_CONNECTED, null);
            }
            // One failing emitter call must not keep the remaining tunnels from being reported.
            for (Entry e : all) {
                try { emitter.emit(e.state); } catch (RuntimeException ignored) {}
            }
        }
        // Sockets are closed outside the monitor.
        for (Entry e : all) closeSockets(e);
    }

    private Entry get(String id) {
        synchronized (entries) {
            return entries.get(id);
        }
    }

    private void stopEntry(Entry e, Session s) {
        synchronized (entries) {
            // Only remove the mapping if it still points to this entry.
            if (entries.get(e.spec.id) == e) entries.remove(e.spec.id);
            // Closed is set before the sockets are closed, so admit refuses new streams for this
            // entry from here on.
            e.closed = true;
        }
        // From here on no new TrackedSocket reaches the Entry, so closing loses none.
        unforward(e, s);
        closeSockets(e);
        // The stopped entry is no longer in the map, so list no longer shows it, while failed
        // setups stay listed as errors.
        State st = new State(e.spec.id, STOPPED, 0, null, null);
        synchronized (entries) {
            e.state = st;
            emitter.emit(st);
        }
    }

    /**
     * Input errors replace a running tunnel with the same ID and stay listed as a closed error
     * entry.
     */
    private State failed(Spec spec, String code, String detail) {
        Entry old = get(spec.id);
        if (old != null && !old.closed) stopEntry(old, session);
        State st = new State(spec.id, ERROR, 0, code, detail);
        Entry e = new Entry(spec, st);
        e.closed = true;
        synchronized (entries) {
            entries.put(spec.id, e);
            emitter.emit(st);
        }
        return st;
    }

    /** Stores and emits the setup result unless the entry was stopped meanwhile. */
    private State settle(Entry e, State st, Session s) {
        boolean active = false;
        synchronized (entries) {
            // Only closeAll can get here during setup, and it neither removes forwards nor knows
            // of one being set up. An active result is therefore released below with the session
            // it was made on.
            if (e.closed || closed) {
                // A concurrent stop has already sent the same terminal state: stopping wins.
                active = ACTIVE.equals(st.state);
                // The global close caught this entry before it was stored, so it was never marked
                // or emitted; do that now.
                if (!e.closed) {
                    e.closed = true;
                    e.state = new State(e.spec.id, STOPPED, 0, NOT_CONNECTED, null);
                    emitter.emit(e.state);
                }
                st = e.state;
            } else {
                // Failed entries are closed so that limits does not count them and a later stop
                // does not try to release them.
                if (ERROR.equals(st.state)) e.closed = true;
                e.state = st;
                emitter.emit(st);
            }
        }
        // A stop racing with active setup may already have closed the Entry before the
        // forward finished on the session; release that forward here.
        if (active) {
            unforward(e, s);
            closeSockets(e);
        }
        return st;
    }

    /** Releases only what this entry itself acquired on the current session. */
    private static void unforward(Entry e, Session s) {
        // held is cleared before the session call, so a second call does nothing even when the
        // first one throws.
        if (!e.held) return;
        e.held = false;
        if (s != null) {
            try {
                if (e.spec.isRemote()) s.delPortForwardingR(e.heldBind, e.heldPort);
                else s.delPortForwardingL(e.heldBind, e.heldPort);
            } catch (Exception x) {
                // already gone with the connection
            }
        }
    }

    private static void closeSockets(Entry e) {
        for (Socket sk : e.sockets.toArray(new Socket[0])) closeQuietly(sk);
    }

    private static void hold(Entry e, String bindHost, int port) {
        e.held = true;
        e.heldBind = bindHost;
        e.heldPort = port;
    }

    /** Local fixed limits; remote binding is checked locally before the server. */
    private String[] limits(Spec spec) {
        // Only open entries count. heldPort also catches a fixed request for a port that an
        // automatic forward received.
        synchronized (entries) {
            int n = 0;
            for (Entry e : entries.values()) {
                if (e.closed) continue;
                n++;
                if (spec.isRemote() && e.spec.isRemote()
                        && e.spec.bindHost.equals(spec.bindHost)) {
                    if (spec.bindPort > 0
                            && (e.spec.bindPort == spec.bindPort
                            || e.heldPort == spec.bindPort)) {
                        return new String[] {BIND_IN_USE, spec.bindHost + ":" + spec.bindPort};
                    }
                    // At most one automatic remote forward per bind host may be open at a time.
                    if (spec.bindPort == 0 && e.spec.bindPort == 0) {
                        return new String[] {ERROR, TEXT_ONE_AUTO_REMOTE};
                    }
                }
            }
            if (n >= maxTunnels) {
                return new String[] {ERROR, TEXT_TOO_MANY.replace("{n}", String.valueOf(maxTunnels))};
            }
            return null;
        }
    }

    private State forwardLocal(Session s, Entry e) throws Exception {
        Spec spec = e.spec;
        // Built on the literal so that no resolver decides where the listener binds.
        String bind = loopbackLiteral(spec.bindHost);
        if (bind == null) {
            return new State(spec.id, ERROR, 0, BIND_DENIED, spec.bindHost);
        }
        // With bindPort 0 the returned port is the one chosen locally, and it is stored together
        // with the bind literal so that removal uses the same pair.
        int actual = s.setPortForwardingL(bind, spec.bindPort,
                spec.targetHost, spec.targetPort,
                listenFactory(e), CONNECT_TIMEOUT_MS);
        hold(e, bind, actual);
        return new State(spec.id, ACTIVE, actual, null, null);
    }

    private State forwardRemote(Session s, Entry e) throws Exception {
        Spec spec = e.spec;
        if (spec.bindPort > 0) {
            s.setPortForwardingR(spec.bindHost, spec.bindPort,
                    spec.targetHost, spec.targetPort, targetFactory(e));
            hold(e, spec.bindHost, spec.bindPort);
            return new State(spec.id, ACTIVE, spec.bindPort, null, null);
        }
        // With port 0 the server picks the port; setPortForwardingR returns void,
        // so the allocated port is read from the difference of the forward lists.
        List<String> before = remoteForwards(s);
        s.setPortForwardingR(spec.bindHost, 0, spec.targetHost, spec.targetPort,
                targetFactory(e));
        List<String> after = remoteForwards(s);
        int actual = allocatedPort(before, after, spec.targetPort);
        if (actual <= 0) {
            // When no port was found, the entry that did appear, if any, is removed; 0 is passed
            // when nothing can be identified.
            cancelAutoRemote(s, spec.bindHost, addedPort(before, after));
            return new State(spec.id, ERROR, 0, ERROR, TEXT_NO_PORT);
        }
        hold(e, spec.bindHost, actual);
        return new State(spec.id, ACTIVE, actual, null, null);
    }

    private static void cancelAutoRemote(Session s, String bindHost, int actual) {
        try {
            s.delPortForwardingR(bindHost, actual > 0 ? actual : 0);
        } catch (Exception ignored) {
            // When setup already disconnected the server cleans up the forward.
        }
    }

    /** JSch has no port 0 notification; the list is diffed instead. */
    private static List<String> remoteForwards(Session s) throws Exception {
        String[] list = s.getPortForwardingR();
        if (list == null) return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(list));
    }

    private static String addedForward(List<String> before, List<String> after) {
        List<String> added = new ArrayList<>(after);
        for (String old : before) added.remove(old);
        return added.size() == 1 ? added.get(0) : null;
    }

    /**
     * Returns 0 when there is no colon, the first field is empty or not a number, or the port lies
     * outside 1–65535.
     */
    private static int leadingPort(String entry) {
        int colon = entry.indexOf(':');
        if (colon <= 0) return 0;
        try {
            int port = Integer.parseInt(entry.substring(0, colon));
            return port > 0 && port <= 65535 ? port : 0;
        } catch (NumberFormatException notPort) {
            return 0;
        }
    }

    /** A fresh listener only counts when it is the single new entry and ends with the target port. */
    static int allocatedPort(List<String> before, List<String> after,
                                     int targetPort) {
        String added = addedForward(before, after);
        if (added == null || !added.endsWith(":" + targetPort)) return 0;
        return leadingPort(added);
    }

    /** Best-effort cleanup; if setup never entered the list, pass 0. */
    static int addedPort(List<String> before, List<String> after) {
        String added = addedForward(before, after);
        return added == null ? 0 : leadingPort(added);
    }

    /**
     * The slot is claimed by incrementing first and undone on overflow, so concurrent callers
     * never push the counter above maxSockets for longer than one check. With maxSockets 128 and
     * 128 open, the 129th call sees 129, goes back to 128 and is refused.
     */
    private boolean admit(Entry e, TrackedSocket sk) {
        if (e.closed || closed) return false;
        // A socket whose caller never calls close later blocks a slot that can
        // only be claimed back here; only when the counter nears the cap to keep the
        // normal path free of the lock.
        if (open.get() >= maxSockets) {
            prune();
        }
        if (open.incrementAndGet() > maxSockets) {
            open.decrementAndGet();
            return false;
        }
        sk.counted = true;
        e.sockets.add(sk);
        // A stop may have run closeSockets between the first check and the add; this second check
        // returns the slot and refuses, so no socket stays open under a closed entry.
        if (e.closed || closed) {
            sk.release();
            return false;
        }
        return true;
    }

    /** Returns slots of sockets already {@link Socket#isClosed() closed} by their
     *  owner; {@link TrackedSocket#release()} makes that race-free and idempotent. */
    private void prune() {
        List<Entry> all;
        synchronized (entries) {
            all = new ArrayList<>(entries.values());
        }
        for (Entry e : all) {
            for (Socket sk : e.sockets.toArray(new Socket[0])) {
                if (sk.isClosed() && sk instanceof TrackedSocket) {
                    ((TrackedSocket) sk).release();
                }
            }
        }
    }

    private ServerSocketFactory listenFactory(Entry e) {
        return (port, backlog, localAddress) ->
                new GuardedServerSocket(e, port, backlog, localAddress);
    }

    /** Server socket that only hands out accepted streams within the limits. */
    private final class GuardedServerSocket extends ServerSocket {
        private final Entry entry;

        GuardedServerSocket(Entry entry, int port, int backlog, InetAddress address)
                throws IOException {
            super(port, backlog, address);
            this.entry = entry;
        }

        @Override
        public Socket accept() throws IOException {
            for (;;) {
                // Streams that are not admitted are closed and the next one is awaited.
                TrackedSocket sk = new TrackedSocket(entry);
                // implAccept fills the TrackedSocket, so every accepted stream carries its entry;
                // a refused stream is closed and accept waits for the next one instead of failing
                // the listener.
                implAccept(sk);
                if (admit(entry, sk)) return sk;
                closeQuietly(sk);
            }
        }

    }

    private SocketFactory targetFactory(Entry e) {
        return new SocketFactory() {
            @Override
            public Socket createSocket(String host, int port) throws IOException {
                TrackedSocket sk = new TrackedSocket(e);
                if (!admit(e, sk)) throw new IOException("tunnel closed or connection limit reached");
                // The slot is already taken here, so a failed connect must close the socket to
                // give it back.
                try {
                    // A failed connect is safer than a blocked worker.
                    sk.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                    return sk;
                } catch (IOException failed) {
                    closeQuietly(sk);
                    throw failed;
                }
            }

            @Override
            public InputStream getInputStream(Socket s) throws IOException {
                return s.getInputStream();
            }

            @Override
            public OutputStream getOutputStream(Socket s) throws IOException {
                return s.getOutputStream();
            }
        };
    }

    /**
     * The local binding is only allowed on the loopback literal 127.0.0.1/::1;
     * localhost maps to 127.0.0.1. Other names are refused without a DNS lookup.
     */
    static String loopbackLiteral(String host) {
        if (host == null) return null;
        // localhost matches without regard to case; "::1" must match exactly, so a bracketed form
        // is refused.
        if (host.equals("127.0.0.1") || host.equalsIgnoreCase("localhost")) return "127.0.0.1";
        if (host.equals("::1")) return "::1";
        return null;
    }

    /** Home-local names and IP literals; no pattern list and no resolver. */
    static boolean isHost(String host) {
        // Only characters and length are checked: ':' and '%' let IPv6 literals with a zone pass.
        // Nothing is resolved, and the structure of the name is not checked.
        if (host == null || host.isEmpty() || host.length() > 255) return false;
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '.' || c == '-'
                    || c == '_' || c == ':' || c == '%')) {
                return false;
            }
        }
        return true;
    }

    /** Wrong input is a safe state on the tunnel, not a fatal terminal error. */
    static String[] problem(Spec spec) {
        // dynamic is checked first so that it gets its own message rather than the unknown-type
        // one.
        if ("dynamic".equals(spec.type)) return new String[] {ERROR, TEXT_DYNAMIC};
        if (!"local".equals(spec.type) && !spec.isRemote()) return new String[] {ERROR, TEXT_TYPE};
        if (spec.isRemote()) {
            if (!isHost(spec.bindHost)) return new String[] {ERROR, TEXT_BIND_HOST};
        } else if (loopbackLiteral(spec.bindHost) == null) {
            return new String[] {BIND_DENIED, TEXT_BIND_LOOPBACK};
        }
        // 0 is allowed for the bind port (automatic), but never for the target port.
        if (spec.bindPort < 0 || spec.bindPort > 65535) return new String[] {ERROR, TEXT_BIND_PORT};
        if (spec.targetHost == null || spec.targetHost.isEmpty()) return new String[] {ERROR, TEXT_TARGET_HOST_MISSING};
        if (!isHost(spec.targetHost)) return new String[] {ERROR, TEXT_TARGET_HOST};
        if (spec.targetPort < 1 || spec.targetPort > 65535) return new String[] {ERROR, TEXT_TARGET_PORT};
        return null;
    }

    /** Maps exception messages to fixed codes through an explicit allowlist. */
    static String codeFor(Throwable t, boolean remote, Session s) {
        // A lost connection takes precedence over whatever the message says.
        if (s == null || !s.isConnected()) return NOT_CONNECTED;
        String msg = messages(t);
        if (msg.contains("already in use") || msg.contains("eaddrinuse")
                || msg.contains("already registered")) return BIND_IN_USE;
        if (msg.contains("permission denied") || msg.contains("eacces") || msg.contains("eperm"))
            return BIND_DENIED;
        if (remote && msg.contains("remote port forwarding failed")) return REMOTE_REFUSED;
        return ERROR;
    }

    private static String messages(Throwable t) {
        StringBuilder sb = new StringBuilder();
        // At most 8 levels, and a cause that points to itself ends the walk.
        for (int i = 0; t != null && i < 8; i++, t = t.getCause() == t ? null : t.getCause())
            if (t.getMessage() != null) sb.append(t.getMessage()).append('\n');
        // Locale.ROOT keeps lowercasing independent of the device language, so "EADDRINUSE" always
        // matches.
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    /** Server text goes on unchanged; {@link State} marks it as untranslated. */
    static String detailOf(Throwable t) {
        Throwable cause = t;
        // Bounded so long cause chains stay finite.
        for (int i = 0; i < 8 && cause.getCause() != null && cause.getCause() != cause; i++)
            cause = cause.getCause();
        String msg = cause.getMessage();
        if (msg == null || msg.isEmpty()) msg = t.getMessage();
        if (msg == null || msg.isEmpty()) msg = t.getClass().getSimpleName();
        return msg;
    }

    private static void closeQuietly(Socket s) {
        try { s.close(); } catch (IOException ignored) {}
    }
}
