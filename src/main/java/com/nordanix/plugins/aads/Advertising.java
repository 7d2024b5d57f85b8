/*
 * Routes interstitial requests and offer wall launches to ad networks. The constructor turns a
 * placement-to-network-name map into a placement-to-presenter map and resolves the offer wall
 * network name to an enum; none of this state changes afterwards. showInterstitial looks up the
 * presenter for a placement, falling back to a combined PlayHaven and Chartboost presenter.
 * launchOfferWall dispatches on the enum, calling Tapjoy directly or sending a local broadcast for
 * SponsorPay.
 */
package com.nordanix.plugins.aads;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.nordanix.plugins.aads.chartboost.ChartboostGlu;
import com.nordanix.plugins.aads.facebook.FacebookAds;
import com.nordanix.plugins.aads.playhaven.PlayHavenGlu;
import com.nordanix.plugins.aads.sponsorpay.SponsorPay;
import com.nordanix.plugins.aads.tapjoy.TapjoyGlu;
import com.nordanix.plugins.aads.util.Common;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class Advertising implements OfferWall {

    private static final String PLUGIN_PLAYHAVEN = "playhaven";
    public static final String PLUGIN_TAPJOY = "tapjoy";
    public static final String PLUGIN_FACEBOOK = "facebook";

    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final Map<String, InterstitialPresenter> mInterstitialPresenters;
    private final InterstitialPresenter mDefaultInterstitialPresenter;
    private final OfferWallType mOfferWallType;

    /**
     * Throws IllegalArgumentException for any network name other than 'playhaven', 'tapjoy' or
     * 'facebook'. An unrecognized offer wall name is not an error and becomes UNKNOWN.
     */
    public Advertising(
            AAdsPlatformEnvironment platformEnvironment, String offerWallAdvertizer, Map<String, String> interstitials
    ) {
        mLog.entry(platformEnvironment, offerWallAdvertizer);
        Common.require(platformEnvironment != null, "platformEnvironment == null");
        Common.require(offerWallAdvertizer != null, "offerWallAdvertizer == null");
        Common.require(interstitials != null, "interstitials == null");

        mPlatformEnvironment = platformEnvironment;

        mInterstitialPresenters = new HashMap<String, InterstitialPresenter>();
        // One presenter instance per network is shared by every placement mapped to it; the
        // PlayHaven one also serves unmapped placements.
        mDefaultInterstitialPresenter = new PlayHavenChartboostInterstitialPresenter();
        InterstitialPresenter tapjoy = new TapjoyInterstitialPresenter();
        InterstitialPresenter fb = new FacebookInterstitialPresenter(mPlatformEnvironment);

        for (Map.Entry<String, String> kv : interstitials.entrySet()) {
            String name = kv.getValue();
            if (TextUtils.equals(name, PLUGIN_PLAYHAVEN)) {
                mInterstitialPresenters.put(kv.getKey(), mDefaultInterstitialPresenter);
            } else if (TextUtils.equals(name, PLUGIN_TAPJOY)) {
                mInterstitialPresenters.put(kv.getKey(), tapjoy);
            } else if (TextUtils.equals(name, PLUGIN_FACEBOOK)) {
                mInterstitialPresenters.put(kv.getKey(), fb);
            } else {
                String m = String.format("Unknown network '%s'", name);
                throw new IllegalArgumentException(m);
            }
        }

        if (TextUtils.equals(offerWallAdvertizer, "tapjoy")) {
            mOfferWallType = OfferWallType.TAPJOY;
        } else if (TextUtils.equals(offerWallAdvertizer, "sponsorpay")) {
            mOfferWallType = OfferWallType.SPONSORPAY;
        } else if (TextUtils.equals(offerWallAdvertizer, "trialpay")) {
            mOfferWallType = OfferWallType.TRIALPAY;
        } else {
            mOfferWallType = OfferWallType.UNKNOWN;
        }
    }

    /**
     * Shows the placement on PlayHaven and then on Chartboost.
     */
    private static class PlayHavenChartboostInterstitialPresenter implements InterstitialPresenter {

        @Override
        public void show(String placement) {
            PlayHavenGlu.show(placement);
            ChartboostGlu.show(placement);
        }
    }

    private static class FacebookInterstitialPresenter implements InterstitialPresenter {

        private final AAdsPlatformEnvironment mPlatformEnvironment;

        public FacebookInterstitialPresenter(AAdsPlatformEnvironment platformEnvironment) {
            mPlatformEnvironment = platformEnvironment;
        }

        @Override
        public void show(String placement) {
            // Resolves the current activity at show time rather than at construction, so the
            // broadcast uses whichever activity is current then.
            FacebookAds.broadcastShow(mPlatformEnvironment.getCurrentActivity(), placement);
        }
    }

    private static class TapjoyInterstitialPresenter implements InterstitialPresenter {

        @Override
        public void show(String placement) {
            TapjoyGlu.show(placement);
        }
    }

    /**
     * Only logs entry; all setup already happened in the constructor.
     */
    public void init() {
        mLog.entry();
    }

    public void destroy() {
        mLog.entry();
    }

    @Override
    public void launchOfferWall() {
        mLog.entry();
        // TRIALPAY and UNKNOWN both reach the default branch and throw
        // UnsupportedOperationException, so a TrialPay wall cannot be launched through this
        // method.
        switch (mOfferWallType) {
            case TAPJOY:
                TapjoyGlu.launch();
                break;
            case SPONSORPAY:
                sendBroadcast(SponsorPay.ACTION_LAUNCH_OFFER_WALL);
                break;
            default:
                String m = String.format("Unsupported offer wall type '%s'. Check properties", mOfferWallType);
                throw new UnsupportedOperationException(m);
        }
    }

    public void showInterstitial(String placement) {
        mLog.entry(placement);
        InterstitialPresenter presenter = mInterstitialPresenters.get(placement);
        // Placements absent from the table, including null, go to the PlayHaven and Chartboost
        // presenter.
        if (presenter == null) {
            presenter = mDefaultInterstitialPresenter;
        }
        presenter.show(placement);
    }

    public OfferWallType getOfferWallType() {
        return mOfferWallType;
    }

    private void sendBroadcast(String action) {
        Context context = mPlatformEnvironment.getCurrentActivity();
        // sendBroadcastSync delivers the intent to the local receivers before returning, using the
        // current activity as context.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent(action));
    }

    private interface InterstitialPresenter {

        void show(String placement);
    }

    public enum OfferWallType {
        UNKNOWN,
        TAPJOY,
        SPONSORPAY,
        TRIALPAY
    }
}
