/*
 * Drives PlayHaven full-screen placements and turns their outcomes into status events, purchase
 * requests and rewards. Each placement tag gets an AdPlacement, created on first use and kept in a
 * map until dismissal, failure or the activity result removes it, so the next request starts with
 * cleared flags. show() sends tags in the sync set straight to the view and sends the rest through
 * the ad timer and a preload, whose contentLoaded callback completes the pending show. The view's
 * result comes back through onActivityResult, and each resulting Purchase is held until
 * reportResolution sends its tracking request.
 */
package com.nordanix.plugins.aads.playhaven;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.ActivitySubject;
import com.nordanix.plugins.aads.PlacementManager;
import com.nordanix.plugins.aads.SimpleReward;
import com.nordanix.plugins.aads.util.AdTimer;
import com.nordanix.plugins.aads.util.Common;
import com.playhaven.android.Placement;
import com.playhaven.android.PlacementListener;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.data.Purchase;
import com.playhaven.android.data.Reward;
import com.playhaven.android.push.GCMRegistrationRequest;
import com.playhaven.android.req.OpenRequest;
import com.playhaven.android.req.PurchaseTrackingRequest;
import com.playhaven.android.view.FullScreen;
import com.playhaven.android.view.PlayHavenView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class PlayHaven2x implements PlacementManager {

    /**
     * onCustomAction and onRequestPurchase receive each purchase SKU from a dismissed view, split
     * by the SKU test in onActivityResult. onRewardReceived receives each reward whose rounded
     * quantity is positive.
     */
    public interface Callbacks {

        public void onCustomAction(String sku);

        public void onRequestPurchase(String sku);

        public void onRewardReceived(com.nordanix.plugins.aads.Reward reward);
    }

    /**
     * Per-tag state for one Placement, which also listens to it. mShowing blocks repeat shows
     * while the view is up, and mToShow marks a show waiting for content. mShowSync marks a
     * synchronous show already started, and mShowTimestamp records the last show request.
     * Instances are not reused after reset(): later requests get a new one with every flag false.
     */
    private class AdPlacement implements PlacementListener {

        private final Placement mPlacement;

        private boolean mShowing;
        private long mShowTimestamp;
        private boolean mToShow;
        private boolean mShowSync;

        public AdPlacement(String placement) {
            this.mPlacement = new Placement(placement);
            this.mPlacement.setListener(this);
        }

        /**
         * Starts the FullScreen activity for a result with SHOW_REQUEST_CODE, so the outer
         * onActivityResult can match it, then records the show with the ad timer and reports
         * STARTED. For example, an asynchronous show requested at t=0 whose content loads at
         * t=3500 ms exceeds MAX_SHOW_TIMEOUT (3000) and is dropped, clearing mShowing and mToShow.
         * Content loaded at t=2500 would be shown.
         */
        private void doShow() {
            // Non-synchronous shows are dropped if the ad loaded too long after the request
            if (!mShowSync && System.currentTimeMillis() - mShowTimestamp > MAX_SHOW_TIMEOUT) {
                mLog.debug("Too late to show ad - ignore");
                mShowing = false;
                mToShow = false;
            } else {
                mShowing = true;
                mAdTimer.onShown(mPlacement.getPlacementTag());
                final Activity activity = mPlatformEnvironment.getCurrentActivity();
                activity.startActivityForResult(FullScreen.createIntent(activity, mPlacement),
                        SHOW_REQUEST_CODE);
                mActivitySubject.onPlacementStatusChanged(new StatusChange(PlayHaven2x.this, mPlacement.getPlacementTag(),
                        Status.STARTED));
            }
        }

        /**
         * Reached from contentLoaded, or from preload() when the content is already loaded. A
         * plain preload with no show request leaves mToShow false, so nothing is shown.
         */
        private void onPreloaded() {
            if (mToShow) {
                doShow();
            }
        }

        /**
         * Removes this instance from the outer map by its tag, so the next getAdPlacement for the
         * tag builds a fresh one.
         */
        private void reset() {
            resetAdPlacement(mPlacement.getPlacementTag());
        }

        @Override
        public synchronized void contentDismissed(Placement placement, PlayHavenView.DismissType type, Bundle data) {
            mLog.entry(placement, type, data);
            reset();
        }

        @Override
        public synchronized void contentFailed(Placement placement, PlayHavenException error) {
            mLog.entry(placement, error);
            // The failure status carries the SDK exception, and the reset that follows lets the
            // next request for the tag start over.
            mActivitySubject.onPlacementStatusChanged(new StatusChange(PlayHaven2x.this, placement.getPlacementTag(),
                    error));
            reset();
        }

        @Override
        public synchronized void contentLoaded(Placement placement) {
            mLog.entry(placement);
            // PRELOADED is reported on every load, whether or not a show is waiting.
            mActivitySubject.onPlacementStatusChanged(new StatusChange(PlayHaven2x.this, placement.getPlacementTag(),
                    Status.PRELOADED));
            onPreloaded();
        }

        /**
         * Reset runs first, so the tag is already free for new requests if anything below throws.
         */
        public synchronized void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
            reset();

            mLog.debug("Action: {}", data.getAction());
            logBundle("Extras", data.getExtras());

            PlayHavenView.DismissType dismissType = (PlayHavenView.DismissType) data.getSerializableExtra("dismissType");
            Bundle dismissData = data.getBundleExtra("data");

            // These four dismiss types count as a click, so CLICKED is reported before FINISHED.
            // Any other type, or none, reports only FINISHED.
            if (dismissType == PlayHavenView.DismissType.Launch ||
                    dismissType == PlayHavenView.DismissType.OptIn ||
                    dismissType == PlayHavenView.DismissType.Purchase ||
                    dismissType == PlayHavenView.DismissType.Reward) {
                mActivitySubject.onPlacementStatusChanged(new StatusChange(PlayHaven2x.this, mPlacement.getPlacementTag(),
                        Status.CLICKED));
            }
            mActivitySubject.onPlacementStatusChanged(new StatusChange(PlayHaven2x.this, mPlacement.getPlacementTag(),
                    Status.FINISHED));

            // Each non-null purchase SKU is stored in mPendingsVgps before its callback, so
            // reportResolution can later send the same Purchase back. A repeated SKU replaces the
            // earlier entry.
            if (dismissType == PlayHavenView.DismissType.Purchase && dismissData != null) {
                ArrayList<Purchase> purchases = dismissData.getParcelableArrayList("data.purchase");
                for (Purchase purchase : purchases) {
                    if (purchase != null) {
                        final String sku = purchase.getSKU();
                        if (sku == null) {
                            mLog.warn("Purchase SKU is null");
                            continue;
                        }
                        mPendingsVgps.put(sku, purchase);

                        if (sku.equals("com.nordanix.tapjoy") || sku.startsWith("glu://")) {
                            // request custom action
                            mCallbacks.onCustomAction(sku);
                        } else {
                            // request purchase
                            mCallbacks.onRequestPurchase(sku);
                        }
                    } else {
                        mLog.warn("Dismiss type={}, but no Purchase object is found", dismissType);
                    }
                }
            } else if (dismissType == PlayHavenView.DismissType.Reward && dismissData != null) {
                ArrayList<Reward> rewards = dismissData.getParcelableArrayList("data.reward");
                for (Reward reward : rewards) {
                    if (reward != null) {
                        final String sku = reward.getTag();
                        if (sku == null) {
                            mLog.warn("Reward SKU is null");
                            continue;
                        }
                        // The quantity is rounded to the nearest integer, so 2.5 becomes 3 and 0.4
                        // becomes 0. Only positive results reach onRewardReceived.
                        final int quantity = (int) Math.round(reward.getQuantity().doubleValue());
                        if (quantity > 0) {
                            SimpleReward myReward = new SimpleReward(PROVIDER, quantity, sku);
                            mCallbacks.onRewardReceived(myReward);
                        }
                    } else {
                        mLog.warn("Dismiss type={}, but no Reward object is found", dismissType);
                    }
                }
            }
        }

        /**
         * When the SDK already holds the content, this goes straight to onPreloaded. Otherwise
         * contentLoaded or contentFailed arrives later.
         */
        public synchronized void preload() {
            if (mPlacement.isLoaded()) {
                onPreloaded();
            } else {
                mLog.debug("Preloading placement {}", mPlacement.getPlacementTag());
                mPlacement.preload(mPlatformEnvironment.getCurrentActivity());
            }
        }

        /**
         * A request while the view is up is ignored. Otherwise the request time is stamped and
         * mToShow is set. A synchronous show opens the view at once without waiting for content,
         * while an asynchronous one waits on preload. After a synchronous show has started, later
         * requests are ignored until reset replaces this instance.
         */
        public synchronized void show(boolean sync) {
            if (mShowing) {
                mLog.debug("Already showing {} - ignore", mPlacement.getPlacementTag());
            } else {
                mShowTimestamp = System.currentTimeMillis();
                mToShow = true;
                if (mShowSync) {
                    mLog.debug("showSync({}) was called - ignore", mPlacement.getPlacementTag());
                } else {
                    if (sync) {
                        mShowSync = true;
                        mLog.debug("Showing {} synchronously", mPlacement.getPlacementTag());
                        doShow();
                    } else {
                        preload();
                    }
                }
            }
        }
    }

    private static final String PROVIDER = "playhaven";

    /**
     * Request code for the full-screen view. The outer onActivityResult ignores results with any
     * other code.
     */
    private final int SHOW_REQUEST_CODE = 89092;
    /**
     * Milliseconds an asynchronous show may wait for content before doShow drops it.
     */
    private final int MAX_SHOW_TIMEOUT = 3000;

    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final Callbacks mCallbacks;
    private final String mToken;
    private final String mSecret;
    private final String mProjectNumber;

    /**
     * Live AdPlacement per tag. getAdPlacement adds entries and resetAdPlacement removes them.
     */
    private final Map<String, AdPlacement> mPlacements;
    /**
     * Tags that show() always sends down the synchronous path, skipping the ad timer check.
     */
    private final Collection<String> mSyncPlacements;

    private final ActivitySubject mActivitySubject;
    /**
     * Purchases from dismissed views that are waiting for reportResolution, keyed by SKU.
     */
    private final Map<String, Purchase> mPendingsVgps;
    private final AdTimer mAdTimer;

    /**
     * Every argument except projectNumber is required, and a null one fails Common.require. The
     * sync set starts with the single tag more_games.
     */
    public PlayHaven2x(AAdsPlatformEnvironment platformEnvironment, Callbacks callbacks, String token, String secret,
            String projectNumber, AdTimer adTimer) {
        mLog.entry(platformEnvironment, callbacks, token, secret, projectNumber, adTimer);
        Common.require(platformEnvironment != null, "platformEnvironment == null");
        Common.require(callbacks != null, "callbacks == null");
        Common.require(token != null, "token == null");
        Common.require(secret != null, "secret == null");
        Common.require(adTimer != null, "adTimer == null");

        this.mPlatformEnvironment = platformEnvironment;
        this.mCallbacks = callbacks;
        this.mToken = token;
        this.mSecret = secret;
        this.mProjectNumber = projectNumber;

        this.mPlacements = new HashMap<String, AdPlacement>();
        this.mSyncPlacements = new HashSet<String>();
        this.mSyncPlacements.add("more_games");

        this.mActivitySubject = new ActivitySubject();
        this.mPendingsVgps = new ConcurrentHashMap<String, Purchase>();
        this.mAdTimer = adTimer;
    }

    /**
     * Asynchronous shows are gated by the ad timer. A refusal drops the request without creating a
     * placement.
     */
    private void doShow(String placement) {
        if (!mAdTimer.canShow(placement)) {
            mLog.debug("Interstitial timeout - ignore");
        } else {
            getAdPlacement(placement).show(false);
        }
    }

    private void doShowSync(String placement) {
        // Sync shows skip canShow; the placement records the show with the timer once it starts.
        getAdPlacement(placement).show(true);
    }

    /**
     * Creates and stores a placement the first time a tag is used, so preload and show share one
     * instance until it is reset.
     */
    private AdPlacement getAdPlacement(String placement) {
        AdPlacement result = mPlacements.get(placement);
        if (result == null) {
            result = new AdPlacement(placement);
            mPlacements.put(placement, result);
        }
        return result;
    }

    /**
     * Logs each bundle entry and recurses into nested bundles, wrapping each level in braces.
     */
    private void logBundle(String bundleKey, Bundle bundleValue) {
        mLog.debug("{} = Bundle {", bundleKey);
        for (String key : bundleValue.keySet()) {
            Object value = bundleValue.get(key);
            if (value instanceof Bundle) {
                logBundle(key, (Bundle) value);
            } else {
                mLog.debug("{} = {}", key, value);
            }
        }
        mLog.debug("}");
    }

    private void resetAdPlacement(String placement) {
        mPlacements.remove(placement);
    }

    public void addActivityListener(ActivityListener listener) {
        mActivitySubject.addListener(listener);
    }

    public void deregisterWithGCM() {
        mLog.entry();
        new GCMRegistrationRequest().deregister(mPlatformEnvironment.getCurrentActivity());
    }

    public synchronized void destroy() {
        mLog.entry();
    }

    /**
     * The SDK log level follows this class's logger: ALL when debug logging is on, otherwise OFF.
     * A configure failure is rethrown unchecked, so the open request is only sent after a
     * successful configure.
     */
    public void init() {
        mLog.entry();

        Level logLevel = mLog.isDebugEnabled() ? Level.ALL : Level.OFF;
        PlayHaven.setLogLevel(logLevel.intValue());

        try {
            PlayHaven.configure(mPlatformEnvironment.getCurrentActivity(), mToken, mSecret, mProjectNumber);
        } catch (PlayHavenException e) {
            mLog.error("Failed to initialize PlayHaven");
            throw new RuntimeException("Failed to initialize PlayHaven", e);
        }

        new OpenRequest().send(mPlatformEnvironment.getCurrentActivity());
    }

    /**
     * Only results with SHOW_REQUEST_CODE are handled. A missing intent, a missing placementTag
     * extra or a tag no longer in the map ends handling, the last one with a warning.
     */
    public synchronized void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        if (requestCode == SHOW_REQUEST_CODE) {
            mLog.entry(context, requestCode, resultCode, data);
            if (data != null) {
                String placement = data.getStringExtra("placementTag");
                if (placement != null) {
                    AdPlacement adPlacement = mPlacements.get(placement);
                    if (adPlacement == null) {
                        mLog.warn("Unknown placement '{}' in onActivityResult()", placement);
                    } else {
                        adPlacement.onActivityResult(context, requestCode, resultCode, data);
                    }
                }
            }
        }
    }

    public void preload(String placement) {
        mLog.entry(placement);
        Common.require(placement != null, "placement == null");
        getAdPlacement(placement).preload();
    }

    public void registerWithGCM() {
        mLog.entry();
        new GCMRegistrationRequest().register(mPlatformEnvironment.getCurrentActivity());
    }

    public void removeActivityListener(ActivityListener listener) {
        mActivitySubject.removeListener(listener);
    }

    /**
     * Takes the pending Purchase for the SKU out of the map, or builds a new one if none is
     * pending. Resolution buy, cancel or error maps to Bought, Cancelled or Error, and anything
     * else, null included, leaves Unset. A null SKU sends nothing.
     */
    public void reportResolution(String sku, int quantity, String resolution) {
        mLog.entry(sku, quantity, resolution);

        if (sku != null) {
            Purchase purchase = mPendingsVgps.remove(sku);
            if (purchase == null) {
                purchase = new Purchase();
                purchase.setSKU(sku);
            }
            purchase.setQuantity(quantity);
            Purchase.Result result = Purchase.Result.Unset;
            if (resolution != null) {
                if (TextUtils.equals(resolution, "buy")) {
                    result = Purchase.Result.Bought;
                } else if (TextUtils.equals(resolution, "cancel")) {
                    result = Purchase.Result.Cancelled;
                } else if (TextUtils.equals(resolution, "error")) {
                    result = Purchase.Result.Error;
                }
            }
            purchase.setResult(result);
            new PurchaseTrackingRequest(purchase).send(mPlatformEnvironment.getCurrentActivity());
        }
    }

    /**
     * Tags in the sync set take the synchronous path, and all others need the ad timer's
     * permission.
     */
    public synchronized void show(String placement) {
        mLog.entry(placement);
        Common.require(placement != null, "placement == null");
        if (mSyncPlacements.contains(placement)) {
            doShowSync(placement);
        } else {
            doShow(placement);
        }
    }

    /**
     * Forces the synchronous path for any tag, bypassing the ad timer check.
     */
    public synchronized void showSync(String placement) {
        mLog.entry(placement);
        Common.require(placement != null, "placement == null");
        doShowSync(placement);
    }
}
