/*
 * Holds one configured product: the app-side sku, its purchase type and the store's item ID, all
 * required at construction and fixed afterwards. SamsungIAP indexes these objects by sku and by
 * item ID.
 */
package com.nordanix.plugins.ainapppurchase.samsung;

import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class SamsungItemInfo {

    private final String mSku;
    private final InAppPurchaseType mType;
    private final String mItemId;

    /**
     * A null argument throws NullPointerException whose message names that argument.
     */
    public SamsungItemInfo(final String sku, final InAppPurchaseType type, final String itemId) {
        mSku = Preconditions.checkNotNull(sku, "sku == null");
        mItemId = Preconditions.checkNotNull(itemId, "itemId == null");
        mType = Preconditions.checkNotNull(type, "type == null");
    }

    public String getSku() {
        return mSku;
    }

    public InAppPurchaseType getType() {
        return mType;
    }

    public String getItemId() {
        return mItemId;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(getClass()).add("sku", mSku).add("type", mType).add("itemId", mItemId).toString();
    }
}
