/*
 * Stand-in for the Amazon In-App Purchasing SDK (no package serves it): a product on sale.
 */
package com.amazon.device.iap.model;

public final class Product {

    private final String mSku;
    private final ProductType mProductType;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;

    /**
     * This constructor is public, unlike the SDK's builder, and no icon URL is kept.
     */
    public Product(String sku, ProductType productType, String title, String description, String price) {
        mSku = sku;
        mProductType = productType;
        mTitle = title;
        mDescription = description;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public ProductType getProductType() {
        return mProductType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }
}
