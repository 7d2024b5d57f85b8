/*
 * Turns a Fortumo payment result into one record with mostly string fields, tagged with a
 * ResponseOrigin. The result arrives either as a PaymentResponse from a purchase request or as a
 * Bundle from a broadcast receiver. Both factories copy every field through the setters, record
 * where the data came from, then call validate, so a non-integer credit amount fails when the
 * record is built rather than later. A built record can be printed, serialized to JSON, or turned
 * into a Receipt once billed, with the payment code as the token and the JSON as the receipt data.
 */
package com.nordanix.plugins.ainapppurchase.fortumo;

import android.os.Bundle;

import com.fortumo.android.PaymentResponse;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class PurchaseStatus {
    @Expose
    @SerializedName("billingStatus")
    private int mBillingStatus;
    @Expose
    @SerializedName("creditAmount")
    private String mCreditAmount;
    @Expose
    @SerializedName("creditName")
    private String mCreditName;
    @Expose
    @SerializedName("date")
    private String mDate;
    @Expose
    @SerializedName("messageId")
    private String mMessageId;
    @Expose
    @SerializedName("paymentCode")
    private String mPaymentCode;
    @Expose
    @SerializedName("priceAmount")
    private String mPriceAmount;
    @Expose
    @SerializedName("priceCurrency")
    private String mPriceCurrency;
    @Expose
    @SerializedName("productName")
    private String mProductName;
    private ResponseOrigin mResponseOrigin;
    @Expose
    @SerializedName("serviceId")
    private String mServiceId;
    @Expose
    @SerializedName("sku")
    private String mSku;
    @Expose
    @SerializedName("userId")
    private String mUserId;

    /**
     * Throws NullPointerException with the given message when paymentResponse is null, and
     * IllegalStateException from validate when the credit amount is not an integer.
     */
    public static PurchaseStatus from(final PaymentResponse paymentResponse) {
        Preconditions.checkNotNull(paymentResponse, "paymentResponse == null");

        PurchaseStatus ret = new PurchaseStatus();
        ret.setBillingStatus(paymentResponse.getBillingStatus());
        ret.setCreditAmount(paymentResponse.getCreditAmount());
        ret.setCreditName(paymentResponse.getCreditName());
        // The date is converted only when present; otherwise mDate stays null and toString omits
        // it.
        if (paymentResponse.getDate() != null) {
            ret.setDate(paymentResponse.getDate().toString());
        }
        // The message id is stored as text, matching the string the broadcast path reads from its
        // Bundle.
        ret.setMessageId(String.valueOf(paymentResponse.getMessageId()));
        ret.setPaymentCode(paymentResponse.getPaymentCode());
        ret.setPriceAmount(paymentResponse.getPriceAmount());
        ret.setPriceCurrency(paymentResponse.getPriceCurrency());
        ret.setProductName(paymentResponse.getProductName());
        ret.setServiceId(paymentResponse.getServiceId());
        ret.setSku(paymentResponse.getSku());
        ret.setUserId(paymentResponse.getUserId());

        ret.mResponseOrigin = ResponseOrigin.PURCHASE_REQUEST;
        ret.validate();
        return ret;
    }

    /**
     * Missing Bundle keys leave the matching string fields null, and a missing billing_status
     * reads as 0, which asReceipt rejects as not billed. No date key is read, so mDate is always
     * null on this path.
     */
    public static PurchaseStatus fromBroadcastReceiver(final Bundle bundle) {
        Preconditions.checkNotNull(bundle, "bundle == null");

        PurchaseStatus ret = new PurchaseStatus();
        ret.setBillingStatus(bundle.getInt("billing_status"));
        ret.setCreditAmount(bundle.getString("credit_amount"));
        ret.setCreditName(bundle.getString("credit_name"));
        ret.setMessageId(bundle.getString("message_id"));
        ret.setPaymentCode(bundle.getString("payment_code"));
        ret.setPriceAmount(bundle.getString("price_amount"));
        ret.setPriceCurrency(bundle.getString("price_currency"));
        ret.setProductName(bundle.getString("product_name"));
        ret.setServiceId(bundle.getString("service_id"));
        ret.setSku(bundle.getString("sku"));
        ret.setUserId(bundle.getString("user_id"));

        ret.mResponseOrigin = ResponseOrigin.SERVER_NOTIFICATION;
        ret.validate();
        return ret;
    }

    public int getBillingStatus() {
        return mBillingStatus;
    }

    public void setBillingStatus(int billingStatus) {
        mBillingStatus = billingStatus;
    }

    public String getCreditAmount() {
        return mCreditAmount;
    }

    public void setCreditAmount(String creditAmount) {
        mCreditAmount = creditAmount;
    }

    public String getCreditName() {
        return mCreditName;
    }

    public void setCreditName(String creditName) {
        mCreditName = creditName;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public String getPaymentCode() {
        return mPaymentCode;
    }

    public void setPaymentCode(String paymentCode) {
        mPaymentCode = paymentCode;
    }

    public String getPriceAmount() {
        return mPriceAmount;
    }

    public void setPriceAmount(String priceAmount) {
        mPriceAmount = priceAmount;
    }

    public String getPriceCurrency() {
        return mPriceCurrency;
    }

    public void setPriceCurrency(String priceCurrency) {
        mPriceCurrency = priceCurrency;
    }

    public String getProductName() {
        return mProductName;
    }

    public void setProductName(String productName) {
        mProductName = productName;
    }

    public String getServiceId() {
        return mServiceId;
    }

    public void setServiceId(String serviceId) {
        mServiceId = serviceId;
    }

    public String getSku() {
        return mSku;
    }

    public void setSku(String sku) {
        mSku = sku;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public ResponseOrigin getResponseOrigin() {
        return mResponseOrigin;
    }

    public void setResponseOrigin(ResponseOrigin origin) {
        mResponseOrigin = origin;
    }

    /**
     * The payment code doubles as the purchase token that asReceipt puts on the Receipt.
     */
    public String getToken() {
        return getPaymentCode();
    }

    @Override
    public String toString() {
        // omitNullValues drops unset fields, so a record from fromBroadcastReceiver prints without
        // a date entry.
        return Objects.toStringHelper(getClass())
                .add("billingStatus", getBillingStatus())
                .add("creditAmount", getCreditAmount())
                .add("creditName", getCreditName())
                .add("date", getDate())
                .add("messageId", getMessageId())
                .add("paymentCode", getPaymentCode())
                .add("priceAmount", getPriceAmount())
                .add("priceCurrency", getPriceCurrency())
                .add("productName", getProductName())
                .add("serviceId", getServiceId())
                .add("sku", getSku())
                .add("userId", getUserId())
                .add("responseOrigin", getResponseOrigin())
                .omitNullValues()
                .toString();
    }

    public String asJsonString() {
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        return gson.toJson(this);
    }

    /**
     * Throws IllegalStateException unless the billing status is exactly 2. The sku passed in is
     * what goes on the receipt; the stored mSku reaches it only inside the JSON data.
     */
    public Receipt asReceipt(String sku, InAppPurchaseType type) {
        // billing status 2 means the payment was billed
        Preconditions.checkState(getBillingStatus() == 2, "Not billed");

        Receipt ret = new Receipt();
        ret.setSku(sku);
        ret.setToken(getToken());
        ret.setType(type);
        ret.setData(asJsonString());

        // For records built by the factories, validate has already checked this value, so "100"
        // becomes an amount of 100. A null amount leaves the receipt's amount unset. A value
        // changed later through setCreditAmount is not rechecked, and a bad one would throw
        // NumberFormatException here.
        String amountStr = getCreditAmount();
        if (amountStr != null) {
            ret.setAmount(Integer.parseInt(amountStr));
        }

        return ret;
    }

    /**
     * A null credit amount is accepted. A value such as "12a" throws IllegalStateException naming
     * the bad value. No other field is checked.
     */
    private void validate() {
        if (getCreditAmount() != null) {
            try {
                Integer.parseInt(getCreditAmount());
            } catch (NumberFormatException e) {
                throw new IllegalStateException(
                        String.format("getCreditAmount() -> '%s' - not integer", getCreditAmount()));
            }
        }
    }
}
