/*
 * Test driver for MainActivity. It starts the activity, records every plugin event in a list, and
 * sends plugin calls through callPlugin with an answer object that completes a future. resolve and
 * reject wait for that future and fail the test on the other outcome, while event searches the
 * recorded events. Both wait through pumpUntil, which runs due main-looper work every 5 ms until a
 * condition holds or 20 seconds pass.
 */
package de.calravex.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import org.json.JSONException;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** MainActivity as the console starts it; calls go through the bridge, events are recorded. */
final class AppHarness {
    final ActivityController<MainActivity> controller = Console.startApp();
    /**
     * The listener writes to this list and event() reads it, and each access synchronizes on the
     * list itself.
     */
    final List<JSObject> events = new ArrayList<>();

    AppHarness() {
        // Each event is stored as {plugin, event, data} so that event() can match by event name
        // and by data.
        controller.get().setEventListener((plugin, event, data) -> {
            synchronized (events) {
                events.add(new JSObject().put("plugin", plugin).put("event", event).put("data", data));
            }
        });
    }

    MainActivity activity() {
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    <T extends Plugin> T plugin(String name) {
        // Reads the activity's private plugins field and yields null for an unknown name. The
        // unchecked cast fails only where the caller uses the result as the wrong type.
        return (T) ((Map<String, Plugin>) ReflectionHelpers.getField(activity(), "plugins")).get(name);
    }

    /** The call's answer: {"resolve": data} or {"reject": {message, code}}. */
    CompletableFuture<JSObject> call(String plugin, String method, String json) {
        // Completed by whichever answer callback fires first, because a CompletableFuture ignores
        // any later complete.
        CompletableFuture<JSObject> answer = new CompletableFuture<>();
        try {
            activity().callPlugin(plugin, method, new PluginCall(new JSObject(json), new PluginCall.Answer() {
                @Override
                public void resolve(JSObject data) {
                    answer.complete(new JSObject().put("resolve", data));
                }

                @Override
                public void reject(String message, String code) {
                    answer.complete(new JSObject().put("reject", new JSObject().put("message", message).put("code", code)));
                }
            }));
        } catch (JSONException e) {
            // Malformed test JSON surfaces as IllegalArgumentException, which keeps it apart from
            // a plugin rejection.
            throw new IllegalArgumentException(e);
        }
        return answer;
    }

    JSObject resolve(String plugin, String method, String json) {
        JSObject answer = await(call(plugin, method, json));
        // The failure message carries the whole answer, including the rejection's message and
        // code.
        if (!answer.has("resolve")) fail(method + " rejected: " + answer);
        return (JSObject) answer.opt("resolve");
    }

    JSObject reject(String plugin, String method, String json) {
        JSObject answer = await(call(plugin, method, json));
        if (!answer.has("reject")) fail(method + " resolved: " + answer);
        return (JSObject) answer.opt("reject");
    }

    JSObject await(CompletableFuture<JSObject> answer) {
        // Pumping the main looper lets answers posted to the main thread run. join then returns at
        // once because the future is already done.
        pumpUntil(answer::isDone);
        return answer.join();
    }

    /** The data of the first event of that name whose data matches; waits up to 20 s. */
    JSObject event(String name, Predicate<JSObject> match) {
        // A one-element array is used because the lambda below cannot assign a local variable.
        JSObject[] found = new JSObject[1];
        pumpUntil(() -> {
            synchronized (events) {
                // Scans every event recorded since the harness started, so an event that arrived
                // before this call still matches, and the earliest match wins.
                for (JSObject e : events) {
                    JSObject data = (JSObject) e.opt("data");
                    if (name.equals(e.optString("event")) && match.test(data)) {
                        found[0] = data;
                        return true;
                    }
                }
                return false;
            }
        });
        assertNotNull(found[0]);
        return found[0];
    }

    static Predicate<JSObject> has(String key, Object value) {
        // Compares with equals against the stored object, so a missing key never matches and the
        // boxed type must agree; for example, Integer 1 does not equal Long 1.
        return d -> value.equals(d.opt(key));
    }

    /** Runs the main looper's due work while background threads finish. */
    static void pumpUntil(BooleanSupplier done) {
        // The 20 000 ms deadline counts from the first check. The condition is tested before each
        // idle, so a condition that already holds returns immediately.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // idle runs only tasks already due on the paused main looper and does not advance its
            // clock.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives background threads time to post work or complete futures
                // before the next poll.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
