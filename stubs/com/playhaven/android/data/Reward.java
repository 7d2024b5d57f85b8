/*
 * Stand-in for the PlayHaven SDK 2.x: a reward that content hands out.
 */
package com.playhaven.android.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Reward implements Parcelable {

    private final String mTag;
    private final Double mQuantity;

    public Reward(String tag, double quantity) {
        mTag = tag;
        mQuantity = quantity;
    }

    public String getTag() {
        return mTag;
    }

    public Double getQuantity() {
        return mQuantity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mTag);
        out.writeDouble(mQuantity);
    }
}
