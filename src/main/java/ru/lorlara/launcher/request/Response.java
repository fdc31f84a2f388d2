/*
 * Wraps a JSON reply so callers can check success and read fields without handling exceptions,
 * since the getters fall back to fixed defaults for keys that are missing or of the wrong type.
 */
package ru.lorlara.launcher.request;

import org.json.JSONObject;

import ru.lorlara.launcher.utils.LogHelper;

/**
 * Response wrapper
 */
public class Response {

    private boolean success;
    private JSONObject data;

    public Response(boolean success) {
        this.success = success;
        this.data = new JSONObject();
    }

    public Response(JSONObject json) {
        this.data = json;
        // An explicit "success" field wins; without one, success is true exactly when there is no
        // "error" key, so {} gives true and {"error":"x"} gives false.
        this.success = json.optBoolean("success", !json.has("error"));
    }

    /**
     * Parse response string
     */
    public static Response parse(String responseStr) {
        if (responseStr == null || responseStr.isEmpty()) {
            // Null, empty or unparseable text yields a failed response over an empty object, so
            // every getter returns its default.
            return new Response(false);
        }

        try {
            JSONObject json = new JSONObject(responseStr);
            return new Response(json);
        } catch (Exception e) {
            LogHelper.error("Failed to parse response", e);
            return new Response(false);
        }
    }

    /**
     * Check if success
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Get string value
     */
    public String getString(String key) {
        return data.optString(key, "");
    }

    /**
     * Get int value
     */
    public int getInt(String key) {
        return data.optInt(key, 0);
    }

    /**
     * Get boolean value
     */
    public boolean getBoolean(String key) {
        return data.optBoolean(key, false);
    }
}
