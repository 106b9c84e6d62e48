package de.calravex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetwork;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: MainActivity under Robolectric as a line console. It does the web layer's part (calls
 * and events) and the system's part (host lines) and nothing else. One JSON object a line in,
 * one JSON object a line out; see README.md for the line formats.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ConsoleUsb.UsbManagerShadow.class, ConsoleUsb.UsbRequestShadow.class})
public class Console {

    private static final PrintStream OUT = new PrintStream(System.out, true, StandardCharsets.UTF_8);
    private static final String EOF = "\u0000eof";

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private ActivityController<MainActivity> controller;
    private long clock;
    private ShadowActivity.PermissionsRequest lastAsked;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Console.class);
        for (Failure f : result.getFailures()) f.getException().printStackTrace();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Prints one line; Android's JSON escapes '/', which a reader need not see. */
    static void print(JSONObject line) {
        synchronized (OUT) {
            OUT.println(line.toString().replace("\\/", "/"));
        }
    }

    static void host(String kind, JSObject data) {
        JSObject line = new JSObject().put("host", kind);
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String k = keys.next();
            line.put(k, data.opt(k));
        }
        print(line);
    }

    /** Starts MainActivity with the device features a phone has; events go to standard output. */
    static ActivityController<MainActivity> startApp() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        c.get().setEventListener((plugin, event, data) ->
                print(new JSObject().put("plugin", plugin).put("event", event).put("data", data)));
        return c.setup();
    }

    /** A call as the web layer makes it; the answer is printed under the call's id. */
    static PluginCall call(Object id, JSObject data) {
        return new PluginCall(data, new PluginCall.Answer() {
            @Override
            public void resolve(JSObject result) {
                print(new JSObject().put("id", id).put("resolve", result));
            }

            @Override
            public void reject(String message, String code) {
                JSObject error = new JSObject().put("message", message);
                if (code != null) error.put("code", code);
                print(new JSObject().put("id", id).put("reject", error));
            }
        });
    }

    @Test
    public void run() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) { }
            lines.add(EOF);
        }, "console-stdin");
        reader.setDaemon(true);
        reader.start();

        controller = startApp();
        ConsoleProviders.install();
        clock = System.nanoTime();
        for (String line; !EOF.equals(line = poll(lines)); ) {
            if (line == null || line.trim().isEmpty()) continue;
            try {
                handle(new JSObject(line));
            } catch (Exception e) {
                host("error", new JSObject().put("message", String.valueOf(e)).put("line", line));
            }
            pump();
        }
        pumpFor(500);
        controller.pause().stop().destroy();
        pumpFor(200);
    }

    private String poll(BlockingQueue<String> lines) throws InterruptedException {
        for (;;) {
            pump();
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            if (line != null) return line;
        }
    }

    private void handle(JSObject line) throws Exception {
        String kind = line.getString("host");
        if (kind == null) {
            JSObject data = line.optJSONObject("data") == null ? new JSObject() : new JSObject(line.getJSONObject("data").toString());
            controller.get().callPlugin(line.getString("plugin", ""), line.getString("method", ""), call(line.opt("id"), data));
            return;
        }
        switch (kind) {
            case "wait":
                pumpFor(line.optLong("ms", 0));
                break;
            case "pick":
                ConsoleProviders.answerPicker(controller.get(), line);
                break;
            case "network":
                ConnectivityManager cm = controller.get().getSystemService(ConnectivityManager.class);
                for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
                    if (line.optBoolean("available", true)) cb.onAvailable(ShadowNetwork.newInstance(line.optInt("id", 100)));
                    else cb.onLost(ShadowNetwork.newInstance(line.optInt("id", 100)));
                }
                break;
            default:
                if (!ConsoleUsb.handle(controller.get(), kind, line)) throw new IllegalArgumentException("unknown host line");
        }
    }

    private void pumpFor(long ms) {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ms);
        while (System.nanoTime() < end) {
            pump();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
        pump();
    }

    /** Lets the system's clock follow real time, runs what is due on the main thread, reports. */
    private void pump() {
        long now = System.nanoTime();
        long ms = TimeUnit.NANOSECONDS.toMillis(now - clock);
        clock += TimeUnit.MILLISECONDS.toNanos(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        services();
        ShadowActivity activity = shadowOf((Activity) controller.get());
        ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
        if (asked != null && asked != lastAsked) {
            lastAsked = asked;
            host("permissionRequest", new JSObject().put("permissions", new JSONArray(Arrays.asList(asked.requestedPermissions))));
        }
    }

    /** The system's part for services the app starts and stops: create, start, stop, destroy. */
    private void services() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent started; (started = app.getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> sc = services.get(name);
            if (sc != null) {
                sc.withIntent(started).startCommand(0, 0);
                continue;
            }
            sc = Robolectric.buildService(serviceClass(name), started).create().startCommand(0, 0);
            services.put(name, sc);
            JSObject line = new JSObject().put("name", simpleName(started)).put("state", "started");
            Notification n = shadowOf(sc.get()).getLastForegroundNotification();
            if (n != null) {
                line.put("foreground", true)
                        .put("title", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                        .put("text", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            }
            host("service", line);
        }
        for (Intent stopped; (stopped = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> sc = services.remove(stopped.getComponent().getClassName());
            if (sc == null) continue;
            sc.destroy();
            host("service", new JSObject().put("name", simpleName(stopped)).put("state", "stopped"));
        }
    }

    private static String simpleName(Intent service) {
        String name = service.getComponent().getClassName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
