/*
 * Stand-in for the Flurry SDK 4.x ads: an ad space fetches an ad only when the network has one
 * for it (tests add them); a displayed video plays to its end at once, and is recorded.
 */
package com.flurry.android;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FlurryAds {

    private static FlurryAdListener sListener;
    private static final List<String> sAds = new ArrayList<String>();
    private static final List<String> sShown = new ArrayList<String>();

    /** Gives the network one video for the ad space. */
    public static synchronized void addAd(String adSpace) {
        sAds.add(adSpace);
    }

    /** The ad spaces shown so far, oldest first. */
    public static synchronized List<String> shown() {
        return new ArrayList<String>(sShown);
    }

    public static void setAdListener(FlurryAdListener listener) {
        sListener = listener;
    }

    /**
     * The listener hears before fetchAd returns, and the context, view group and size are ignored;
     * the Flurry SDK fetches over the network and calls back later.
     */
    public static void fetchAd(Context context, String adSpace, ViewGroup viewGroup, FlurryAdSize size) {
        boolean available;
        synchronized (FlurryAds.class) {
            available = sAds.contains(adSpace);
        }
        if (available) {
            sListener.spaceDidReceiveAd(adSpace);
        } else {
            sListener.spaceDidFailToReceiveAd(adSpace);
        }
    }

    public static void displayAd(Context context, String adSpace, ViewGroup viewGroup) {
        boolean available;
        synchronized (FlurryAds.class) {
            available = sAds.contains(adSpace) && sListener.shouldDisplayAd(adSpace, FlurryAdType.VIDEO_TAKEOVER);
            if (available) {
                sAds.remove(adSpace);
                sShown.add(adSpace);
            }
        }
        if (!available) {
            sListener.onRenderFailed(adSpace);
            return;
        }
        sListener.onAdOpened(adSpace);
        sListener.onRendered(adSpace);
        sListener.onVideoCompleted(adSpace);
        sListener.onAdClosed(adSpace);
    }
}
