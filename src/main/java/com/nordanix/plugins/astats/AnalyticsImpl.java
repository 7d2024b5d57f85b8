/*
 * SharedPreferencesAnalytics, for one, only counts sessions and events and sums revenue.
 */
package com.nordanix.plugins.astats;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * An analytics backend. Analytics fans each call out to all of them.
 */
public interface AnalyticsImpl {

    void startSession(boolean appStart);

    void stopSession();

    /**
     * genus and species are boxed so an absent value can be passed as null, as AnalyticsSubscriber
     * does.
     */
    void logEvent(String phylum, String classCode, String orderCode, String familyCode, Integer genus, Integer species, JSONObject data);

    void trackRevenueInUsd(BigDecimal priceInUsd, String transactionId, String itemType, String itemCode, JSONObject data);
}
