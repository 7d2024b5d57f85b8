/*
 * Stand-in for the SponsorPay SDK: the coins earned since the transaction asked about, and the
 * latest transaction.
 */
package com.sponsorpay.publisher.currency;

public class SPCurrencyServerSuccesfulResponse {

    private final double mDelta;
    private final String mLatestTransactionId;

    public SPCurrencyServerSuccesfulResponse(double delta, String latestTransactionId) {
        mDelta = delta;
        mLatestTransactionId = latestTransactionId;
    }

    public double getDeltaOfCoins() {
        return mDelta;
    }

    public String getLatestTransactionId() {
        return mLatestTransactionId;
    }
}
