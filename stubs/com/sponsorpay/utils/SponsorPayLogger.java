/*
 * Stand-in for the SponsorPay SDK: its logging switch.
 */
package com.sponsorpay.utils;

public class SponsorPayLogger {

    /**
     * Does nothing in this stub, unlike SponsorPay, which turns its logging on or off.
     */
    public static void enableLogging(boolean enable) {
    }
}
