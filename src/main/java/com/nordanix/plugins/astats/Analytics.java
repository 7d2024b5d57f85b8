/*
 * Fans analytics calls out to a list of AnalyticsImpl back ends, counting nested session starts so
 * that only the first start and the matching last stop reach them. Game events such as purchases,
 * tutorial steps, missions and currency flows become fixed category codes plus a JSON payload, and
 * all of them pass through doLogEvent and doTrackRevenueInUsd, which turn empty strings into null
 * before each back end is called. The string-based logEvent and trackRevenueInCents parse numbers
 * and JSON text and merge extra key/value pairs first. destroy unsubscribes from the event bus,
 * stops any open session and clears the back ends, after which later calls on this object reach no
 * back end.
 */
package com.nordanix.plugins.astats;

import android.text.TextUtils;

import com.nordanix.plugins.astats.util.Common;
import com.nordanix.plugins.astats.util.Conversion;
import com.nordanix.plugins.astats.util.EventBus;
import com.nordanix.plugins.astats.util.Misc;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Implements the same interface as its back ends, so it can be handed to AnalyticsSubscriber and
 * called like any single AnalyticsImpl.
 */
public class Analytics implements AnalyticsImpl {

    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    private final EventBus mEventBus;
    /**
     * Flips to true on the first no-arg startSession, so only that call is reported as an app
     * start.
     */
    private final AtomicBoolean mAppStarted;
    /**
     * A copy-on-write list lets the loops in doLogEvent and doTrackRevenueInUsd keep iterating a
     * snapshot even if destroy clears the list meanwhile.
     */
    private final Collection<AnalyticsImpl> mAnalytics;

    /**
     * Nesting depth of open sessions, read and written only under synchronized(this); extra stops
     * can drive it negative, and startSession clamps it back.
     */
    private int mSessionStarts;

    public Analytics(Iterable<AnalyticsImpl> impls, EventBus eventBus, Map<Integer, String> data) {
        mEventBus = eventBus;
        // Copies the back ends into a list owned by this object, so destroy can clear it without
        // touching the caller's iterable.
        mAnalytics = new CopyOnWriteArrayList<AnalyticsImpl>();
        for (AnalyticsImpl an : impls) {
            mAnalytics.add(an);
        }
        mAppStarted = new AtomicBoolean();
    }

    public void destroy() {
        mLog.entry();

        // unsubscribe
        mEventBus.unsubscribe(this);

        // stop session if needed
        int sessions;
        // Reads and zeroes the count in one locked step, so the back ends get a single stopSession
        // however many starts were open; for example, three open starts give one stop plus a
        // warning.
        synchronized (this) {
            sessions = mSessionStarts;
            mSessionStarts = 0;
        }
        if (sessions > 0) {
            if (sessions > 1) {
                mLog.warn("Stop session early");
            }

            doStopSession(mAnalytics);
        }

        mAnalytics.clear();
    }

    public void startSession() {
        // getAndSet returns false only on the very first call, so the first start passes
        // appStart=true and every later one passes false.
        startSession(!mAppStarted.getAndSet(true));
    }

    @Override
    public void startSession(boolean appStart) {
        mLog.entry();

        if (appStart) {
            // Subscribes only when appStart is true, which through the no-arg form happens just
            // once.
            AnalyticsSubscriber.subscribe(mEventBus, this, this);
        }

        int sessions;
        synchronized (this) {
            // A negative count left by excess stops is clamped to 0, so after a count of -2 the
            // next start sets it to 1 and still reaches the back ends.
            sessions = Math.max(0, mSessionStarts);
            mSessionStarts = sessions + 1;
            sessions = mSessionStarts;
        }
        // Only the step from 0 to 1 is forwarded, carrying the appStart flag of that outermost
        // start.
        if (sessions == 1) {
            for (AnalyticsImpl an : mAnalytics) {
                an.startSession(appStart);
            }
        }
    }

    @Override
    public void stopSession() {
        mLog.entry();

        int sessions;
        synchronized (this) {
            // Back ends stop only when the count reaches exactly 0; two starts followed by two
            // stops stop them once, on the second stop.
            --mSessionStarts;
            sessions = mSessionStarts;
        }
        if (sessions == 0) {
            doStopSession(mAnalytics);
        } else if (sessions < 0) {
            mLog.warn("Called stop session more times than start session");
        }
    }

    public void logEvent(
            String phylum,
            String classCode,
            String orderCode,
            String familyCode,
            String genus,
            String species,
            String jsonData,
            String[] additionalData) {
        mLog.entry(phylum, classCode, orderCode, familyCode, genus, species, jsonData, additionalData);

        Integer value = null;
        Integer quantity = null;
        // genus and species are parsed as decimal integers into the event value and quantity;
        // empty means absent, and non-numeric text makes parseInt throw NumberFormatException.
        if (! TextUtils.isEmpty(genus)) {
            value = Integer.parseInt(genus);
        }
        if (! TextUtils.isEmpty(species)) {
            quantity = Integer.parseInt(species);
        }

        JSONObject data = null;
        if (!TextUtils.isEmpty(jsonData)) {
            data = parseJson(jsonData);
        }

        // Extra key/value pairs are merged into the parsed object, or into a new one when there
        // was no JSON text.
        data = addData(data, additionalData);

        doLogEvent(
                Common.emptyToNull(phylum),
                Common.emptyToNull(classCode),
                Common.emptyToNull(orderCode),
                Common.emptyToNull(familyCode),
                value,
                quantity,
                data);
    }

    public void trackRevenueInCents(
            int priceInCents,
            String currencyType,
            String platform,
            String iapPack,
            String jsonData,
            String[] additionalData) {

        JSONObject data = null;
        if (!TextUtils.isEmpty(jsonData)) {
            data = parseJson(jsonData);
        }

        data = addData(data, additionalData);


        doTrackRevenueInUsd(
                Conversion.centsToUsd(priceInCents),
                Common.emptyToNull(currencyType),
                Common.emptyToNull(platform),
                Common.emptyToNull(iapPack),
                data);
    }

    /**
     * Passes straight through; doLogEvent still turns empty class, order and family codes into
     * null, but leaves phylum as given.
     */
    @Override
    public void logEvent(String phylum, String classCode, String orderCode, String familyCode, Integer genus, Integer species, JSONObject data)  {
        doLogEvent(phylum, classCode, orderCode, familyCode, genus, species, data);
    }

    @Override
    public void trackRevenueInUsd(BigDecimal priceInUsd, String currencyType, String platform, String iapPack, JSONObject data)  {
        doTrackRevenueInUsd(priceInUsd, currencyType, platform, iapPack, data);
    }

    public void logInAppPurchaseInUsd(
            BigDecimal priceInUsd,
            String purchaseSku,
            String missionId,
            String missionType,
            String missionTier,
            int hardCurrencyBalance,
            int softCurrencyBalance,
            int secondsInGame
            ) {

        // The price is checked here, before the event payload is built and sent.
        Common.require(priceInUsd != null);

        JSONObject json = new JSONObject();
        Misc.putIfNotEmpty(json, "iap_pack", purchaseSku);
        putMission(json, missionId, missionType, missionTier);
        putBalance(json, hardCurrencyBalance, softCurrencyBalance);
        putSecondsInGame(json, secondsInGame);

        // A purchase produces two calls: an IAP/IAP_SUCCESS event whose value is the price
        // converted to cents, then a revenue record with no transaction or item details.
        doLogEvent(
                null,
                "IAP",
                "IAP_SUCCESS",
                null,
                Conversion.usdToCents(priceInUsd),
                null,
                json);
        doTrackRevenueInUsd(priceInUsd, null, null, null, null);
    }

    public void logInAppPurchaseInCents(
            int priceInCents,
            String purchaseSku,
            String missionId,
            String missionType,
            String missionTier,
            int hardCurrencyBalance,
            int softCurrencyBalance,
            int secondsInGame
            ) {
        logInAppPurchaseInUsd(
                Conversion.centsToUsd(priceInCents),
                purchaseSku,
                missionId,
                missionType,
                missionTier,
                hardCurrencyBalance,
                softCurrencyBalance,
                secondsInGame);
    }

    public void logTutorialStepCompleted(
            String species,
            int genus,
            String familyCode,
            int seconds) {

        JSONObject json = new JSONObject();
        Misc.putIfNotEmpty(json, "tid", familyCode);
        putSecondsInGame(json, seconds);

        // Integer.MIN_VALUE in genus means "not given" and is sent as a null quantity.
        doLogEvent(
                Common.emptyToNull(species),
                "PROG",
                "TUTORIAL_STEP_COMPLETED",
                null,
                null,
                genus != Integer.MIN_VALUE ? genus : null,
                json);
    }

    public void logMissionStarted(
            String missionId,
            String missionType,
            String missionTier,
            int hardCurrencyBalance,
            int softCurrencyBalance,
            int secondsInGame) {

        logMissionResolution(
                "MISSION_STARTED",
                null,
                missionId,
                missionType,
                missionTier,
                hardCurrencyBalance,
                softCurrencyBalance,
                secondsInGame);
    }

    public void logMissionFailed(
            String reason,
            String missionId,
            String missionType,
            String missionTier,
            int hardCurrencyBalance,
            int softCurrencyBalance,
            int secondsInGame) {
        logMissionResolution(
                "MISSION_FAILED",
                reason,
                missionId,
                missionType,
                missionTier,
                hardCurrencyBalance,
                softCurrencyBalance,
                secondsInGame);
    }

    public void logMissionCompleted(
            String missionId,
            String missionType,
            String missionTier,
            int hardCurrencyBalance,
            int softCurrencyBalance,
            int secondsInGame) {
        logMissionResolution(
                "MISSION_COMPLETED",
                null,
                missionId,
                missionType,
                missionTier,
                hardCurrencyBalance,
                softCurrencyBalance,
                secondsInGame);
    }

    public void logCurrencySink(
            int amount,
            String currencyType,
            String purchasedItem,
            String purchasedItemType,
            String missionId,
            String missionType,
            String missionTier,
            int hardCurrencyBalance,
            int softCurrencyBalance,
            int secondsInGame) {
        JSONObject json = new JSONObject();
        Misc.putIfNotEmpty(json, "item", purchasedItem);
        Misc.putIfNotEmpty(json, "item_category", purchasedItemType);
        // The currency is written under "cur" only when it is neither "hc" nor "sc", because the
        // order code already names those two; "gems" gives cur=gems with TC_SINK, while "hc" gives
        // HC_SINK and no cur.
        Misc.putIf(json, isTC(currencyType), "cur", currencyType);
        putMission(json, missionId, missionType, missionTier);
        putBalance(json, hardCurrencyBalance, softCurrencyBalance);
        putSecondsInGame(json, secondsInGame);

        doLogEvent(
                null,
                "ECO",
                currencyToSink(currencyType),
                null,
                amount,
                null,
                json);
    }

    public void logCurrencySource(int amount,
            String currencyType,
            String currencySource,
            String currencySourceType,
            String missionId,
            String missionType,
            String missionTier,
            int hardCurrencyBalance,
            int softCurrencyBalance,
            int secondsInGame) {
        JSONObject json = new JSONObject();
        Misc.putIfNotEmpty(json, "source", currencySource);
        Misc.putIfNotEmpty(json, "source_type", currencySourceType);
        // Same rule as for sinks: only currencies other than "hc" and "sc" are written to "cur",
        // and the order code becomes HC_SOURCE, SC_SOURCE or TC_SOURCE.
        Misc.putIf(json, isTC(currencyType), "cur", currencyType);
        putMission(json, missionId, missionType, missionTier);
        putBalance(json, hardCurrencyBalance, softCurrencyBalance);
        putSecondsInGame(json, secondsInGame);

        doLogEvent(
                null,
                "ECO",
                currencyToSource(currencyType),
                null,
                amount,
                null,
                json);
    }

    /**
     * Shared by the mission started, failed and completed events; only the failure reason differs,
     * and it travels in the family code slot.
     */
    private void logMissionResolution(
            String resolutionCode,
            String reason,
            String missionId,
            String missionType,
            String missionTier,
            int hardCurrencyBalance,
            int softCurrencyBalance,
            int secondsInGame) {

        JSONObject json = new JSONObject();
        putMission(json, missionId, missionType, missionTier);
        putBalance(json, hardCurrencyBalance, softCurrencyBalance);
        putSecondsInGame(json, secondsInGame);

        doLogEvent(
                null,
                "PROG",
                resolutionCode,
                Common.emptyToNull(reason),
                null,
                null,
                json);
    }

    private void doStopSession(Iterable<AnalyticsImpl> analytics) {
        for (AnalyticsImpl an : analytics) {
            an.stopSession();
        }
    }

    private void doLogEvent(
            String phylum, String classCode, String orderCode, String familyCode, Integer genus, Integer species, JSONObject data) {
        // Every back end receives the same JSONObject instance, not a copy per back end.
        for (AnalyticsImpl an : mAnalytics) {
            an.logEvent(
                    phylum,
                    Common.emptyToNull(classCode),
                    Common.emptyToNull(orderCode),
                    Common.emptyToNull(familyCode),
                    genus,
                    species,
                    data);
        }
    }

    private void doTrackRevenueInUsd(
            BigDecimal priceInUsd, String transactionId, String itemType, String itemCode, JSONObject data) {
        // Rejects a missing or negative price; zero is allowed.
        Common.require(priceInUsd != null, "price == null");
        Common.require(priceInUsd.signum() >= 0, "price < 0");

        for (AnalyticsImpl analytic : mAnalytics) {
            analytic.trackRevenueInUsd(
                    priceInUsd,
                    Common.emptyToNull(transactionId),
                    Common.emptyToNull(itemType),
                    Common.emptyToNull(itemCode),
                    data);
        }
    }

    /**
     * JSON syntax errors are rethrown as the unchecked IllegalArgumentException, with the original
     * as its cause.
     */
    private static JSONObject parseJson(String jsonData) {
        try {
            return new JSONObject(jsonData);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * additionalData alternates key and value; for example {"a","1","b","2"} adds a=1 and b=2 to
     * the given object, which is changed in place. A repeated key keeps the later value, and an
     * odd length throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static JSONObject addData(JSONObject data, String[] additionalData) {
        // A null or empty array returns data unchanged, which may be null.
        if((additionalData == null) || (additionalData.length == 0)) return data;

        JSONObject ret = data != null ? data : new JSONObject();

        try {
        for (int i = 0; i < additionalData.length; i += 2) {
            String key = additionalData[i];
            String val = additionalData[i + 1];
            ret.put(key, val);
        }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }

        return ret;
    }

    private static void putMission(JSONObject json, String missionId, String missionType, String missionTier) {
        Misc.putIfNotEmpty(json, "mid", missionId);
        Misc.putIfNotEmpty(json, "mt", missionType);
        Misc.putIfNotEmpty(json, "tier", missionTier);
    }

    private static void putBalance(JSONObject json, int hardCurrencyBalance, int softCurrencyBalance) {
        // Integer.MIN_VALUE marks a balance as unknown and leaves its key out; any other value,
        // including 0 or negatives, is written.
        Misc.putIf(json, hardCurrencyBalance != Integer.MIN_VALUE, "hc", hardCurrencyBalance);
        Misc.putIf(json, softCurrencyBalance != Integer.MIN_VALUE, "sc", softCurrencyBalance);
    }

    private static void putSecondsInGame(JSONObject json, int secondsInGame) {
        // Negative seconds are omitted, so -1 means "not given", while 0 is kept.
        Misc.putIf(json, secondsInGame >= 0, "tig", secondsInGame);
    }

    private static boolean isHC(String currencyType) {
        return "hc".equals(currencyType);
    }

    private static boolean isSC(String currencyType) {
        return "sc".equals(currencyType);
    }

    private static boolean isTC(String currencyType) {
        // Any value other than "hc" or "sc", including null, counts as the third currency kind.
        return !isHC(currencyType) && !isSC(currencyType);
    }

    private static String currencyToSink(String currencyType) {
        // The order code is picked from the currency type: "hc" gives HC_SINK, "sc" gives SC_SINK,
        // and everything else, including null, gives TC_SINK.
        return isHC(currencyType) ? "HC_SINK" : isSC(currencyType) ? "SC_SINK" : "TC_SINK";
    }

    private static String currencyToSource(String currencyType) {
        return isHC(currencyType) ? "HC_SOURCE" : isSC(currencyType) ? "SC_SOURCE" : "TC_SOURCE";
    }
}
