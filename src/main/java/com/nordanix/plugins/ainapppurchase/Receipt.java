/*
 * Mutable holder filled through setters, with every field null until it is set. Token, SKU and
 * data can be read back, while the developer payload, signature and type are only set here.
 * Receipts are passed to Callbacks and carried by ReceiptRejectedException.
 */
package com.nordanix.plugins.ainapppurchase;

/**
 * A purchase as the store reports it: its token, SKU and the store's own data.
 */
public class Receipt {

    private String mToken;
    private String mSku;
    private String mDeveloperPayload;
    private String mData;
    private String mSignature;
    private InAppPurchaseType mType;

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getSku() {
        return mSku;
    }

    public void setSku(String sku) {
        mSku = sku;
    }

    public void setDeveloperPayload(String developerPayload) {
        mDeveloperPayload = developerPayload;
    }

    public String getData() {
        return mData;
    }

    public void setData(String data) {
        mData = data;
    }

    public void setSignature(String signature) {
        mSignature = signature;
    }

    public void setType(InAppPurchaseType type) {
        mType = type;
    }
}
