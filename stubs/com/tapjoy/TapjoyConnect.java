/*
 * Stand-in for the Tapjoy SDK 10.x: the connection, the offer wall and the record of what was
 * shown ("offerwall", or an event's name).
 */
package com.tapjoy;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TapjoyConnect {

    private static TapjoyConnect sInstance;
    private static final List<String> sShown = new ArrayList<String>();

    TapjoyEarnedPointsNotifier mEarnedPointsNotifier;

    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        sInstance = new TapjoyConnect();
    }

    /** Null until connected. */
    public static TapjoyConnect getTapjoyConnectInstance() {
        return sInstance;
    }

    /** What was shown so far, oldest first. */
    public static synchronized List<String> shown() {
        return new ArrayList<String>(sShown);
    }

    static synchronized void record(String shown) {
        sShown.add(shown);
    }

    public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier) {
        mEarnedPointsNotifier = notifier;
    }

    /**
     * Only records here, unlike Tapjoy, which opens its offer wall screen.
     */
    public void showOffers() {
        record("offerwall");
    }
}
