/*
 * Stand-in for the Amazon In-App Purchasing SDK (no package serves it): the receipt of a purchase.
 */
package com.amazon.device.iap.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class Receipt {

    private final String mReceiptId;
    private final String mSku;
    private final ProductType mProductType;
    private final boolean mCanceled;

    public Receipt(String receiptId, String sku, ProductType productType, boolean canceled) {
        mReceiptId = receiptId;
        mSku = sku;
        mProductType = productType;
        mCanceled = canceled;
    }

    public String getReceiptId() {
        return mReceiptId;
    }

    public String getSku() {
        return mSku;
    }

    public ProductType getProductType() {
        return mProductType;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    /**
     * Only these four fields are written, and the stub holds no purchase or cancel dates, which
     * the SDK's receipts have.
     */
    public JSONObject toJSON() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("receiptId", mReceiptId);
        json.put("sku", mSku);
        json.put("itemType", mProductType.name());
        json.put("canceled", mCanceled);
        return new JSONObject(json);
    }
}
