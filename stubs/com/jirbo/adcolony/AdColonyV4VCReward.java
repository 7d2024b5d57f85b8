/*
 * Stand-in for the AdColony SDK 2.x: a reward for a watched video.
 */
package com.jirbo.adcolony;

public class AdColonyV4VCReward {

    private final boolean mSuccess;
    private final int mAmount;

    AdColonyV4VCReward(boolean success, int amount) {
        mSuccess = success;
        mAmount = amount;
    }

    public boolean success() {
        return mSuccess;
    }

    public int getAmount() {
        return mAmount;
    }
}
