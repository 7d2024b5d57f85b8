/*
 * Keeps the environment, callbacks and debug flag given to init in package-visible statics that
 * AJTUtil reads, and counts the run. Each advertising helper queries Google Play services on its
 * own through the current activity and turns any failure into null or false.
 */
package com.nordanix.plugins.ajavatools;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Entry point of the Java tools: the platform environment, the game's callbacks and the
 * advertising id.
 */
public class AJavaTools {

    private static final XLogger sLog = XLoggerFactory.getXLogger(AJavaTools.class);

    /**
     * Null until init runs; the helpers here and in AJTUtil need it set.
     */
    static AJavaToolsPlatformEnvironment sPlatformEnvironment;
    static AJavaToolsCallbacks sCallbacks;
    static boolean sDebug;

    /**
     * Called once per start of the game; counts the run.
     */
    public static void init(AJavaToolsPlatformEnvironment platformEnvironment, AJavaToolsCallbacks callbacks, boolean debug) {
        sPlatformEnvironment = platformEnvironment;
        sCallbacks = callbacks;
        sDebug = debug;
        // Counted on every init, so calling init twice in one start counts two runs.
        AJTUtil.countRun(platformEnvironment.getCurrentActivity());
    }

    /**
     * The Google advertising id, or null when the advertising-id service is not available. Blocks:
     * not for the main thread.
     */
    public static String getAdvertisingId() {
        AdvertisingIdClient.Info info = getAdvertisingIdInfo();
        return info != null ? info.getId() : null;
    }

    /**
     * Whether the user limited ad tracking; false when the advertising-id service is not available.
     */
    public static boolean getAdvertisingIdOptOutFlag() {
        AdvertisingIdClient.Info info = getAdvertisingIdInfo();
        // This is a separate service call from getAdvertisingId, so asking for both queries the
        // service twice.
        return info != null && info.isLimitAdTrackingEnabled();
    }

    private static AdvertisingIdClient.Info getAdvertisingIdInfo() {
        try {
            // Any exception, such as the service being missing or the call being made on the main
            // thread, is logged and gives null.
            return AdvertisingIdClient.getAdvertisingIdInfo(sPlatformEnvironment.getCurrentActivity());
        } catch (Exception e) {
            sLog.warn("Advertising id not available: {}", e.toString());
            return null;
        }
    }
}
