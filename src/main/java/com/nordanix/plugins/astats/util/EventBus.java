/*
 * Contract for the LocalBroadcastManager-backed bus: callers pass unsubscribe the same key they
 * used to subscribe.
 */
package com.nordanix.plugins.astats.util;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/**
 * In-app bus of intents. Receivers are subscribed under a key, and unsubscribing the key removes
 * all of them.
 */
public interface EventBus {

    void subscribe(Object key, BroadcastReceiver receiver, IntentFilter filter);

    void unsubscribe(Object key);
}
