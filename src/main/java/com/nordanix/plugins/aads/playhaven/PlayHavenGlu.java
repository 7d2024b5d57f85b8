/*
 * Every public method is static and synchronized on the class, so calls from different threads
 * take turns around sPlayHaven. Methods that need PlayHaven log an error and return when it is
 * absent, while onActivityResult and destroy skip quietly. destroy clears the field, so a later
 * init can build a fresh instance.
 */
package com.nordanix.plugins.aads.playhaven;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.util.AdTimer;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Static wrapper that owns the process's one PlayHaven2x. Without a token and secret init does
 * nothing, and every other method is then a no-op.
 */
public class PlayHavenGlu {
    private static final XLogger sLog = XLoggerFactory.getXLogger(PlayHavenGlu.class);

    /**
     * Null before a successful init and again after destroy.
     */
    private static PlayHaven2x sPlayHaven;

    public static synchronized void init(AAdsPlatformEnvironment platformEnvironment, PlayHaven2x.Callbacks callbacks,
            String token, String secret, boolean debug, AdTimer adTimer) {
        sLog.entry(platformEnvironment, callbacks, token, secret, debug, adTimer);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
            sLog.warn("No PlayHaven token or secret - PlayHaven is off");
            return;
        }
        // Built in a local and published only after its init() returns, so an init that throws
        // leaves sPlayHaven unchanged.
        PlayHaven2x playHaven = new PlayHaven2x(platformEnvironment, callbacks, token, secret, null, adTimer);
        playHaven.init();
        sPlayHaven = playHaven;
    }

    public static synchronized void show(String placement) {
        sLog.entry(placement);
        if (sPlayHaven == null) {
            sLog.error("PlayHavenGlu.show called before init()");
            return;
        }
        sPlayHaven.show(placement);
    }

    public static synchronized void reportResolution(String sku, int quantity, String resolution) {
        sLog.entry(sku, quantity, resolution);
        if (sPlayHaven == null) {
            sLog.error("PlayHavenGlu.reportResolution called before init()");
            return;
        }
        sPlayHaven.reportResolution(sku, quantity, resolution);
    }

    public static synchronized void registerWithGCM() {
        sLog.entry();
        if (sPlayHaven == null) {
            sLog.error("PlayHavenGlu.registerWithGCM called before init()");
            return;
        }
        sPlayHaven.registerWithGCM();
    }

    public static synchronized void deregisterWithGCM() {
        sLog.entry();
        if (sPlayHaven == null) {
            sLog.error("PlayHavenGlu.deregisterWithGCM called before init()");
            return;
        }
        sPlayHaven.deregisterWithGCM();
    }

    /**
     * Called for every activity result, so a missing PlayHaven is not logged as an error here.
     */
    public static synchronized void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        if (sPlayHaven != null) {
            sPlayHaven.onActivityResult(context, requestCode, resultCode, data);
        }
    }

    public static synchronized void destroy() {
        sLog.entry();
        if (sPlayHaven != null) {
            sPlayHaven.destroy();
            sPlayHaven = null;
        }
    }
}
