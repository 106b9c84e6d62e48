package de.calravex.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.core.content.ContextCompat;
import androidx.core.content.IntentCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.Ch34xSerialDriver;
import com.hoho.android.usbserial.driver.Cp21xxSerialDriver;
import com.hoho.android.usbserial.driver.FtdiSerialDriver;
import com.hoho.android.usbserial.driver.ProlificSerialDriver;
import com.hoho.android.usbserial.driver.SerialTimeoutException;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * USB serial bridges (FTDI, CP210x, CH34x, PL2303, CDC-ACM) via usb-serial-for-android.
 *
 * <p>Each open is a "session" identified by {@code sessionId} and {@code epoch};
 * all events of a session carry both.
 *
 * <p>Threads:
 * <ul>
 *   <li><b>io</b> (cached pool): open, close and device-loss handling.</li>
 *   <li><b>SerialInputOutputManager</b>: reads from the device and appends to the
 *       session's data batch.</li>
 *   <li><b>flusher</b> (single thread): emits pending data batches after a short delay.</li>
 *   <li><b>writer</b> (per session): {@code write}/{@code setBreak} in order, limited by a
 *       byte and task budget.</li>
 * </ul>
 */
@CapacitorPlugin(name = "Serial")
public class SerialPlugin extends Plugin {

    static final String ACTION_USB_PERMISSION = "de.calravex.app.USB_PERMISSION";

    /** Byte budget of queued writes per session. */
    static final long MAX_PENDING_WRITE_BYTES = 1024L * 1024L;
    /** Task budget of queued writes per session. */
    static final int MAX_PENDING_WRITES = 4096;
    static final String REASON_WRITE_OVERFLOW = "write-overflow";

    static final long PERMISSION_TIMEOUT_MS = 60_000L;
    /** Batch size at which received data is emitted immediately. */
    static final int MAX_DATA_BATCH = 64 * 1024;
    /** Delay after which a pending data batch is emitted. */
    static final long DATA_FLUSH_DELAY_MS = 10;
    /** Bounds of the break duration in ms. */
    static final int MIN_BREAK_MS = 10;
    static final int MAX_BREAK_MS = 5_000;
    /** Accepted baud rate range. */
    static final int MIN_BAUD = 50;
    static final int MAX_BAUD = 4_000_000;
    static final int MAX_LABEL = 80;
    /** Timeout of a single port write call. */
    static final int WRITE_TIMEOUT_MS = 2_000;

    private BroadcastReceiver usbReceiver;
    private final ConcurrentHashMap<String, PortSession> sessions = new ConcurrentHashMap<>();
    private final Object lifecycle = new Object();
    /**
     * This flag is guarded by lifecycle.
     */
    private boolean destroyed = false;
    private final ConcurrentHashMap<String, PendingPermission> permissions = new ConcurrentHashMap<>();
    final ExecutorService io = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "serial-io");
        t.setDaemon(true);
        return t;
    });
    final ScheduledExecutorService flusher = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "serial-flush");
        t.setDaemon(true);
        return t;
    });
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Writer task of a break request, so a queued one can still be rejected on release. */
    abstract static class BreakTask implements Runnable {
        final PluginCall call;
        BreakTask(PluginCall call) { this.call = call; }
    }

    @Override
    public void load() {
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onUsbBroadcast(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        ContextCompat.registerReceiver(getContext(), usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private UsbManager usb() {
        return (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
    }

    private static UsbSerialProber prober() { return UsbSerialProber.getDefaultProber(); }

    // --- Public API ------------------------------------------------------

    /** {@code supported} depends only on USB host support, not on permissions. */
    @PluginMethod
    public void supported(PluginCall call) {
        boolean supported = getContext().getPackageManager()
            .hasSystemFeature(PackageManager.FEATURE_USB_HOST) && usb() != null;
        JSObject ret = new JSObject();
        ret.put("supported", supported);
        call.resolve(ret);
    }

    /**
     * Lists every port of every attached serial bridge; {@code granted} reflects
     * {@code hasPermission(device)}. Driver probing runs on the {@code io} pool.
     */
    @PluginMethod
    public void listDevices(PluginCall call) {
        runIo(call, () -> {
            UsbManager m = usb();
            JSArray out = new JSArray();
            if (m != null) {
                List<UsbSerialDriver> drivers = prober().findAllDrivers(m);
                List<UsbSerialDriver> ordered = new ArrayList<>(drivers);
                // Sorting by device name keeps the list order stable between calls.
                ordered.sort(Comparator.comparing(d -> d.getDevice().getDeviceName()));
                for (UsbSerialDriver d : ordered) {
                    UsbDevice dev = d.getDevice();
                    boolean granted = m.hasPermission(dev);
                    // The serial number is only read once permission is granted. Without it the
                    // field is left out.
                    String serial = granted ? serialOf(dev) : null;
                    int portCount = d.getPorts().size();
                    for (int i = 0; i < portCount; i++) {
                        JSObject p = new JSObject();
                        p.put("label", labelOf(d, i, portCount));
                        p.put("androidDeviceName", dev.getDeviceName());
                        p.put("usbVendorId", dev.getVendorId());
                        p.put("usbProductId", dev.getProductId());
                        p.put("portIndex", i);
                        if (serial != null) p.put("serialNumber", serial);
                        p.put("granted", granted);  // per device, actively checked
                        out.put(p);
                    }
                }
            }
            JSObject ret = new JSObject();
            ret.put("devices", out);
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        String queried = call.getString("deviceName", "");
        final UsbManager m = usb();
        final UsbDevice dev = (queried == null || queried.isEmpty() || m == null)
            ? null : m.getDeviceList().get(queried);
        if (dev == null) {
            call.reject("device not found", "device-not-found");
            return;
        }
        // When permission is already granted, the answer comes without a system dialog and without
        // a pending entry.
        if (m.hasPermission(dev)) { answer(call, true); return; }

        PendingPermission p = new PendingPermission(queried);
        // Only one system request runs per device name. Callers that come later join the pending
        // one and get the same answer.
        PendingPermission raced = permissions.putIfAbsent(queried, p);
        if (raced != null) { raced.add(call); return; }  // already requested
        p.add(call);

        // Without an answer in time the request counts as not granted.
        main.postDelayed(p.timeout, PERMISSION_TIMEOUT_MS);

        // The intent is limited to this app's package so it reaches the not-exported receiver.
        Intent i = new Intent(ACTION_USB_PERMISSION).setPackage(getContext().getPackageName());
        // The system adds the "device" extra to this intent, so it has to be mutable from API 31 on.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
            : PendingIntent.FLAG_UPDATE_CURRENT;
        try {
            // Request code 0 with FLAG_UPDATE_CURRENT makes all devices share one PendingIntent.
            // The device is told apart by the extra the system adds.
            m.requestPermission(dev, PendingIntent.getBroadcast(getContext(), 0, i, flags));
        } catch (RuntimeException e) {    // request failed: answer not granted
            // The request is finished only if it is still registered. A timeout or broadcast may
            // already have answered it.
            if (permissions.remove(queried, p)) p.finish(false, null);
        }
    }

    /**
     * Validates target and line settings, then opens on the io pool. Invalid
     * settings reject without touching the port.
     */
    @PluginMethod
    public void open(PluginCall call) {
        final String id = call.getString("sessionId", "");
        final String deviceName = call.getString("deviceName", "");
        final Integer portIndex = call.getInt("portIndex", 0);
        final JSObject cfg = call.getObject("settings");
        if (id == null || id.isEmpty() || deviceName == null || deviceName.isEmpty()
                || portIndex == null || portIndex < 0) {
            call.reject("invalid target", "error");
            return;
        }
        final LineSettings line = LineSettings.parse(cfg);
        if (line == null) {
            call.reject("invalid line settings", "error");
            return;
        }
        final Integer epochIn = call.getInt("epoch", 0);
        final int epoch = epochIn != null ? epochIn : 0;
        // On the first attempt, ask once for the notification permission.
        Integer attemptIn = call.getInt("attempt", 0);
        // A missing attempt counts as the first one.
        if ((attemptIn == null || attemptIn == 0) && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).requestNotificationPermissionOnce();
        }
        runIo(call, () -> openNow(call, id, deviceName, portIndex, line, epoch));
    }

    /** Queues data on the session's writer (in order); unknown sessions resolve silently. */
    @PluginMethod
    public void write(PluginCall call) {
        PortSession s = current(call);
        if (s != null) {
            final byte[] data;
            try {
                // A missing data field decodes to an empty array and is ignored by write().
                data = Base64.decode(call.getString("data", ""), Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                call.reject("invalid base64");
                return;
            }
            // The call resolves once the data is queued, not once it is written. An unknown
            // session or empty data resolves too.
            s.write(data);
        }
        call.resolve();
    }

    /**
     * Holds the break for {@code ms} (clamped) and releases it again. Queued behind
     * pending writes. Rejects with not-open, unsupported or error.
     */
    @PluginMethod
    public void setBreak(PluginCall call) {
        PortSession s = current(call);
        if (s == null) { call.reject("not open", "not-open"); return; }
        Integer ms = call.getInt("ms", 300);
        // The duration is clamped. Example: 20000 gives 5000, 1 gives 10, and a missing value
        // gives 300.
        int duration = Math.max(MIN_BREAK_MS, Math.min(MAX_BREAK_MS, ms != null ? ms : 300));
        s.breakFor(duration, call);
    }

    /**
     * Closes the session only if id and, if given, epoch match; otherwise resolves
     * without action. Resolves once the port is closed.
     */
    @PluginMethod
    public void close(PluginCall call) {
        String id = call.getString("sessionId", "");
        PortSession s = sessions.get(id != null ? id : "");
        Integer epoch = call.getInt("epoch");
        // The epoch is unboxed, so this compares values. A missing epoch matches any session with
        // the id.
        if (s == null || (epoch != null && epoch != s.epoch)) {
            call.resolve();
            return;
        }
        // Unbind now; the port is closed on the io pool.
        sessions.remove(s.id, s);
        try {
            io.execute(() -> { s.closeByUser(); call.resolve(); });
        } catch (RejectedExecutionException e) {   // pool rejected: close inline
            s.closeByUser();
            call.resolve();
        }
    }

    // --- USB-IO runtime (io thread) ----------------------------------------------------

    private boolean isDestroyed() {
        synchronized (lifecycle) { return destroyed; }
    }

    /** Opens and configures the port and registers the session with its lease. */
    private void openNow(PluginCall call, String id, String deviceName, int portIndex,
                         LineSettings line, int epoch) {
        // Don't bind a handle to a torn-down plugin.
        if (isDestroyed()) { call.reject("plugin destroyed", "error"); return; }
        UsbManager m = usb();
        UsbDevice dev = (m == null) ? null : m.getDeviceList().get(deviceName);
        if (dev == null) { call.reject("device not found", "device-not-found"); return; }
        if (!m.hasPermission(dev)) {
            call.reject("permission denied", "permission-denied");
            return;
        }
        UsbSerialDriver drv = prober().probeDevice(dev);
        // The port index is checked against the ports of the probed driver. For example, index 1
        // on a single-port device is rejected.
        if (drv == null || portIndex >= drv.getPorts().size()) {
            call.reject("no serial port at this position", "device-not-found");
            return;
        }
        // A session with the same id is closed before the port is opened again.
        final PortSession stolen = sessions.remove(id);
        if (stolen != null) stolen.closeByUser();

        UsbDeviceConnection conn = m.openDevice(dev);
        if (conn == null) {
            call.reject("openDevice failed", "device-busy");
            return;
        }
        UsbSerialPort port = drv.getPorts().get(portIndex);
        try {
            port.open(conn);
        } catch (Exception e) {
            // The port never took over the connection, so the connection is closed here.
            try { conn.close(); } catch (Exception ignored) { }
            call.reject(describe(e), "device-busy");
            return;
        }
        try {
            port.setParameters(line.baudRate, line.dataBits, line.stopBits, line.parity);
        } catch (Exception e) {
            // From here on the port is open, so it is closed through the port.
            closeQuietly(port);
            call.reject(describe(e), "error");
            return;
        }
        boolean flowUnsupported = false;
        boolean hardwareFlow = false;
        if (line.hardwareFlow) {
            // When RTS/CTS is requested but cannot be set, the port stays open without flow
            // control, and the result reports flowControlUnsupported.
            if (port.getSupportedFlowControl().contains(UsbSerialPort.FlowControl.RTS_CTS)) {
                try {
                    port.setFlowControl(UsbSerialPort.FlowControl.RTS_CTS);
                    hardwareFlow = true;
                } catch (Exception e) {
                    flowUnsupported = true;
                }
            } else {
                flowUnsupported = true;
            }
        }
        try { port.setDTR(true); } catch (Exception ignored) { }
        // Without hardware flow control RTS is asserted; with it, RTS is left to the flow control.
        if (!hardwareFlow) {
            try { port.setRTS(true); } catch (Exception ignored) { }
        }

        PortSession s = new PortSession(id, epoch, dev, port, this);
        final PortSession previous;
        final boolean dead;
        // The destroyed check, the lease and the registration are one step under the lifecycle
        // lock. Either handleOnDestroy sees this session and closes it, or this method sees
        // destroyed and backs out, so no port outlives the plugin.
        synchronized (lifecycle) {
            dead = destroyed;
            if (!dead) {
                s.lease = ForegroundKeeper.acquire(getContext(), "serial");
                previous = sessions.put(id, s);
            } else {
                previous = null;
            }
        }
        if (dead) {
            // Nothing was started yet. This closes the port, and the lease was never acquired.
            s.release();
            call.reject("plugin destroyed", "error");
            return;
        }
        // Another open with the same id may have registered in between.
        if (previous != null && previous != s) previous.closeByUser();
        final boolean started;
        try {
            // start() and release() share the session monitor. If a detach released the session
            // between registration and here, start() returns false and no reader is started on a
            // closed port.
            started = s.start();
        } catch (Exception e) {
            // The remove is conditional, so it only unregisters this session and never a newer one
            // that took the id meanwhile.
            sessions.remove(id, s);
            s.release();
            call.reject(describe(e), "error");
            return;
        }
        // The session was already released (e.g. device detached meanwhile).
        if (!started) { call.reject("device removed", "device-not-found"); return; }
        JSObject ret = new JSObject();
        ret.put("flowControl", hardwareFlow ? "hardware" : "none");
        ret.put("flowControlUnsupported", flowUnsupported);
        call.resolve(ret);
    }

    // --- USB events ------------------------------------------------------------------

    private void onUsbBroadcast(Intent i) {
        if (i == null) return;
        String action = i.getAction();
        UsbDevice dev = IntentCompat.getParcelableExtra(i, UsbManager.EXTRA_DEVICE, UsbDevice.class);
        if (dev == null) return;
        if (ACTION_USB_PERMISSION.equals(action)) {
            // The result is read back through hasPermission, not taken from the intent.
            PendingPermission p = permissions.remove(dev.getDeviceName());
            if (p != null) {
                UsbManager m = usb();
                p.finish(m != null && m.hasPermission(dev), null);
            }
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            announce("serialAttached", dev);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            deviceGone(dev);
        }
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        if (intent == null) return;
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            UsbDevice dev = IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice.class);
            if (dev != null) announce("serialAttached", dev);
        }
    }

    /**
     * Detach: ends a pending permission request and the sessions on the device,
     * then notifies listeners.
     */
    private void deviceGone(UsbDevice dev) {
        String name = dev.getDeviceName();
        PendingPermission p = permissions.remove(name);
        if (p != null) p.finish(false, "device-not-found");
        for (PortSession s : sessions.values()) {
            // A device can carry several ports, so every session on the detached device is ended.
            // Each one ends on the io pool.
            if (s.deviceName.equals(name)) runIo(null, s::lost);
        }
        announce("serialDetached", dev);
    }

    /** Notifies listeners about an attached or detached device, if it is a serial bridge. */
    private void announce(String event, UsbDevice dev) {
        runIo(null, () -> {
            // Only devices a driver recognises are announced.
            if (prober().probeDevice(dev) == null) return;
            UsbManager m = usb();
            JSObject ev = new JSObject();
            ev.put("deviceName", dev.getDeviceName());
            ev.put("usbVendorId", dev.getVendorId());
            ev.put("usbProductId", dev.getProductId());
            // A detached device is always reported as not granted.
            ev.put("granted", m != null && "serialAttached".equals(event) && m.hasPermission(dev));
            notifyListeners(event, ev);
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Teardown without blocking the main thread: ports are closed on the io pool.
        synchronized (lifecycle) { destroyed = true; }
        try {
            if (usbReceiver != null) getContext().unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException ignored) { }
        usbReceiver = null;
        // Each entry is removed conditionally, then finished. finish() answers its calls at most
        // once.
        for (PendingPermission p : permissions.values()) {
            permissions.remove(p.deviceName, p);
            p.finish(false, null);
        }
        // Sessions are unregistered before the close is queued. Their status event therefore still
        // goes out, since no session is current for the id.
        for (PortSession s : sessions.values()) {
            sessions.remove(s.id, s);
            runIo(null, s::closeByUser);
        }
        // Flushes already scheduled still run; later batches are emitted inline by received().
        flusher.shutdown();
        super.handleOnDestroy();
    }

    // --- Helpers --------------------------------------------------------------------------

    /** Session matching the call's id and, if given, its epoch. */
    private PortSession current(PluginCall call) {
        String id = call.getString("sessionId", "");
        PortSession s = sessions.get(id != null ? id : "");
        Integer epoch = call.getInt("epoch");
        return (s == null || (epoch != null && epoch != s.epoch)) ? null : s;
    }

    PortSession currentFor(String id) { return sessions.get(id); }

    void removeSession(String id, PortSession s) { sessions.remove(id, s); }

    void emit(String event, JSObject data) { notifyListeners(event, data); }

    /** Runs the task on the io pool; a failure rejects the call, if any. */
    void runIo(PluginCall call, Runnable task) {
        Runnable guarded = () -> {
            try {
                task.run();
            } catch (Exception e) {
                // Without a call, a failure in the task is dropped.
                if (call != null) call.reject(describe(e), "error");
            }
        };
        try {
            io.execute(guarded);
        } catch (RejectedExecutionException e) {   // pool rejected: run inline
            // If the pool refuses the task, it runs on the calling thread, which can be the main
            // thread.
            guarded.run();
        }
    }

    private static void answer(PluginCall call, boolean granted) {
        JSObject ret = new JSObject();
        ret.put("granted", granted);
        call.resolve(ret);
    }

    private static String serialOf(UsbDevice dev) {
        try {
            String s = dev.getSerialNumber();
            return (s == null || s.trim().isEmpty()) ? null : s.trim();
        } catch (SecurityException e) {
            return null;
        }
    }

    /** Short bridge type from the driver class. */
    private static String kindOf(UsbSerialDriver d) {
        if (d instanceof FtdiSerialDriver) return "FTDI";
        if (d instanceof Cp21xxSerialDriver) return "CP210x";
        if (d instanceof Ch34xSerialDriver) return "CH34x";
        if (d instanceof ProlificSerialDriver) return "PL2303";
        if (d instanceof CdcAcmSerialDriver) return "CDC-ACM";
        String n = d.getClass().getSimpleName();
        // An unknown driver is named by its class without the "SerialDriver" suffix. Example:
        // FooSerialDriver becomes "Foo".
        return n.endsWith("SerialDriver") ? n.substring(0, n.length() - "SerialDriver".length()) : n;
    }

    /**
     * Label per port: "&lt;product&gt; (&lt;type&gt;)" from the USB product string without
     * control characters, or a placeholder with the type; capped at {@link #MAX_LABEL},
     * with the port number for multi-port devices.
     */
    static String labelOf(UsbSerialDriver d, int portIndex, int portCount) {
        String p;
        try {
            p = d.getDevice().getProductName();
        } catch (Exception e) {
            p = null;
        }
        String k = kindOf(d);
        // Control characters are removed. A product string that is empty or blank after this gets
        // the placeholder.
        String base = (p == null) ? "" : p.replaceAll("[\\p{Cntrl}]", "").trim();
        String label = base.isEmpty() ? ("USB-Seriell " + k) : (base + " (" + k + ")");
        // The cap applies before the port suffix, so a multi-port label can reach 80 plus " – Port
        // N".
        if (label.length() > MAX_LABEL) label = label.substring(0, MAX_LABEL);
        // Ports are shown numbered from 1.
        return portCount > 1 ? (label + " – Port " + (portIndex + 1)) : label;
    }

    static void closeQuietly(UsbSerialPort port) {
        try { port.close(); } catch (Exception ignored) { }
    }

    /** Class name plus message, if any. */
    static String describe(Throwable t) {
        String m = t.getMessage();
        // Example: "IOException: timeout", or just "IOException" when there is no message.
        return t.getClass().getSimpleName() + ((m == null || m.isEmpty()) ? "" : (": " + m));
    }

    // --- Shared objects -----------------------------------------------------

    /**
     * One open port: received data is batched and emitted by the flusher, writes
     * run on the session's own writer thread. The flush is scheduled once per batch
     * (not debounced), so a steady stream is still emitted.
     */
    static final class PortSession {
        final String id;
        final int epoch;
        final String deviceName;
        private final UsbSerialPort port;
        private final SerialPlugin plugin;
        /**
         * The lease is written by openNow under the lifecycle lock and read in release(), hence
         * volatile.
         */
        volatile ForegroundKeeper.Lease lease;
        private SerialInputOutputManager reader;
        private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "serial-writer");
            t.setDaemon(true);
            return t;
        });
        private final AtomicLong pendingBytes = new AtomicLong();
        private final AtomicInteger pendingWrites = new AtomicInteger();
        private final Object dataLock = new Object();
        private final ByteArrayOutputStream batch = new ByteArrayOutputStream();
        /**
         * This flag is guarded by dataLock.
         */
        private boolean flushScheduled = false;
        private final AtomicBoolean ended = new AtomicBoolean(false);
        private volatile boolean closing = false;
        /**
         * This flag is guarded by the session's own monitor, shared by start() and release().
         */
        private boolean released = false;

        PortSession(String id, int epoch, UsbDevice dev, UsbSerialPort port, SerialPlugin plugin) {
            this.id = id;
            this.epoch = epoch;
            this.deviceName = dev.getDeviceName();
            this.port = port;
            this.plugin = plugin;
        }

        /** Returns false if the session was already released. */
        synchronized boolean start() {
            // A session already released, for example after a detach, is not started.
            if (released) return false;
            reader = new SerialInputOutputManager(port, new SerialInputOutputManager.Listener() {
                @Override
                public void onNewData(byte[] d) {
                    received(d);
                }

                @Override
                public void onRunError(Exception e) {
                    // Stopping the reader during release can report an error. Once closing is set,
                    // that error must not be turned into a device-removed status.
                    if (!closing) plugin.runIo(null, PortSession.this::lost);
                }
            });
            reader.start();
            return true;
        }

        /** Reader thread: appends to the batch; emits at the size limit or schedules a flush. */
        private void received(byte[] d) {
            if (d == null || d.length == 0) return;
            synchronized (dataLock) {
                // The check sits under dataLock because finish() sets closing while holding that
                // lock. Data that arrives after the terminal status is dropped instead of emitted.
                if (closing) return;   // nothing more after the terminal event
                batch.write(d, 0, d.length);
                // The batch is emitted inline once it reaches 65,536 bytes. A flush that is
                // already scheduled stays scheduled and finds the batch empty or refilled.
                if (batch.size() >= MAX_DATA_BATCH) { flushLocked(); return; }
                if (!flushScheduled) {
                    flushScheduled = true;
                    try {
                        plugin.flusher.schedule(this::flush, DATA_FLUSH_DELAY_MS, TimeUnit.MILLISECONDS);
                    } catch (RejectedExecutionException stopping) {   // flusher rejected: emit now
                        flushScheduled = false;
                        flushLocked();
                    }
                }
            }
        }

        /** Flusher thread: emits the pending batch. */
        private void flush() {
            synchronized (dataLock) {
                flushScheduled = false;
                flushLocked();
            }
        }

        /** Emits the batch as base64. Caller holds {@code dataLock}. */
        private void flushLocked() {
            if (batch.size() == 0) return;
            JSObject ev = event();
            ev.put("data", Base64.encodeToString(batch.toByteArray(), Base64.NO_WRAP));
            batch.reset();
            emitIfCurrent("serialData", ev);
        }

        /** Queues data on the writer; exceeding the budget ends the session with write-overflow. */
        void write(byte[] data) {
            if (data.length == 0 || closing) return; // Session is disconnecting
            final int length = data.length;
            // The budget is reserved before the check and given back when the check fails.
            // Example: with 700 KiB pending, a 400 KiB write gives 1,126,400 bytes, which is above
            // the 1,048,576 limit.
            final long bytesAfter = pendingBytes.addAndGet(length);
            final int writesAfter = pendingWrites.incrementAndGet();
            if (bytesAfter > MAX_PENDING_WRITE_BYTES || writesAfter > MAX_PENDING_WRITES) {
                pendingBytes.addAndGet(-length);
                pendingWrites.decrementAndGet();
                // An overflow ends the whole session rather than dropping the chunk. It runs on
                // the io pool because finish() closes the port.
                plugin.runIo(null, () -> finish("error", "error", "write queue full ("
                    + MAX_PENDING_WRITE_BYTES + " bytes)", REASON_WRITE_OVERFLOW));
                return;
            }
            try {
                writer.execute(() -> {
                    try {
                        if (!closing) writeAll(data);
                    } catch (IOException e) {
                        if (!closing) plugin.runIo(null, PortSession.this::lost);
                    } finally {
                        // The budget is given back however the write ends: success, IOException or
                        // skipped because the session is closing.
                        pendingBytes.addAndGet(-length);
                        pendingWrites.decrementAndGet();
                    }
                });
            } catch (RejectedExecutionException gone) {   // writer already shut down
                // After release() has shut the writer down, the reserved budget is returned and
                // the data is dropped without an error.
                pendingBytes.addAndGet(-length);
                pendingWrites.decrementAndGet();
            }
        }

        /**
         * Writes the data; after a timeout only the not yet transferred remainder is
         * written again, until done or the session is closing.
         */
        private void writeAll(byte[] data) throws IOException {
            int written = 0;
            while (written < data.length && !closing) {
                // Only the untransferred tail is sent again. Example: for 1000 bytes with 400 sent
                // before the timeout, the next try writes 600 bytes. A timeout with nothing sent
                // retries the same remainder until the session closes.
                byte[] rest = written == 0 ? data
                    : Arrays.copyOfRange(data, written, data.length);
                try {
                    port.write(rest, WRITE_TIMEOUT_MS);
                    return;
                } catch (SerialTimeoutException partialOrEmpty) {
                    // guard against negative counts
                    written += Math.max(0, partialOrEmpty.bytesTransferred);
                }
            }
        }

        /**
         * Queues a break on the writer: set, hold {@code ms}, release. {@code closing}
         * is checked again when the task starts.
         */
        void breakFor(int ms, PluginCall call) {
            try {
                // This is a BreakTask rather than a plain Runnable so that release() can find it
                // among the tasks that never ran.
                writer.execute(new BreakTask(call) {
                    @Override
                    public void run() {
                        if (closing) { call.reject("not open", "not-open"); return; }
                        try {
                            port.setBreak(true);
                        } catch (UnsupportedOperationException e) {
                            call.reject("break not supported", "unsupported");
                            return;
                        } catch (Exception e) {
                            releaseBreak();   // best effort release
                            call.reject(describe(e), "error");
                            return;
                        }
                        // shutdownNow() in release() interrupts this sleep, so the break ends
                        // early. It is then released only if the port still allows it.
                        try { Thread.sleep(ms); } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();  // interrupted: end the break early
                        }
                        if (releaseBreak()) call.resolve();
                        else call.reject("break could not be released", "error");
                    }
                });
            } catch (RejectedExecutionException gone) {
                call.reject("not open", "not-open");   // writer already shut down
            }
        }

        /** Returns true if the break was released. */
        private boolean releaseBreak() {
            try {
                port.setBreak(false);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        void closeByUser() {
            finish("disconnected", "disconnected-by-user", null, null);
        }

        void lost() {
            finish("disconnected", "device-removed", null, null);
        }

        /** Emits at most one status event, after the pending data batch, then releases. */
        private void finish(String state, String code, String detail, String reason) {
            // The flag makes sure only one status event is sent, even if a user close, a device
            // loss and a write overflow race. The release below still runs on every path because
            // it is idempotent.
            if (ended.compareAndSet(false, true)) {
                synchronized (dataLock) {
                    // The batch is flushed before closing is set, under the same lock as
                    // received(). This way buffered data is always emitted before the status
                    // event, and no data follows it.
                    flushLocked();
                    closing = true;
                    JSObject ev = event();
                    ev.put("state", state);
                    ev.put("code", code);
                    if (detail != null) ev.put("detail", detail);
                    if (reason != null) ev.put("reason", reason);
                    emitIfCurrent("serialStatus", ev);
                }
            }
            release();
        }

        /** Stops the reader, closes the port and writer, frees the lease and unregisters (idempotent). */
        synchronized void release() {
            if (released) return;
            released = true;
            closing = true;
            if (reader != null) {
                // The listener is cleared before stopping, so no more data or error callbacks
                // reach this session.
                reader.setListener(null);
                try { reader.stop(); } catch (Exception ignored) { }
            }
            closeQuietly(port);
            // Queued breaks that never ran are rejected.
            for (Runnable skipped : writer.shutdownNow()) {
                if (skipped instanceof BreakTask) {
                    ((BreakTask) skipped).call.reject("not open", "not-open");
                }
            }
            ForegroundKeeper.Lease l = lease;
            if (l != null) l.release();
            // The remove is conditional, so a newer session registered under the same id stays
            // registered.
            plugin.removeSession(id, this);   // unregister after the port is closed
        }

        private JSObject event() {
            JSObject o = new JSObject();
            o.put("sessionId", id);
            o.put("epoch", epoch);
            return o;
        }

        private void emitIfCurrent(String event, JSObject data) {
            // Events go out only while this session is the one registered under its id, or none
            // is. Once a newer open has taken the id, this session's late data and status are
            // dropped, so listeners never see an old epoch after a new one.
            PortSession cur = plugin.currentFor(id);
            if (cur != null && cur != this) return;
            plugin.emit(event, data);
        }
    }

    /** Calls waiting for the permission answer of one device. */
    final class PendingPermission {
        final String deviceName;
        private final List<PluginCall> calls = new ArrayList<>();
        private boolean done = false;
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                // The timeout only answers if this request is still the registered one. A
                // broadcast or detach may have removed it already.
                if (permissions.remove(deviceName, PendingPermission.this)) {
                    finish(false, null);
                }
            }
        };

        PendingPermission(String deviceName) {
            this.deviceName = deviceName;
        }

        /** Calls arriving after the answer are answered not granted. */
        synchronized void add(PluginCall call) {
            // After finish() the list is no longer read, so a late caller is answered at once with
            // not granted.
            if (done) answer(call, false);
            else calls.add(call);
        }

        /** Answers all waiting calls once; a non-null {@code deny} rejects them with that code. */
        void finish(boolean granted, String deny) {
            List<PluginCall> copy;
            synchronized (this) {
                if (done) return;
                done = true;
                copy = new ArrayList<>(calls);
                calls.clear();
            }
            // This is called on every finish path, so a timeout never fires for a request that was
            // already answered.
            main.removeCallbacks(timeout);
            for (PluginCall c : copy) {
                if (deny != null) c.reject("device not found", deny);
                else answer(c, granted);
            }
        }
    }

    /** Line settings from the bridge, validated and applied as a whole. */
    static final class LineSettings {
        final int baudRate;
        final int dataBits;
        final int stopBits;
        final int parity;
        final boolean hardwareFlow;

        private LineSettings(int baudRate, int dataBits, int stopBits, int parity, boolean hardwareFlow) {
            this.baudRate = baudRate;
            this.dataBits = dataBits;
            this.stopBits = stopBits;
            this.parity = parity;
            this.hardwareFlow = hardwareFlow;
        }

        /** null if any value is missing or invalid. */
        static LineSettings parse(JSObject o) {
            if (o == null) return null;
            Integer baud = o.getInteger("baudRate");
            Integer bits = o.getInteger("dataBits");
            Integer stops = o.getInteger("stopBits");
            String par = o.getString("parity");
            String fc = o.getString("flowControl");
            // Accepted values are baud 50 to 4,000,000, 7 or 8 data bits, and 1 or 2 stop bits.
            if (baud == null || baud < MIN_BAUD || baud > MAX_BAUD
                || bits == null || (bits != 7 && bits != 8)
                || stops == null || (stops != 1 && stops != 2)) return null;
            final int parity;
            if ("none".equals(par)) parity = UsbSerialPort.PARITY_NONE;
            else if ("even".equals(par)) parity = UsbSerialPort.PARITY_EVEN;
            else if ("odd".equals(par)) parity = UsbSerialPort.PARITY_ODD;
            else return null;
            // flowControl must be exactly "none" or "hardware". A missing value rejects the
            // settings.
            if (!"none".equals(fc) && !"hardware".equals(fc)) return null;
            return new LineSettings(baud, bits,
                stops == 2 ? UsbSerialPort.STOPBITS_2 : UsbSerialPort.STOPBITS_1,
                parity, "hardware".equals(fc));
        }
    }
}
