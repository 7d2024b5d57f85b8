/*
 * Callback that LocalBroadcastManagerEventBus wraps in a receiver; it gets the receiver's context
 * and intent unchanged.
 */
package com.nordanix.plugins.aads.util;

import android.content.Context;
import android.content.Intent;

/**
 * Receives what LocalBroadcastManagerEventBus publishes.
 */
public interface Subscriber {

    void onReceive(Context context, Intent intent);
}
