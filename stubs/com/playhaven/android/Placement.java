/*
 * Stand-in for the PlayHaven SDK 2.x: a placement loads the content PlayHaven has for its tag,
 * or fails when there is none.
 */
package com.playhaven.android;

import android.content.Context;

public class Placement {

    private final String mTag;
    private PlacementListener mListener;
    private boolean mLoaded;

    public Placement(String placementTag) {
        mTag = placementTag;
    }

    public void setListener(PlacementListener listener) {
        mListener = listener;
    }

    public String getPlacementTag() {
        return mTag;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /**
     * Calls the listener before returning, unlike PlayHaven, which loads content asynchronously.
     */
    public void preload(Context context) {
        mLoaded = PlayHaven.takeContent(mTag);
        if (mLoaded) {
            mListener.contentLoaded(this);
        } else {
            mListener.contentFailed(this, new PlayHavenException("No content for " + mTag));
        }
    }
}
