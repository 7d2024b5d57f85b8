/*
 * Stand-in for the Amazon In-App Purchasing SDK (no package serves it): the answer to purchase.
 */
package com.amazon.device.iap.model;

public final class PurchaseResponse {

    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    private final RequestId mRequestId;
    private final RequestStatus mRequestStatus;
    private final Receipt mReceipt;

    /**
     * There is no user data, though the SDK's PurchaseResponse carries it.
     */
    public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, Receipt receipt) {
        mRequestId = requestId;
        mRequestStatus = requestStatus;
        mReceipt = receipt;
    }

    public RequestId getRequestId() {
        return mRequestId;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    public Receipt getReceipt() {
        return mReceipt;
    }
}
