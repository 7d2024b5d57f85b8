/*
 * Stand-in for the TrialPay SDK (not served by any repository): one manager per app with its
 * touchpoints, listeners and balances; opened offer walls are recorded. No offer is completed
 * here, so a touchpoint's balance stays 0 unless a test gives it one (addBalance). The balances
 * are kept for the process, and a balance check tells the listeners of each one still held.
 */
package com.trialpay.android.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TrialpayManager {

    public abstract static class EventListener {

        public void onBalanceUpdate(String touchpointName) {
        }
    }

    private static TrialpayManager sInstance;

    private final String mSid = UUID.randomUUID().toString();
    private final Map<String, String> mVics = new HashMap<String, String>();
    private final Map<String, Integer> mBalances = new HashMap<String, Integer>();
    private final List<EventListener> mListeners = new ArrayList<EventListener>();
    private final List<String> mShown = new ArrayList<String>();

    public static synchronized TrialpayManager getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new TrialpayManager();
        }
        return sInstance;
    }

    public synchronized void registerVic(String touchpointName, String vic) {
        mVics.put(touchpointName, vic);
    }

    /** Checks the balances later on the main thread, so listeners added right after hear them. */
    public void initiateBalanceChecks() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<String> touchpoints;
                synchronized (TrialpayManager.this) {
                    touchpoints = new ArrayList<String>(mBalances.keySet());
                }
                for (String touchpointName : touchpoints) {
                    balanceUpdated(touchpointName);
                }
            }
        });
    }

    public synchronized void addEventListener(EventListener listener) {
        mListeners.add(listener);
    }

    public synchronized void removeEventListener(EventListener listener) {
        mListeners.remove(listener);
    }

    /** The user earns the amount on the touchpoint; the listeners are told its balance changed. */
    public void addBalance(String touchpointName, int amount) {
        synchronized (this) {
            Integer balance = mBalances.get(touchpointName);
            mBalances.put(touchpointName, (balance != null ? balance : 0) + amount);
        }
        balanceUpdated(touchpointName);
    }

    private void balanceUpdated(String touchpointName) {
        List<EventListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<EventListener>(mListeners);
        }
        for (EventListener listener : listeners) {
            listener.onBalanceUpdate(touchpointName);
        }
    }

    public String getSid() {
        return mSid;
    }

    /**
     * Only records the touchpoint, unlike TrialPay, which opens its offer wall.
     */
    public synchronized void open(String touchpointName) {
        mShown.add(touchpointName);
    }

    /** The touchpoints opened so far, oldest first. */
    public synchronized List<String> shown() {
        return new ArrayList<String>(mShown);
    }

    /** Takes the touchpoint's balance, leaving 0. */
    public synchronized int withdrawBalance(String touchpointName) {
        Integer balance = mBalances.remove(touchpointName);
        return balance != null ? balance : 0;
    }
}
