// Stand-in for Capacitor.
package com.getcapacitor;

import org.json.JSONObject;

import java.util.function.BiConsumer;

public class PluginCall {
    private final JSONObject data;
    private final BiConsumer<JSObject, String> answer;

    public PluginCall(JSONObject data, BiConsumer<JSObject, String> answer) {
        this.data = data;
        this.answer = answer;
    }

    public String getString(String name) {
        return data.optString(name, null);
    }

    public Integer getInt(String name) {
        return getInt(name, null);
    }

    public Integer getInt(String name, Integer defaultValue) {
        return data.has(name) ? data.optInt(name) : defaultValue;
    }

    public Double getDouble(String name) {
        // A missing key gives NaN here, unlike Capacitor, which gives null.
        return data.optDouble(name);
    }

    public void resolve(JSObject result) {
        answer.accept(result, null);
    }

    public void reject(String message) {
        answer.accept(null, message);
    }
}
