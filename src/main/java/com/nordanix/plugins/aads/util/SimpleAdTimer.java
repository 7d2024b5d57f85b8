/*
 * Remembers per placement when it was last shown, on the elapsed-realtime clock, and allows it
 * again once the interval has passed; both methods share one lock.
 */
package com.nordanix.plugins.aads.util;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * A placement may be shown again once the interval has passed since it was last shown.
 */
public class SimpleAdTimer implements AdTimer {

    private final long mIntervalMs;
    private final Map<String, Long> mShown = new HashMap<String, Long>();

    public SimpleAdTimer(long intervalMs) {
        mIntervalMs = intervalMs;
    }

    @Override
    public synchronized boolean canShow(String placement) {
        Long shown = mShown.get(placement);
        // A placement never shown may always show. With an interval of 30000 ms and a show at
        // 100000, canShow is false at 120000 (20000 passed) and true from 130000 on.
        return shown == null || SystemClock.elapsedRealtime() - shown >= mIntervalMs;
    }

    @Override
    public synchronized void onShown(String placement) {
        mShown.put(placement, SystemClock.elapsedRealtime());
    }
}
