/*
 * Each AnalyticsImpl call adds to one long under its key through a synchronized read-add-write;
 * stopSession adds nothing.
 */
package com.nordanix.plugins.astats;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordanix.plugins.astats.util.Conversion;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * Keeps running totals in shared preferences, where other parts of the app can read them: the
 * sessions started, the events logged and the revenue in US cents.
 */
public class SharedPreferencesAnalytics implements AnalyticsImpl {

    public static final String KEY_SESSIONS = "sessions";
    public static final String KEY_EVENTS = "events";
    public static final String KEY_REVENUE_CENTS = "revenue_cents";

    private final SharedPreferences mPreferences;

    public SharedPreferencesAnalytics(Context context, SharedPreferences preferences) {
        mPreferences = preferences;
    }

    @Override
    public void startSession(boolean appStart) {
        // Every start counts once, whether or not appStart is set.
        add(KEY_SESSIONS, 1);
    }

    @Override
    public void stopSession() {
    }

    @Override
    public void logEvent(String phylum, String classCode, String orderCode, String familyCode, Integer genus, Integer species, JSONObject data) {
        // Only the count grows; the event's codes and data are not stored.
        add(KEY_EVENTS, 1);
    }

    @Override
    public void trackRevenueInUsd(BigDecimal priceInUsd, String transactionId, String itemType, String itemCode, JSONObject data) {
        // The total stays in the units Conversion.usdToCents returns, so its key holds a long, not
        // a decimal.
        add(KEY_REVENUE_CENTS, Conversion.usdToCents(priceInUsd));
    }

    private synchronized void add(String key, long amount) {
        // synchronized keeps two calls on this instance from reading the same old value; with 4
        // stored events a logEvent stores 5. apply updates memory at once and writes to disk
        // later.
        mPreferences.edit().putLong(key, mPreferences.getLong(key, 0) + amount).apply();
    }
}
