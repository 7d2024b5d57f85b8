/*
 * Immutable pair, one for each enabled offer wall handed to the video ads setup.
 * Cocos2dAdvertising builds them with icon names such as video_ads_offerwall and
 * video_ads_trialpay.
 */
package com.nordanix.plugins.aads;

/**
 * An offer wall as the video-offers screen lists it: the drawable name of its icon and the wall.
 */
public class OfferWallData {

    private final String mIcon;
    private final OfferWall mOfferWall;

    public OfferWallData(String icon, OfferWall offerWall) {
        mIcon = icon;
        mOfferWall = offerWall;
    }

    public String getIcon() {
        return mIcon;
    }

    public OfferWall getOfferWall() {
        return mOfferWall;
    }
}
