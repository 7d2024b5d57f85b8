/*
 * Holds one deadline on the elapsed-realtime clock, which keeps counting in deep sleep and ignores
 * wall-clock changes.
 */
package com.nordanix.plugins.aads.util;

import android.os.SystemClock;

/**
 * Runs from start until the time given has passed or it is cancelled.
 */
public class KitchenTimer {

    private long mEnd;

    public void start(long ms) {
        mEnd = SystemClock.elapsedRealtime() + ms;
    }

    public void cancel() {
        // No elapsed-realtime reading is below zero, so after cancel, as before the first start,
        // isRunning is false.
        mEnd = 0;
    }

    public boolean isRunning() {
        return SystemClock.elapsedRealtime() < mEnd;
    }
}
