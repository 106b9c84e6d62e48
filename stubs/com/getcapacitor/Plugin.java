// Stand-in for Capacitor's Plugin base class: what a plugin gets from the bridge that hosts it.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Plugin {

    private BridgeActivity bridge;
    private String name;

    void attach(BridgeActivity bridge, String name) {
        this.bridge = bridge;
        this.name = name;
    }

    public Context getContext() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge;
    }

    /** Called once after the bridge created the plugin. */
    public void load() {
    }

    protected void handleOnNewIntent(Intent intent) {
    }

    protected void handleOnDestroy() {
    }

    /** Hands an event to whoever listens on the bridge. */
    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyListeners(name, eventName, data);
    }

    /** Starts the activity; its result goes to this plugin's {@code @ActivityCallback} callbackName. */
    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startForResult(this, call, intent, callbackName);
    }
}
