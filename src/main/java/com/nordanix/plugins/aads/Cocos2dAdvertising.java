/*
 * The constructor sets up every network from one properties map in a fixed order and leaves the
 * optional SponsorPay and TrialPay handles null when their settings are missing. destroy releases
 * what was set up. Each API method called from native code catches RuntimeException and logs it,
 * so such failures are not thrown back to native code. Callbacks from networks are wrapped in
 * runnables and posted with Cocos2dxHelper.runOnGLThread. Each runnable passes the stored native
 * pointer to a private native method.
 */
package com.nordanix.plugins.aads;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.nordanix.plugins.Plugin;
import com.nordanix.plugins.aads.chartboost.ChartboostGlu;
import com.nordanix.plugins.aads.facebook.FacebookAds;
import com.nordanix.plugins.aads.gifting.Gifting;
import com.nordanix.plugins.aads.playhaven.PlayHaven2x;
import com.nordanix.plugins.aads.playhaven.PlayHavenGlu;
import com.nordanix.plugins.aads.sponsorpay.SponsorPay;
import com.nordanix.plugins.aads.tapjoy.TapjoyGlu;
import com.nordanix.plugins.aads.trialpay.TrialPay;
import com.nordanix.plugins.aads.video.VideoAds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Bridges advertising to C++: builds Advertising and the networks it routes to from the settings,
 * forwards the activity's events to them, and reposts rewards, purchase requests, custom actions
 * and gifting's events to the GL thread, for native code through the pointer passed in as
 * callbacks.
 */
public class Cocos2dAdvertising implements Plugin, PlayHaven2x.Callbacks, SponsorPay.Callbacks, VideoAds.Callbacks, Gifting.Callbacks {

    private final XLogger mLog = XLoggerFactory.getXLogger(this.getClass());

    /**
     * Native pointer handed back unchanged on every native call; this class never frees it.
     */
    private final long mNativeCallbacks;
    /**
     * The constructor also hands it to Tapjoy and Gifting, and each resume uses it to give
     * Chartboost the current activity.
     */
    private final AAdsPlatformEnvironment mPlatformEnvironment;
    /**
     * Handles interstitials and the offer wall. Its offer wall type controls which optional
     * networks the constructor creates.
     */
    private final Advertising mImpl;
    /**
     * Kept only so that destroy can release it.
     */
    private final FacebookAds mFacebookAds;
    /**
     * Null unless SponsorPay is the offer wall.
     */
    private final SponsorPay mSponsorPay;
    /**
     * Null unless the settings give a TrialPay touchpoint and VIC.
     */
    private final TrialPay mTrialPay;

    public Cocos2dAdvertising(AAdsFactory factory, AAdsPlatformEnvironment platformEnvironment,
                              Map<String, String> properties, boolean debug, long callbacks) {
        mPlatformEnvironment = platformEnvironment;
        mNativeCallbacks = callbacks;
        // Created first, because the offer wall branches below read mImpl.getOfferWallType().
        mImpl = factory.createAdvertising(properties, debug);

        // The networks Advertising routes interstitials and the offer wall to.
        factory.createPlayHaven(this, properties, debug);
        // Map.get returns null for a missing key, so absent settings reach the factories and
        // TapjoyGlu as null.
        factory.createChartboost(properties.get("CHARTBOOST_APP_ID"), properties.get("CHARTBOOST_APP_SIGNATURE"));
        mFacebookAds = factory.createFacebookAds(properties);
        // TapjoyGlu.init leaves Tapjoy unconnected when either value is null or empty.
        TapjoyGlu.init(platformEnvironment, properties.get("TAPJOY_APPID"), properties.get("TAPJOY_SECRETKEY"));

        // Filled in display order: the network's offer wall first, then TrialPay.
        List<OfferWallData> offerWalls = new ArrayList<OfferWallData>();
        Advertising.OfferWallType offerWallType = mImpl.getOfferWallType();
        if (offerWallType == Advertising.OfferWallType.SPONSORPAY) {
            // Debug builds use the stage app, release builds the live one.
            String stage = debug ? "_STAGE" : "_LIVE";
            // Setting names get a suffix, e.g. SPONSOR_PAY_APPID_STAGE in debug builds and
            // SPONSOR_PAY_APPID_LIVE in release builds.
            mSponsorPay = factory.createSponsorPay(this, properties.get("SPONSOR_PAY_APPID" + stage), null,
                                                   properties.get("SPONSOR_PAY_SECURITY_TOKEN" + stage), null);
            mSponsorPay.startSession();
            // The first query learns the latest transaction, so it is made before the player can
            // earn on the wall; the game's first resume comes before this plugin exists.
            mSponsorPay.queryRewards();
        } else {
            mSponsorPay = null;
        }
        // The video-offers screen lists the offer wall only when Advertising can launch it.
        if (offerWallType == Advertising.OfferWallType.TAPJOY || offerWallType == Advertising.OfferWallType.SPONSORPAY) {
            // mImpl is the OfferWall in this entry, so launching the entry calls
            // mImpl.launchOfferWall for either wall type.
            offerWalls.add(new OfferWallData("video_ads_offerwall", mImpl));
        }
        // Both settings must be non-empty. If either is null or empty, TrialPay stays off and out
        // of the list.
        if (!TextUtils.isEmpty(properties.get("AADS_TRIALPAY_TOUCHPOINT"))
                && !TextUtils.isEmpty(properties.get("AADS_TRIALPAY_VIC"))) {
            // TrialPay rewards take the same path to native code as every other reward.
            mTrialPay = factory.createTrialPay(this::onRewardReceived, properties, debug);
            offerWalls.add(new OfferWallData("video_ads_trialpay", mTrialPay));
        } else {
            mTrialPay = null;
        }
        // Video ads get the walls collected above. With no wall enabled, the list is empty.
        factory.createVideoAds(this, properties, debug, null, offerWalls);

        // Gifting (redeem codes) against the gifting server of the settings.
        Gifting.init(platformEnvironment, this, properties.get("AADS_GIFTING_SERVER_URL"), debug ? "Debug" : "Release");
    }

    // Plugin interface

    @Override
    public void destroy() {
        // Releases what the constructor created; SponsorPay and TrialPay are released only when
        // they exist, and mImpl goes last.
        Gifting.destroy();
        VideoAds.destroy();
        if (mSponsorPay != null) {
            mSponsorPay.destroy();
        }
        if (mTrialPay != null) {
            mTrialPay.destroy();
        }
        mFacebookAds.destroy();
        ChartboostGlu.destroy();
        PlayHavenGlu.destroy();
        mImpl.destroy();
    }

    /**
     * Nothing to do on pause; SponsorPay rewards are checked on resume instead.
     */
    @Override
    public void onPause() {
    }

    /**
     * Rewards earned on the SponsorPay offer wall are asked for when the game comes back.
     */
    @Override
    public void onResume() {
        // Chartboost is given the activity that is current now. This happens whether or not
        // SponsorPay is on.
        ChartboostGlu.onResume(mPlatformEnvironment.getCurrentActivity());
        if (mSponsorPay != null) {
            // A RuntimeException from the query is logged and swallowed. Rewards are checked again
            // on the next resume.
            try {
                mSponsorPay.queryRewards();
            } catch (RuntimeException ex) {
                mLog.error("Failed to query SponsorPay rewards", ex);
            }
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only PlayHaven receives activity results. PlayHavenGlu ignores them when PlayHaven was
        // never set up.
        PlayHavenGlu.onActivityResult(activity, requestCode, resultCode, data);
    }

    // API

    public void showInterstitial(String placement) {
        // As in every API method here, a RuntimeException is logged with the placement name and
        // not rethrown to the native caller.
        try {
            mImpl.showInterstitial(placement);
        } catch (RuntimeException ex) {
            mLog.error("Failed to show interstitial " + placement, ex);
        }
    }

    public void launchOfferWall() {
        try {
            mImpl.launchOfferWall();
        } catch (RuntimeException ex) {
            mLog.error("Failed to launch offer wall", ex);
        }
    }

    /**
     * The int codes native code receives, in the order of Advertising.OfferWallType: 0 unknown,
     * 1 Tapjoy, 2 SponsorPay, 3 TrialPay.
     */
    public int getOfferWallType() {
        // Uses the enum ordinal, so reordering the Advertising.OfferWallType constants changes the
        // numbers native code receives.
        return mImpl.getOfferWallType().ordinal();
    }

    public void preloadVideoAd(String placement) {
        try {
            // Video calls go to the static VideoAds rather than to mImpl.
            VideoAds.preload(placement);
        } catch (RuntimeException ex) {
            mLog.error("Failed to preload video ad " + placement, ex);
        }
    }

    public void showVideoAd(String placement) {
        try {
            VideoAds.show(placement);
        } catch (RuntimeException ex) {
            mLog.error("Failed to show video ad " + placement, ex);
        }
    }

    public void launchVideoAdsScreen() {
        try {
            VideoAds.launchScreen();
        } catch (RuntimeException ex) {
            mLog.error("Failed to launch video ads screen", ex);
        }
    }

    // Network callbacks

    @Override
    public void onCustomAction(final String sku) {
        // Native code is called only from the GL thread. The sku is final so that the queued
        // runnable can capture it.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dAdvertising.this.onCustomAction(mNativeCallbacks, sku);
            }
        });
    }

    @Override
    public void onRequestPurchase(final String sku) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dAdvertising.this.onRequestPurchase(mNativeCallbacks, sku);
            }
        });
    }

    @Override
    public void onRewardReceived(Reward reward) {
        // Reward fields are read now on the callback thread, so the GL thread gets fixed values.
        final String source = reward.getSource();
        final String item = reward.getItem();
        final int amount = reward.getAmount();

        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dAdvertising.this.onRewardReceived(mNativeCallbacks, source, item, amount);
            }
        });
    }

    @Override
    public void onSponsorPayRewardReceived(Reward reward) {
        // SponsorPay and video rewards share one path to native code, where only their source
        // field tells them apart.
        onRewardReceived(reward);
    }

    @Override
    public void onVideoRewardReceived(Reward reward) {
        onRewardReceived(reward);
    }

    @Override
    public void onVideoClicked(String source, String placement) {
        // Clicks, starts, finishes, preloads and closes are only traced; they are never passed to
        // native code.
        mLog.entry(source, placement);
    }

    @Override
    public void onVideoFailed(String source, String placement, Throwable error) {
        // Calls error.toString(), so error must not be null here.
        mLog.debug("Video ad {} of {} failed: {}", placement, source, error.toString());
    }

    @Override
    public void onVideoFinished(String source, String placement, boolean watched) {
        mLog.entry(source, placement, watched);
    }

    @Override
    public void onVideoPreloaded(String source, String placement) {
        mLog.entry(source, placement);
    }

    @Override
    public void onVideoStarted(String source, String placement) {
        mLog.entry(source, placement);
    }

    @Override
    public void onCloseVideoAds() {
        mLog.entry();
    }

    @Override
    public void onLaunchingOfferWall(int offerWallIndex) {
        mLog.entry(offerWallIndex);
    }

    // Gifting callbacks

    @Override
    public void onGiftingSuccess(final String message) {
        // Gifting results reach native code only on the GL thread, like the network callbacks,
        // with the message captured as a final parameter.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dAdvertising.this.onGiftingSuccess(mNativeCallbacks, message);
            }
        });
    }

    @Override
    public void onGiftingFailure(final String message) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dAdvertising.this.onGiftingFailure(mNativeCallbacks, message);
            }
        });
    }

    @Override
    public void onCampaignClicked(final String campaignName) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dAdvertising.this.onCampaignClicked(mNativeCallbacks, campaignName);
            }
        });
    }

    @Override
    public void onCloseGifting() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dAdvertising.this.onCloseGifting(mNativeCallbacks);
            }
        });
    }

    // Native callbacks

    private native void onCustomAction(long callbacks, String action);
    /**
     * These are private and called only from the runnables above, so they always run on the GL
     * thread.
     */
    private native void onRequestPurchase(long callbacks, String sku);
    private native void onRewardReceived(long callbacks, String source, String item, int amount);
    private native void onGiftingSuccess(long callbacks, String message);
    private native void onGiftingFailure(long callbacks, String message);
    private native void onCampaignClicked(long callbacks, String campaignName);
    private native void onCloseGifting(long callbacks);
}
