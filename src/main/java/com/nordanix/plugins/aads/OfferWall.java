/*
 * For anything that can open an offer wall; Cocos2dAdvertising passes both Advertising and
 * TrialPay as this type.
 */
package com.nordanix.plugins.aads;

public interface OfferWall {

    void launchOfferWall();
}
