/*
 * Immutable holder filled once by the constructor, with nothing checked, so any field may be null.
 * The price is kept as the store's text and is never parsed here.
 */
package com.nordanix.plugins.ainapppurchase;

/**
 * A store item as the store describes it.
 */
public class ItemDescription {

    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final InAppPurchaseType mType;
    private final String mPrice;

    public ItemDescription(String sku, String title, String description, InAppPurchaseType type, String price) {
        mSku = sku;
        mTitle = title;
        mDescription = description;
        mType = type;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public InAppPurchaseType getType() {
        return mType;
    }

    public String getPrice() {
        return mPrice;
    }
}
