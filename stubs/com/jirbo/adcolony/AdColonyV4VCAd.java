/*
 * Stand-in for the AdColony SDK 2.x: a rewarded video for a zone. Shown, it plays to its end at
 * once and rewards the amount of the video; with no video it finishes unshown.
 */
package com.jirbo.adcolony;

import java.util.ArrayList;
import java.util.List;

public class AdColonyV4VCAd extends AdColonyAd {

    private final String mZoneId;
    private AdColonyAdListener mListener;

    public AdColonyV4VCAd(String zoneId) {
        mZoneId = zoneId;
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        mListener = listener;
        return this;
    }

    public void show() {
        Integer amount = AdColony.takeVideo(mZoneId);
        mShown = amount != null;
        if (mShown) {
            mListener.onAdColonyAdStarted(this);
            List<AdColonyV4VCListener> listeners;
            synchronized (AdColony.class) {
                listeners = new ArrayList<AdColonyV4VCListener>(AdColony.sV4VCListeners);
            }
            for (AdColonyV4VCListener listener : listeners) {
                listener.onAdColonyV4VCReward(new AdColonyV4VCReward(true, amount));
            }
        }
        mListener.onAdColonyAdAttemptFinished(this);
    }
}
