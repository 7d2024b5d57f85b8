/*
 * Stand-in for the Chartboost SDK 5.x (not served by any repository): a started session shows an
 * interstitial for a location only when one is cached there (tests cache them), and records each
 * one shown.
 */
package com.chartboost.sdk;

import android.app.Activity;

import com.chartboost.sdk.Libraries.CBLogging;

import java.util.ArrayList;
import java.util.List;

public class Chartboost {

    private static boolean sStarted;
    private static final List<String> sCached = new ArrayList<String>();
    private static final List<String> sShown = new ArrayList<String>();

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        // The app id and signature are ignored, so any values start the session; the real SDK uses
        // them to identify the app to Chartboost.
        sStarted = true;
    }

    public static void setLoggingLevel(CBLogging.Level level) {
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
        sStarted = false;
    }

    /** True when it closed an interstitial on screen; one shown here is gone at once. */
    public static boolean onBackPressed() {
        return false;
    }

    /** Makes one interstitial available for the location. */
    public static synchronized void cacheInterstitial(String location) {
        sCached.add(location);
    }

    public static synchronized void showInterstitial(String location) {
        if (sStarted && sCached.remove(location)) {
            sShown.add(location);
        }
    }

    /** The locations shown so far, oldest first. */
    public static synchronized List<String> shown() {
        return new ArrayList<String>(sShown);
    }
}
