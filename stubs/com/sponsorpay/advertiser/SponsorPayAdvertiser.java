/*
 * Stand-in for the SponsorPay SDK: action reports. There is no SponsorPay server here, so nothing
 * is sent.
 */
package com.sponsorpay.advertiser;

public class SponsorPayAdvertiser {

    public static void reportActionCompletion(String actionId) {
    }
}
