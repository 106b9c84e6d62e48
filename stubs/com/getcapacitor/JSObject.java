// Stand-in for Capacitor's JSObject: a JSONObject whose put and get do not throw.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class JSObject extends JSONObject {

    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    /** Copies an object read from JSON; nested objects stay plain JSONObjects. */
    static JSObject from(JSONObject o) {
        JSObject out = new JSObject();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String k = keys.next();
            out.put(k, o.opt(k));
        }
        return out;
    }

    @Override
    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object v = opt(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    public Integer getInteger(String key) {
        Object v = opt(key);
        return v instanceof Number ? ((Number) v).intValue() : null;
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            // Capacitor's JSObject put methods catch the JSONException and return the object
            // unchanged, but this stub throws IllegalArgumentException instead, for example for a
            // NaN or infinite double.
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, int value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, long value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, double value) {
        return put(key, (Object) value);
    }
}
