/*
 * Process-wide EventBus singleton that registers receivers with the support library's
 * LocalBroadcastManager and also keeps them in lists by key. subscribe adds the receiver to its
 * key's list and then registers it; unsubscribe removes the whole list and unregisters each
 * receiver in it. Every method holds the object's lock, so concurrent calls cannot corrupt the
 * map.
 */
package com.nordanix.plugins.astats.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The event bus of the application, carried by its LocalBroadcastManager: publishers send their
 * intents with LocalBroadcastManager.sendBroadcast.
 */
public class LocalBroadcastManagerEventBus implements EventBus {

    /**
     * Created on the first getInstance call and never replaced, so that first caller's context
     * sets the manager for the life of the process.
     */
    private static LocalBroadcastManagerEventBus sInstance;

    private final LocalBroadcastManager mManager;
    /**
     * Keys are matched by equals and hashCode. A receiver subscribed twice under one key is listed
     * twice and registered twice.
     */
    private final Map<Object, List<BroadcastReceiver>> mReceivers = new HashMap<>();

    private LocalBroadcastManagerEventBus(Context context) {
        mManager = LocalBroadcastManager.getInstance(context);
    }

    public static synchronized EventBus getInstance(Context context) {
        if (sInstance == null) {
            // Keeps the application context rather than the caller's, so a short-lived activity is
            // not held by the singleton.
            sInstance = new LocalBroadcastManagerEventBus(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public synchronized void subscribe(Object key, BroadcastReceiver receiver, IntentFilter filter) {
        List<BroadcastReceiver> receivers = mReceivers.get(key);
        if (receivers == null) {
            receivers = new ArrayList<>();
            mReceivers.put(key, receivers);
        }
        receivers.add(receiver);
        mManager.registerReceiver(receiver, filter);
    }

    @Override
    public synchronized void unsubscribe(Object key) {
        // The key is removed before its receivers are unregistered, so unsubscribing the same key
        // again, or a key never subscribed, does nothing.
        List<BroadcastReceiver> receivers = mReceivers.remove(key);
        if (receivers != null) {
            for (BroadcastReceiver receiver : receivers) {
                mManager.unregisterReceiver(receiver);
            }
        }
    }
}
