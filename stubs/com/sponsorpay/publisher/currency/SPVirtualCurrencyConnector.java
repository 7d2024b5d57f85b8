/*
 * Stand-in for the SponsorPay SDK: the latest transaction the currency server answered for a
 * session, and its toast switch.
 */
package com.sponsorpay.publisher.currency;

import android.content.Context;

import com.sponsorpay.publisher.SponsorPayPublisher;

public class SPVirtualCurrencyConnector {

    /**
     * Ignored here, unlike SponsorPay, which shows a toast on new coins when set.
     */
    public static void shouldShowToastNotification(boolean show) {
    }

    public static String fetchLatestTransactionId(Context context, String credentialsToken) {
        return SponsorPayPublisher.latestTransactionId(credentialsToken);
    }
}
