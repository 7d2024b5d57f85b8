/*
 * Stand-in for the SponsorPay SDK (not served by any repository): starting a session gives the
 * credentials token the other calls take.
 */
package com.sponsorpay;

import android.app.Activity;

public class SponsorPay {

    public static String start(String appId, String userId, String securityToken, Activity activity) {
        return appId + "/" + userId;
    }
}
