/*
 * Wraps JSONObject.put so callers need not catch JSONException, and adds conditional puts that
 * skip empty strings and null integers in JSON objects and in string maps.
 */
package com.nordanix.plugins.astats.util;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts values into JSON objects and maps without checked exceptions.
 */
public class Misc {

    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // The checked exception is rethrown unchecked with its cause, for example when a NaN
            // or infinite double is put.
            throw new IllegalArgumentException(e);
        }
    }

    public static void putIf(JSONObject json, boolean condition, String key, Object value) {
        if (condition) {
            // When the condition is false, nothing is written.
            put(json, key, value);
        }
    }

    public static void putIfNotEmpty(JSONObject json, String key, String value) {
        // TextUtils.isEmpty treats null and empty strings alike, so both are skipped.
        putIf(json, !TextUtils.isEmpty(value), key, value);
    }

    public static void putIfNotEmpty(JSONObject json, String key, Integer value) {
        // For an Integer only null counts as empty, so zero is still written.
        putIf(json, value != null, key, value);
    }

    public static void putIfNotEmpty(Map<String, String> map, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }
}
