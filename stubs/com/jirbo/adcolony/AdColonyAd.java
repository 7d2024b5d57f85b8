/*
 * Stand-in for the AdColony SDK 2.x: an ad, and whether it was shown.
 */
package com.jirbo.adcolony;

public class AdColonyAd {

    boolean mShown;

    public boolean shown() {
        return mShown;
    }
}
