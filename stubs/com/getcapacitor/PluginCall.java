// Stand-in for Capacitor's PluginCall: one call from the web layer, its options and its answer.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginCall {

    /** Receives the answer of a call. */
    public interface Answer {
        void resolve(JSObject data);

        void reject(String message, String code);
    }

    private final JSObject data;
    private final Answer answer;

    /**
     * Capacitor builds a call from the bridge's message handler and its ids, while this stub takes
     * only the options and an Answer that receives resolve and reject directly.
     */
    public PluginCall(JSObject data, Answer answer) {
        this.data = data;
        this.answer = answer;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return data.getString(key, defaultValue);
    }

    public Integer getInt(String key) {
        return getInt(key, null);
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object v = data.opt(key);
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : defaultValue;
    }

    public Long getLong(String key, Long defaultValue) {
        Object v = data.opt(key);
        return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : defaultValue;
    }

    public Boolean getBoolean(String key) {
        return getBoolean(key, null);
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object v = data.opt(key);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public JSObject getObject(String key) {
        Object v = data.opt(key);
        return v instanceof JSONObject ? JSObject.from((JSONObject) v) : null;
    }

    public JSArray getArray(String key) {
        Object v = data.opt(key);
        if (!(v instanceof JSONArray)) return null;
        JSArray out = new JSArray();
        for (int i = 0; i < ((JSONArray) v).length(); i++) out.put(((JSONArray) v).opt(i));
        return out;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        answer.resolve(result);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, String code) {
        answer.reject(message, code);
    }
}
