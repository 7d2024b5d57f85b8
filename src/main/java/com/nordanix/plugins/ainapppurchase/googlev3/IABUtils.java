/*
 * Static helpers for the billing service's answers: they read response codes from a Bundle or an
 * Intent, turn codes into text, and read fields from purchase JSON with defaults for missing
 * values.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the billing service's answers: response codes, their descriptions and purchase JSON.
 */
class IABUtils {

    /**
     * Indexed by response code, from 0 to 8.
     */
    private static final String[] RESPONSE_DESCRIPTIONS = { "OK", "User canceled", "Service unavailable",
            "Billing unavailable", "Item unavailable", "Developer error", "Error", "Item already owned",
            "Item not owned" };

    /**
     * The RESPONSE_CODE of a billing answer; the service leaves it out when it is 0 (OK).
     */
    static long getResponseCodeFromBundle(Bundle bundle) {
        Object code = bundle.get("RESPONSE_CODE");
        // The code may arrive as any Number, such as Integer or Long; anything else throws
        // ClassCastException.
        return code == null ? 0 : ((Number) code).longValue();
    }

    static int getResponseCodeFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // An intent without extras counts as OK.
        return extras == null ? 0 : (int) getResponseCodeFromBundle(extras);
    }

    static String getResponseDesc(long code) {
        // Code 7 gives "7:Item already owned", while 12 gives "12:Unknown" and -1 gives
        // "-1:Unknown".
        String desc = (code >= 0 && code < RESPONSE_DESCRIPTIONS.length) ? RESPONSE_DESCRIPTIONS[(int) code] : "Unknown";
        return code + ":" + desc;
    }

    /**
     * The string under key in the JSON text, or null when it is missing or the text is no JSON.
     */
    static String getValueFromJSON(String key, String json) {
        try {
            return getString(new JSONObject(json), key, null);
        } catch (JSONException e) {
            return null;
        }
    }

    static String getString(JSONObject json, String key, String def) {
        // isNull is true both for a missing key and for JSON null, and both give def; other values
        // come back as text, so 5 gives "5".
        return json.isNull(key) ? def : json.optString(key);
    }

    static int getInt(JSONObject json, String key, int def) {
        // def is returned when the key is missing or its value cannot be read as a number.
        return json.optInt(key, def);
    }
}
