/*
 * Keeps one registry per owner class, created on first request and kept for the life of the
 * process. Each registry maps a registered receiver to the LocalBroadcastManager it was registered
 * with. A receiver can then be unregistered alone through the Disposable returned at registration,
 * or together with the rest of the owner's receivers through unregisterAll. All access to a
 * registry's map is under that registry's lock.
 */
package com.nordanix.plugins.aads.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the local receivers that one owner class registers, so they can be unregistered one by one
 * or all together.
 */
public class LocalBroadcastManagerUtil {

    /**
     * Handle that undoes one registration.
     */
    public interface Disposable {

        void dispose();
    }

    private static final Map<Class<?>, LocalBroadcastManagerUtil> sInstances = new HashMap<Class<?>, LocalBroadcastManagerUtil>();

    /**
     * Keyed by the receiver itself, so registering the same receiver again replaces its entry.
     */
    private final Map<BroadcastReceiver, LocalBroadcastManager> mReceivers = new HashMap<BroadcastReceiver, LocalBroadcastManager>();

    public static synchronized LocalBroadcastManagerUtil getInstance(Class<?> owner) {
        LocalBroadcastManagerUtil instance = sInstances.get(owner);
        if (instance == null) {
            instance = new LocalBroadcastManagerUtil();
            sInstances.put(owner, instance);
        }
        return instance;
    }

    public synchronized Disposable registerReceiver(Context context, final BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(receiver, filter);
        // Storing the manager lets unregistration use the same manager even when the caller no
        // longer has the Context.
        mReceivers.put(receiver, manager);
        return new Disposable() {
            @Override
            public void dispose() {
                // Calling dispose after unregisterAll, or calling it twice, finds no entry and
                // does nothing.
                unregister(receiver);
            }
        };
    }

    public synchronized void unregisterAll() {
        for (Map.Entry<BroadcastReceiver, LocalBroadcastManager> entry : mReceivers.entrySet()) {
            entry.getValue().unregisterReceiver(entry.getKey());
        }
        // Cleared after the loop rather than inside it, since removing while iterating the entry
        // set would throw ConcurrentModificationException.
        mReceivers.clear();
    }

    private synchronized void unregister(BroadcastReceiver receiver) {
        LocalBroadcastManager manager = mReceivers.remove(receiver);
        if (manager != null) {
            manager.unregisterReceiver(receiver);
        }
    }
}
