/*
 * The JSON is parsed once, in the constructor, and only for a 2xx status, so on a failed answer
 * the getters read an empty object and give defaults.
 */
package de.blinkt.openvpn.activities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A verify server answer. A 2xx answer passes, and its body is JSON named like the push data:
 * remainingValidity (milliseconds), server_encrypted and reseller. Any other body is the text to
 * show.
 */
public class AuthResponse {

    public final boolean passed;
    private final int statusCode;
    private final String body;
    private final JSONObject json;

    public AuthResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
        this.passed = statusCode >= 200 && statusCode < 300;
        this.json = passed ? parse(body) : new JSONObject();
    }

    private static JSONObject parse(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String response() {
        return body;
    }

    public Long validity() {
        // optLong gives 0 for a missing or non-numeric value; the boxed result is never null.
        return json.optLong("remainingValidity");
    }

    public String getServer() {
        return json.optString("server_encrypted");
    }

    public String getReseller() {
        // has is checked first because optString turns a missing key into an empty string, and
        // null lets callers tell an absent reseller apart.
        return json.has("reseller") ? json.optString("reseller") : null;
    }
}
