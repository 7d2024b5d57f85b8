/*
 * Stand-in for the Amazon In-App Purchasing SDK (no package serves it): a request's id.
 */
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {

    private final String mId = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return mId;
    }
}
