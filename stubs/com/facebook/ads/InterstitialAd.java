/*
 * Stand-in for the Facebook Audience Network SDK: an interstitial loads only when the network has
 * an ad for its placement id (tests fill them), and each one shown is recorded.
 */
package com.facebook.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class InterstitialAd implements Ad {

    private static final List<String> sFills = new ArrayList<String>();
    private static final List<String> sShown = new ArrayList<String>();

    private final String mPlacementId;
    private InterstitialAdListener mListener;
    private boolean mLoaded;

    public InterstitialAd(Context context, String placementId) {
        mPlacementId = placementId;
    }

    /** Gives the network one ad for the placement id. */
    public static synchronized void fill(String placementId) {
        sFills.add(placementId);
    }

    /** The placement ids shown so far, oldest first. */
    public static synchronized List<String> shown() {
        return new ArrayList<String>(sShown);
    }

    public void setAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    /**
     * The listener hears before loadAd returns, and a missing listener throws; the Audience
     * Network SDK loads over the network and reports later.
     */
    public void loadAd() {
        synchronized (InterstitialAd.class) {
            mLoaded = sFills.remove(mPlacementId);
        }
        if (mLoaded) {
            mListener.onAdLoaded(this);
        } else {
            mListener.onError(this, new AdError("No fill"));
        }
    }

    public boolean isAdLoaded() {
        return mLoaded;
    }

    /**
     * onInterstitialDismissed is never called in this stub; the SDK calls it when the user closes
     * the shown ad.
     */
    public boolean show() {
        if (!mLoaded) {
            return false;
        }
        mLoaded = false;
        synchronized (InterstitialAd.class) {
            sShown.add(mPlacementId);
        }
        mListener.onInterstitialDisplayed(this);
        return true;
    }

    @Override
    public void destroy() {
        mLoaded = false;
    }
}
