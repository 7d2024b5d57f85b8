/*
 * Static state is shared by all calls. The environment field doubles as the connected flag, the
 * callbacks target receives video and points events, and sVideoAds holds each preloaded video
 * event by placement until it is shown. Video calls go in the order preloadVideoAd, then
 * showVideoAd, and each preloaded event is shown at most once. Interstitials need no second step,
 * because EventCallback shows their content as soon as Tapjoy reports it.
 */
package com.nordanix.plugins.aads.tapjoy;

import android.text.TextUtils;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.SimpleReward;
import com.nordanix.plugins.aads.video.EmptyCallbacks;
import com.nordanix.plugins.aads.video.VideoAdsManager;
import com.tapjoy.TJEvent;
import com.tapjoy.TJEventCallback;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyEarnedPointsNotifier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Static wrapper around the Tapjoy SDK: interstitial placements, the offer wall, and video ads
 * reported to the video-ads callbacks. Without an app id and secret key init does not connect;
 * shows are then dropped and video ads fail.
 */
public class TapjoyGlu {
    private static final XLogger sLog = XLoggerFactory.getXLogger(TapjoyGlu.class);
    private static final String SOURCE = "tapjoy";

    /**
     * Set only at the end of a successful init; null means Tapjoy is off.
     */
    private static AAdsPlatformEnvironment sPlatformEnvironment;
    /**
     * Never null, since EmptyCallbacks stands in, so events can be sent without checks.
     */
    private static VideoAdsManager.Callbacks sVideoAdsCallbacks = EmptyCallbacks.INSTANCE;
    /**
     * Tapjoy callbacks may remove entries while callers add them, hence the concurrent map. A
     * second preload of the same placement replaces the first entry.
     */
    private static final Map<String, TJEvent> sVideoAds = new ConcurrentHashMap<String, TJEvent>();

    public static void init(AAdsPlatformEnvironment platformEnvironment, String appId, String secretKey) {
        sLog.entry(appId, secretKey);
        // Cleared first, so a skipped or failing re-init leaves Tapjoy marked off rather than half
        // set up.
        sPlatformEnvironment = null;
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(secretKey)) {
            sLog.warn("No Tapjoy app id or secret key - Tapjoy is off");
            return;
        }
        TapjoyConnect.requestTapjoyConnect(platformEnvironment.getCurrentActivity(), appId, secretKey);
        // Points are earned by watching videos; they are handed out as the default item.
        TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(new TapjoyEarnedPointsNotifier() {
            @Override
            public void earnedTapPoints(int amount) {
                // Each notification becomes one reward of that amount, e.g. 25 points give
                // SimpleReward[tapjoy, 25, hc].
                sVideoAdsCallbacks.onVideoRewardReceived(new SimpleReward(SOURCE, amount, "hc"));
            }
        });
        // Assigned last, after the connection and the notifier are in place, so the other methods
        // proceed only once both are set.
        sPlatformEnvironment = platformEnvironment;
    }

    /**
     * Shows the placement's content if Tapjoy has some.
     */
    public static void show(String placement) {
        sLog.entry(placement);
        if (sPlatformEnvironment == null) {
            sLog.error("TapjoyGlu.show called before init()");
            return;
        }
        // The callback is built with video set to false, so available content is shown at once and
        // nothing is reported.
        new TJEvent(sPlatformEnvironment.getCurrentActivity(), placement, new EventCallback(placement, false)).send();
    }

    /**
     * Shows the offer wall.
     */
    public static void launch() {
        sLog.entry();
        if (sPlatformEnvironment == null) {
            sLog.error("TapjoyGlu.launch called before init()");
            return;
        }
        TapjoyConnect.getTapjoyConnectInstance().showOffers();
    }

    /**
     * Null stops the video events.
     */
    public static void setVideoAdsCallbacks(VideoAdsManager.Callbacks callbacks) {
        sVideoAdsCallbacks = callbacks != null ? callbacks : EmptyCallbacks.INSTANCE;
    }

    public static void preloadVideoAd(String placement) {
        sLog.entry(placement);
        if (sPlatformEnvironment == null) {
            // Fails through the callbacks instead of returning silently, so the caller learns that
            // this video will not arrive.
            sVideoAdsCallbacks.onVideoFailed(SOURCE, placement, new IllegalStateException("Tapjoy is not connected"));
            return;
        }
        TJEvent event = new TJEvent(sPlatformEnvironment.getCurrentActivity(), placement, new EventCallback(placement, true));
        // Stored before send, so showVideoAd can find the event. A no-content reply removes it
        // again.
        sVideoAds.put(placement, event);
        event.send();
    }

    public static void showVideoAd(String placement) {
        sLog.entry(placement);
        // remove rather than get: the placement must be preloaded again before every show.
        TJEvent event = sVideoAds.remove(placement);
        if (event == null) {
            sVideoAdsCallbacks.onVideoFailed(SOURCE, placement, new IllegalStateException("Not preloaded"));
        } else {
            event.showContent();
        }
    }

    /**
     * Interstitial content is shown as soon as it is there; video content waits for showVideoAd,
     * and its events go to the video-ads callbacks.
     */
    private static class EventCallback implements TJEventCallback {

        private final String mPlacement;
        private final boolean mVideo;

        private EventCallback(String placement, boolean video) {
            mPlacement = placement;
            mVideo = video;
        }

        @Override
        public void sendEventCompleted(TJEvent event, boolean contentAvailable) {
            // Interstitials report nothing; when no content is available it is simply dropped.
            if (!mVideo) {
                if (contentAvailable) {
                    event.showContent();
                }
            } else if (contentAvailable) {
                sVideoAdsCallbacks.onVideoPreloaded(SOURCE, mPlacement);
            } else {
                // With the entry removed, a later showVideoAd reports Not preloaded.
                sVideoAds.remove(mPlacement);
                sVideoAdsCallbacks.onVideoFailed(SOURCE, mPlacement, new Exception("No content"));
            }
        }

        @Override
        public void contentDidShow(TJEvent event) {
            if (mVideo) {
                sVideoAdsCallbacks.onVideoStarted(SOURCE, mPlacement);
            }
        }

        @Override
        public void contentDidDisappear(TJEvent event) {
            if (mVideo) {
                // watched is always true; content that disappears counts as a finished view.
                sVideoAdsCallbacks.onVideoFinished(SOURCE, mPlacement, true);
            }
        }
    }
}
