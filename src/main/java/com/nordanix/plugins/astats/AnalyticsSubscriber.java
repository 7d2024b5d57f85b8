/*
 * The subscription turns each matching intent's extras into one logEvent call on the backend it
 * was given; the receiver is held by the event bus under the caller's key.
 */
package com.nordanix.plugins.astats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.nordanix.plugins.astats.util.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the events that other parts of the app publish on the event bus: an intent with the action
 * ACTION_LOG_EVENT and the extras phylum, class, order, family (strings), genus, species (ints)
 * and data (a JSON object as a string), each optional.
 */
public class AnalyticsSubscriber {

    public static final String ACTION_LOG_EVENT = "com.nordanix.plugins.astats.LOG_EVENT";

    /**
     * Subscribes under the key, which unsubscribing the bus later takes away.
     */
    public static void subscribe(EventBus eventBus, Object key, final AnalyticsImpl analytics) {
        eventBus.subscribe(key, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String data = intent.getStringExtra("data");
                try {
                    analytics.logEvent(intent.getStringExtra("phylum"), intent.getStringExtra("class"),
                            intent.getStringExtra("order"), intent.getStringExtra("family"),
                            intent.hasExtra("genus") ? intent.getIntExtra("genus", 0) : null,
                            intent.hasExtra("species") ? intent.getIntExtra("species", 0) : null,
                            data != null ? new JSONObject(data) : null);
                } catch (JSONException e) {
                    // Malformed JSON is rethrown unchecked from onReceive, and the event is not
                    // logged.
                    throw new IllegalArgumentException(e);
                }
            }
        }, new IntentFilter(ACTION_LOG_EVENT));
    }
}
