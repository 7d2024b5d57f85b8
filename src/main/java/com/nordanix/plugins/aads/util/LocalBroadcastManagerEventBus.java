/*
 * Wraps each Subscriber in a BroadcastReceiver registered with one process-wide
 * LocalBroadcastManager, and remembers it under the caller's key so it can be found and
 * unregistered later. subscribe and unsubscribe share the key map under the instance lock, while
 * publish goes straight to the manager.
 */
package com.nordanix.plugins.aads.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * An in-app event bus over the local broadcast manager: published intents reach the subscribers
 * on the UI thread. Each subscription is known by its key.
 */
public class LocalBroadcastManagerEventBus {

    /**
     * Created on the first getInstance call; any Context passed on later calls is ignored.
     */
    private static LocalBroadcastManagerEventBus sInstance;

    private final LocalBroadcastManager mManager;
    /**
     * Keys are matched by equals and hashCode, and each key holds at most one receiver.
     */
    private final Map<Object, BroadcastReceiver> mReceivers = new HashMap<Object, BroadcastReceiver>();

    private LocalBroadcastManagerEventBus(LocalBroadcastManager manager) {
        mManager = manager;
    }

    public static synchronized LocalBroadcastManagerEventBus getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocalBroadcastManagerEventBus(LocalBroadcastManager.getInstance(context));
        }
        return sInstance;
    }

    public void publish(Intent intent) {
        mManager.sendBroadcast(intent);
    }

    public synchronized void subscribe(Object key, final Subscriber subscriber, IntentFilter filter) {
        // Subscribing again with a key drops its old receiver first, so one key never leaves two
        // receivers registered.
        unsubscribe(key);
        // The wrapper lets Subscriber stay a plain interface while the manager needs a
        // BroadcastReceiver.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                subscriber.onReceive(context, intent);
            }
        };
        mReceivers.put(key, receiver);
        mManager.registerReceiver(receiver, filter);
    }

    public synchronized void unsubscribe(Object key) {
        // An unknown key, or one already unsubscribed, removes nothing and the call does nothing.
        BroadcastReceiver receiver = mReceivers.remove(key);
        if (receiver != null) {
            mManager.unregisterReceiver(receiver);
        }
    }
}
