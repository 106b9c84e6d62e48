// Stand-in for Capacitor's BridgeActivity: creates and loads the registered plugins, routes a call
// to the @PluginMethod of that name, activity results to the named @ActivityCallback, new intents
// and destroy to the plugin hooks, and plugin events to the listener.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BridgeActivity extends Activity {

    /** Receives every event a plugin emits. */
    public interface EventListener {
        void onEvent(String plugin, String event, JSObject data);
    }

    private static final class PendingResult {
        final Plugin plugin;
        final PluginCall call;
        final String callback;

        PendingResult(Plugin plugin, PluginCall call, String callback) {
            this.plugin = plugin;
            this.call = call;
            this.callback = callback;
        }
    }

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, PendingResult> pendingResults = new ConcurrentHashMap<>();
    private final AtomicInteger nextRequestCode = new AtomicInteger(1);
    private volatile EventListener eventListener;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                String name = c.getAnnotation(CapacitorPlugin.class).name();
                p.attach(this, name);
                plugins.put(name, p);
                p.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + c.getName(), e);
            }
        }
    }

    /**
     * Events go only to this one Java listener, whereas Capacitor hands plugin events to
     * JavaScript listeners in the WebView; this stub has no WebView.
     */
    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    /** Calls the plugin's {@code @PluginMethod} of that name; an unknown one rejects. */
    public void callPlugin(String pluginName, String methodName, PluginCall call) {
        Plugin p = plugins.get(pluginName);
        Method m = null;
        if (p != null) {
            for (Method candidate : p.getClass().getMethods()) {
                if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(PluginMethod.class)) {
                    m = candidate;
                }
            }
        }
        if (m == null) {
            call.reject("not implemented: " + pluginName + "." + methodName, "UNIMPLEMENTED");
            return;
        }
        try {
            m.invoke(p, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            call.reject(String.valueOf(e));
        }
    }

    void notifyListeners(String plugin, String event, JSObject data) {
        EventListener l = eventListener;
        if (l != null) l.onEvent(plugin, event, data);
    }

    void startForResult(Plugin plugin, PluginCall call, Intent intent, String callback) {
        int requestCode = nextRequestCode.getAndIncrement();
        pendingResults.put(requestCode, new PendingResult(plugin, call, callback));
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PendingResult pending = pendingResults.remove(requestCode);
        if (pending == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        for (Method m : pending.plugin.getClass().getDeclaredMethods()) {
            if (m.getName().equals(pending.callback) && m.isAnnotationPresent(ActivityCallback.class)) {
                try {
                    m.setAccessible(true);
                    m.invoke(pending.plugin, pending.call, new ActivityResult(resultCode, data));
                } catch (ReflectiveOperationException e) {
                    pending.call.reject(String.valueOf(e));
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (Plugin p : plugins.values()) p.handleOnNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        for (Plugin p : plugins.values()) p.handleOnDestroy();
        super.onDestroy();
    }
}
