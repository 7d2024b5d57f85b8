/*
 * Stand-in for the Amazon In-App Purchasing SDK (no package serves it): the answer to getPurchaseUpdates.
 */
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {

    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus mRequestStatus;
    private final List<Receipt> mReceipts;
    private final boolean mHasMore;

    /**
     * There is no request id or user data, unlike the SDK's response.
     */
    public PurchaseUpdatesResponse(RequestStatus requestStatus, List<Receipt> receipts, boolean hasMore) {
        mRequestStatus = requestStatus;
        mReceipts = receipts;
        mHasMore = hasMore;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    public List<Receipt> getReceipts() {
        return mReceipts;
    }

    public boolean hasMore() {
        return mHasMore;
    }
}
