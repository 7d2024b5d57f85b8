/*
 * Immutable Reward that holds its three values as given. toString prints them in order, e.g.
 * SimpleReward[tapjoy, 25, hc] for a Tapjoy payout of 25 points.
 */
package com.nordanix.plugins.aads;

public class SimpleReward implements Reward {

    private final String mSource;
    private final int mAmount;
    private final String mItem;

    public SimpleReward(String source, int amount, String item) {
        mSource = source;
        mAmount = amount;
        mItem = item;
    }

    @Override
    public String getSource() {
        return mSource;
    }

    @Override
    public int getAmount() {
        return mAmount;
    }

    @Override
    public String getItem() {
        return mItem;
    }

    @Override
    public String toString() {
        return String.format("SimpleReward[%s, %d, %s]", mSource, mAmount, mItem);
    }
}
