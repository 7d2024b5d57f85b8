/*
 * Stand-in for the PlayHaven SDK 2.x: a virtual-goods purchase that content asks for.
 */
package com.playhaven.android.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Purchase implements Parcelable {

    public enum Result { Unset, Bought, Cancelled, Error }

    private String mSku;
    private int mQuantity;
    private Result mResult = Result.Unset;

    public String getSKU() {
        return mSku;
    }

    public void setSKU(String sku) {
        mSku = sku;
    }

    public void setQuantity(int quantity) {
        mQuantity = quantity;
    }

    public Result getResult() {
        return mResult;
    }

    public void setResult(Result result) {
        mResult = result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mSku);
        out.writeInt(mQuantity);
        out.writeString(mResult.name());
    }
}
