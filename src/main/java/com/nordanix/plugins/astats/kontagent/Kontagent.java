/*
 * Sends analytics sessions, custom events and revenue to the Kontagent SDK, as one AnalyticsImpl
 * backend. startSession opens a session in test or production mode and, when the app is starting,
 * also sends device details taken from the data map; stopSession closes the session. logEvent and
 * trackRevenueInUsd both build their string parameters with params, which keeps only non-empty
 * codes and adds the JSON data as text, and then add any fields of their own.
 */
package com.nordanix.plugins.astats.kontagent;

import android.content.Context;
import android.text.TextUtils;

import com.nordanix.plugins.astats.AnalyticsImpl;
import com.nordanix.plugins.astats.util.Conversion;
import com.nordanix.plugins.astats.util.Misc;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Backend for the Kontagent SDK. An event is sent under its phylum, or its order code when it has
 * none, with the codes as st1-st3, genus as v, species as l and the JSON data as data.
 */
public class Kontagent implements AnalyticsImpl {

    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    private final Context mContext;
    private final String mApiKey;
    private final boolean mTestMode;
    /**
     * Values by integer key, read only in startSession; a key that is missing or empty sends
     * nothing.
     */
    private final Map<Integer, String> mData;

    public Kontagent(Context context, String apiKey, boolean testMode, Map<Integer, String> data) {
        mContext = context;
        mApiKey = apiKey;
        mTestMode = testMode;
        mData = data;
    }

    @Override
    public void startSession(boolean appStart) {
        mLog.entry(appStart);
        // The sender id is the value at key 90, or the value at key 70 when key 90 is null or
        // empty, since TextUtils.isEmpty covers both cases.
        String senderId = !TextUtils.isEmpty(mData.get(90)) ? mData.get(90) : mData.get(70);
        com.kontagent.Kontagent.startSession(mApiKey, mContext,
                mTestMode ? com.kontagent.Kontagent.TEST_MODE : com.kontagent.Kontagent.PRODUCTION_MODE, senderId);
        // Device details are sent only when appStart is true, and each field is added only when
        // its value is non-empty, so a missing key never becomes an empty parameter.
        if (appStart) {
            Map<String, String> device = new HashMap<>();
            Misc.putIfNotEmpty(device, "v_maj", mData.get(10));
            Misc.putIfNotEmpty(device, "m", mData.get(20));
            Misc.putIfNotEmpty(device, "d", mData.get(22));
            Misc.putIfNotEmpty(device, "os", mData.get(30));
            Misc.putIfNotEmpty(device, "c", mData.get(100));
            com.kontagent.Kontagent.sendDeviceInformation(device);
        }
    }

    @Override
    public void stopSession() {
        com.kontagent.Kontagent.stopSession();
    }

    @Override
    public void logEvent(String phylum, String classCode, String orderCode, String familyCode, Integer genus, Integer species, JSONObject data) {
        Map<String, String> params = params(classCode, orderCode, familyCode, data);
        // genus and species are optional; when they are null they are left out instead of being
        // sent as the text null.
        if (genus != null) {
            params.put("v", genus.toString());
        }
        if (species != null) {
            params.put("l", species.toString());
        }
        // With no phylum the order code becomes the event name, and it is still sent in params as
        // st2.
        com.kontagent.Kontagent.customEvent(phylum != null ? phylum : orderCode, params);
    }

    @Override
    public void trackRevenueInUsd(BigDecimal priceInUsd, String transactionId, String itemType, String itemCode, JSONObject data) {
        // The price is sent in whole cents, rounded half up: 1.995 USD becomes 199.5 and then 200
        // cents. The transaction id, item type and item code are sent as st1 to st3.
        com.kontagent.Kontagent.revenueTracking(Conversion.usdToCents(priceInUsd), params(transactionId, itemType, itemCode, data));
    }

    /**
     * Returns a new mutable map on every call, so callers can add keys to it. An st value that is
     * null or empty is skipped, while a non-null data object is always added as its JSON text.
     */
    private static Map<String, String> params(String st1, String st2, String st3, JSONObject data) {
        Map<String, String> params = new HashMap<>();
        Misc.putIfNotEmpty(params, "st1", st1);
        Misc.putIfNotEmpty(params, "st2", st2);
        Misc.putIfNotEmpty(params, "st3", st3);
        if (data != null) {
            params.put("data", data.toString());
        }
        return params;
    }
}
