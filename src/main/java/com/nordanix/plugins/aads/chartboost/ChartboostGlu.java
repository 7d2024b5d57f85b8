/*
 * Wraps the Chartboost SDK behind static calls so the host can start it, show interstitials, stop
 * it and route back-key events to it. init runs the SDK start and its onCreate/onStart calls on
 * the UI thread and sets the shared initialized flag, which every other method checks first. When
 * Chartboost consumes a back key-down, onKeyDown records it so that onKeyUp also swallows the
 * matching key-up. onResume clears that record.
 */
package com.nordanix.plugins.aads.chartboost;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Libraries.CBLogging;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.util.Common;

import java.util.concurrent.ExecutionException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ChartboostGlu {
    private static final XLogger sLog = XLoggerFactory.getXLogger(ChartboostGlu.class);

    /**
     * Set only inside the UI-thread runnable, after the SDK has been started, and cleared by
     * destroy.
     */
    private static boolean sInitialized;
    private static AAdsPlatformEnvironment sPlatformEnvironment;
    /**
     * True between a back key-down that Chartboost consumed and the key-up that follows it.
     */
    private static boolean sChartboostBackKeyHandled;

    public static void init(final AAdsPlatformEnvironment platformEnvironment, final String appId,
            final String appSignature) {
        sLog.entry(appId, appSignature);
        // An empty app id or signature makes init do nothing, with no error logged, so show keeps
        // refusing.
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appSignature)) {
            sPlatformEnvironment = platformEnvironment;
            sChartboostBackKeyHandled = false;
            try {
                // The calls run in the order start, onCreate, onStart, and the flag is set last,
                // so a throw partway through leaves the wrapper uninitialized.
                Common.runOnUIThreadBlocking(new Runnable() {
                    @Override
                    public void run() {
                        Chartboost.startWithAppId(sPlatformEnvironment.getCurrentActivity(), appId, appSignature);
                        if (sLog.isDebugEnabled()) {
                            Chartboost.setLoggingLevel(CBLogging.Level.ALL);
                        }

                        Chartboost.onCreate(sPlatformEnvironment.getCurrentActivity());
                        Chartboost.onStart(sPlatformEnvironment.getCurrentActivity());
                        sInitialized = true;
                    }
                });
            } catch (ExecutionException e) {
                // Logs the exception's cause, which is what went wrong inside the runnable.
                sLog.error("init() failed", e.getCause());
            } catch (InterruptedException e) {
                sLog.error("init() was interrupted", e);
            }
        }
    }

    public static void show(final String placement) {
        sLog.entry(placement);
        if (!sInitialized) {
            sLog.error("ChartboostGlu.show called before init()");
            return;
        }

        // Posted to the UI thread without waiting, so show returns before the interstitial
        // appears.
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Chartboost.showInterstitial(placement);
            }
        });
    }

    public static void destroy() {
        sLog.entry();
        if (sInitialized) {
            // Cleared before the SDK calls, so show and the key handlers stop at once even if
            // onStop or onDestroy throws.
            sInitialized = false;
            Chartboost.onStop(sPlatformEnvironment.getCurrentActivity());
            Chartboost.onDestroy(sPlatformEnvironment.getCurrentActivity());
        }
    }

    //Method to handle back button press events
    //Returns false when Chartboost is not initialized
    public static boolean onBackPressed() {
        if (sInitialized) return Chartboost.onBackPressed();
        else return false;
    }

    public static void onResume(Context activity) {
        if (sInitialized) {
            // Drops a record left from a key-down whose key-up never arrived here, so the next
            // key-up is not swallowed.
            sChartboostBackKeyHandled = false;
        }
    }

    public static boolean onKeyUp(Context activity, int keyCode, KeyEvent event) {
        boolean ret = false;
        if (sInitialized && sChartboostBackKeyHandled) {
            sChartboostBackKeyHandled = false;
            ret = true;
        }

        return ret;
    }

    public static boolean onKeyDown(Context activity, int keyCode, KeyEvent event) {
        boolean ret = false;
        // Calls this class's onBackPressed, which returns whether Chartboost handled the press;
        // only then are the down event and its later key-up consumed.
        if (sInitialized && keyCode == KeyEvent.KEYCODE_BACK && onBackPressed()) {
            sChartboostBackKeyHandled = true;
            ret = true;
        }

        return ret;
    }
}
