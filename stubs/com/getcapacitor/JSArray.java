// Stand-in for Capacitor's JSArray: a JSONArray that also gives its items as a list.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class JSArray extends JSONArray {

    public JSArray() {
    }

    public JSArray(String json) throws JSONException {
        super(json);
    }

    public List<Object> toList() {
        List<Object> out = new ArrayList<>(length());
        for (int i = 0; i < length(); i++) out.add(opt(i));
        return out;
    }
}
