/*
 * Stand-in for the SponsorPay SDK: the offer-wall screen (a plain empty screen here).
 */
package com.sponsorpay.publisher;

import android.app.Activity;

public class OfferWallActivity extends Activity {
}
