/*
 * Builds analytics through AStatsFactory from the app properties and checks what each backend
 * receives. The Kontagent, AdX, Adjust and Nanigans classes record their calls in static SENT
 * lists. GluAnalytics writes JSON records, one per line, to a file in the glukinesis directory and
 * keeps counters in the glushared preferences. Setup initialises AJavaTools before creating the
 * factory and clears the SENT lists, since those are static and would otherwise hold earlier
 * tests' calls. records() polls the file because records may be saved after the logging call
 * returns.
 */
package com.nordanix.plugins.astats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.AdX.tag.AdXConnect;
import com.adjust.sdk.Adjust;
import com.kontagent.Kontagent;
import com.nanigans.android.sdk.NanigansEventManager;
import com.nordanix.plugins.Cocos2dPlatformEnvironment;
import com.nordanix.plugins.ajavatools.AJTUtil;
import com.nordanix.plugins.ajavatools.AJavaTools;
import com.nordanix.plugins.astats.adjust.GluAdjust;
import com.nordanix.plugins.astats.gluanalytics.GluAnalytics;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.slf4j.LoggerFactory;

@RunWith(RobolectricTestRunner.class)
public class AStatsFactoryTest {

    /**
     * Marks an unset integer argument. Fields given it, like -1 in the last position, are left out
     * of the event data, while 0 is kept.
     */
    private static final int NONE = Integer.MIN_VALUE;

    private Activity mActivity;
    private AStatsFactory mFactory;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        AJavaTools.init(new Cocos2dPlatformEnvironment(), null, false);
        mFactory = new AStatsFactory(mActivity);
        Kontagent.SENT.clear();
        AdXConnect.SENT.clear();
        Adjust.SENT.clear();
        NanigansEventManager.SENT.clear();
    }

    /** The settings as PluginManager.createAnalytics hands them on in a release build. */
    private static Map<String, String> analyticsSettings() {
        // A copy, so the live key and prod app name can be moved into the keys the factory reads
        // without changing the shared properties map.
        Map<String, String> properties = new HashMap<>(AJTUtil.getProperties());
        properties.put("ASTATS_KONTAGENT_KEY", properties.get("KONTAGENT_KEY_LIVE"));
        properties.put("ASTATS_GLUANALYTICS_APP_NAME", properties.get("ASTATS_GLUANALYTICS_APP_NAME_PROD"));
        return properties;
    }

    private Analytics createAnalytics(Map<String, String> properties) {
        Map<Integer, String> keyValues = new HashMap<>();
        keyValues.put(92, "false");
        keyValues.put(90, "ad-id-1");
        keyValues.put(0, "false");
        keyValues.put(40, "false");
        keyValues.put(160, "2");
        // The ad id given here shows up in the Kontagent start line and, upper-cased, as a
        // record's s field.
        return mFactory.createAnalytics(properties, false, null, keyValues);
    }

    /** The records of the type saved for the stream, once there are at least count of them. */
    private List<JSONObject> records(String type, int count) throws Exception {
        File file = new File(mActivity.getDir("glukinesis", 0), "glu_mobile_kinesis_prod");
        // Polls every 20 ms for up to 10 s and then returns what is there, so a shortfall fails
        // the assert instead of hanging.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            List<JSONObject> found = new ArrayList<>();
            for (String line : file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<String>()) {
                JSONObject record = new JSONObject(line);
                // Each line is one JSON record; only those whose event_type matches are kept, in
                // file order.
                if (record.getString("event_type").equals(type)) {
                    found.add(record);
                }
            }
            if (found.size() >= count || System.currentTimeMillis() > deadline) {
                return found;
            }
            Thread.sleep(20);
        }
    }

    private List<String> orderCodes(List<JSONObject> records) {
        List<String> codes = new ArrayList<>();
        for (JSONObject record : records) {
            // optString gives an empty string for a record without st2, so the list always has one
            // code per record.
            codes.add(record.optString("st2"));
        }
        return codes;
    }

    /** Checks that the records are a start's two, which the recorder may save in either order. */
    private void assertStart(List<JSONObject> records) {
        List<String> codes = orderCodes(records);
        // Sorted because the recorder may save the two start records in either order.
        Collections.sort(codes);
        assertEquals(Arrays.asList("APP_START", "SESSION_START"), codes);
    }

    private SharedPreferences shared() {
        return mActivity.getSharedPreferences("glushared", Context.MODE_PRIVATE);
    }

    @Test
    public void analyticsHasTheBackendsTheSettingsEnable() throws Exception {
        Analytics analytics = createAnalytics(analyticsSettings());
        assertEquals("startSession kontagent-live-key-0000 production ad-id-1", Kontagent.SENT.get(0));
        assertTrue(Kontagent.SENT.get(1).startsWith("sendDeviceInformation {"));
        List<JSONObject> started = records("evt", 2);
        assertStart(started);
        assertEquals("game", started.get(0).getString("game_name"));
        // The first start counts one session.
        assertEquals(1, shared().getLong("sessions", 0));
        analytics.destroy();

        Map<String, String> none = new HashMap<>(AJTUtil.getProperties());
        none.put("ASTATS_SHARED_PREFERENCES_ANALYTICS_ENABLED", "false");
        Kontagent.SENT.clear();
        // With this property false, the factory returns analytics that sends nothing, and the
        // session counter stays at 1.
        Analytics noop = createAnalytics(none);
        noop.logEvent("CUSTOM", "CLS", null, null, null, null, null, null);
        noop.trackRevenueInCents(99, null, null, null, null, null);
        noop.destroy();
        assertTrue(Kontagent.SENT.isEmpty());
        assertEquals(1, shared().getLong("sessions", 0));
    }

    @Test
    public void sessionsAndEventsReachEveryBackendWithTheirFields() throws Exception {
        Analytics analytics = createAnalytics(analyticsSettings());
        records("evt", 2);
        Kontagent.SENT.clear();
        // Stopping and starting again adds a session, so the count ends at 2.
        analytics.stopSession();
        analytics.startSession();
        analytics.logEvent("CUSTOM", "CLS", "ORD", "FAM", "5", "2", "{\"k\":\"v\"}", new String[] {"a", "1"});
        analytics.trackRevenueInCents(199, "USD", "google", "pack1", null, null);
        analytics.trackRevenueInUsd(new BigDecimal("4.99"), "t1", null, null, null);
        analytics.logInAppPurchaseInCents(99, "gems", "m1", "story", "gold", 10, 20, 30);
        analytics.logTutorialStepCompleted("TUT", 3, "t1", 12);
        analytics.logMissionStarted("m1", "story", "gold", 1, 2, 3);
        // Arguments given NONE or -1 are dropped: MISSION_FAILED keeps only mid, and
        // MISSION_COMPLETED keeps sc because its value is 0.
        analytics.logMissionFailed("timeout", "m1", null, null, NONE, NONE, -1);
        analytics.logMissionCompleted("m1", null, null, NONE, 0, -1);
        analytics.logCurrencySink(50, "sc", "hat", "clothes", null, null, null, NONE, NONE, -1);
        analytics.logCurrencySource(5, "tickets", "quest", "reward", null, null, null, NONE, NONE, -1);
        LocalBroadcastManager.getInstance(mActivity).sendBroadcastSync(new Intent(AnalyticsSubscriber.ACTION_LOG_EVENT)
                .putExtra("class", "BUS").putExtra("order", "POSTED").putExtra("genus", 4));

        // The USD amount 4.99 reaches Kontagent as 499 cents, and the in-app purchase sends both a
        // custom event and revenue of 99.
        assertEquals(Arrays.asList(
                "stopSession",
                "startSession kontagent-live-key-0000 production ad-id-1",
                "customEvent CUSTOM {data={\"k\":\"v\",\"a\":\"1\"}, l=2, st1=CLS, st2=ORD, st3=FAM, v=5}",
                "revenueTracking 199 {st1=USD, st2=google, st3=pack1}",
                "revenueTracking 499 {st1=t1}",
                "customEvent IAP_SUCCESS {data={\"iap_pack\":\"gems\",\"mid\":\"m1\",\"mt\":\"story\",\"tier\":\"gold\",\"hc\":10,\"sc\":20,\"tig\":30}, st1=IAP, st2=IAP_SUCCESS, v=99}",
                "revenueTracking 99 {}",
                "customEvent TUT {data={\"tid\":\"t1\",\"tig\":12}, l=3, st1=PROG, st2=TUTORIAL_STEP_COMPLETED}",
                "customEvent MISSION_STARTED {data={\"mid\":\"m1\",\"mt\":\"story\",\"tier\":\"gold\",\"hc\":1,\"sc\":2,\"tig\":3}, st1=PROG, st2=MISSION_STARTED}",
                "customEvent MISSION_FAILED {data={\"mid\":\"m1\"}, st1=PROG, st2=MISSION_FAILED, st3=timeout}",
                "customEvent MISSION_COMPLETED {data={\"mid\":\"m1\",\"sc\":0}, st1=PROG, st2=MISSION_COMPLETED}",
                "customEvent SC_SINK {data={\"item\":\"hat\",\"item_category\":\"clothes\"}, st1=ECO, st2=SC_SINK, v=50}",
                "customEvent TC_SOURCE {data={\"source\":\"quest\",\"source_type\":\"reward\",\"cur\":\"tickets\"}, st1=ECO, st2=TC_SOURCE, v=5}",
                "customEvent POSTED {st1=BUS, st2=POSTED, v=4}"),
                Kontagent.SENT);

        // 13 event records: the first start's 2, then stop, start and the 9 logged events; revenue
        // is saved separately as records of type mtu.
        List<JSONObject> events = records("evt", 13);
        assertStart(events.subList(0, 2));
        assertEquals(Arrays.asList("SESSION_STOP", "SESSION_START", "ORD", "IAP_SUCCESS", "TUTORIAL_STEP_COMPLETED",
                "MISSION_STARTED", "MISSION_FAILED", "MISSION_COMPLETED", "SC_SINK", "TC_SOURCE", "POSTED"),
                orderCodes(events.subList(2, events.size())));
        List<JSONObject> revenue = records("mtu", 3);
        assertEquals(Arrays.asList(199, 499, 99), Arrays.asList(revenue.get(0).getInt("v"), revenue.get(1).getInt("v"), revenue.get(2).getInt("v")));
        assertEquals(2, shared().getLong("sessions", 0));
        // 9 counted events, and 199 + 499 + 99 = 797 cents of revenue.
        assertEquals(9, shared().getLong("events", 0));
        assertEquals(797, shared().getLong("revenue_cents", 0));
        analytics.destroy();
    }

    @Test
    public void gluAnalyticsSavesJsonRecordsSendsTheInstallOnceAndLogsTheFailedSubmission() throws Exception {
        Logger log = (Logger) LoggerFactory.getLogger(GluAnalytics.class);
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        logged.start();
        log.addAppender(logged);
        // DEBUG, so the submission failure message is not filtered out before it reaches the
        // appender.
        log.setLevel(ch.qos.logback.classic.Level.DEBUG);
        Analytics first = createAnalytics(analyticsSettings());
        records("evt", 2);
        first.logEvent("CUSTOM", "CLS", null, null, "7", null, "{\"k\":\"v\",\"empty\":\"\"}", null);
        JSONObject event = records("evt", 3).get(2);
        assertEquals("CUSTOM", event.getString("n"));
        assertEquals("CLS", event.getString("st1"));
        assertEquals(7, event.getInt("v"));
        assertEquals("PROD", event.getString("env"));
        // The ad id is stored upper-cased.
        assertEquals("AD-ID-1", event.getString("s"));
        // The key with an empty value is dropped from json_data.
        assertEquals("{\"k\":\"v\"}", event.getJSONObject("json_data").toString());
        first.destroy();

        Analytics second = createAnalytics(analyticsSettings());
        List<JSONObject> events = records("evt", 6);
        // Records 4 and 5 are the second analytics' start, and the install record of type apa
        // exists only once across both launches.
        assertStart(events.subList(4, 6));
        assertEquals(1, records("apa", 1).size());

        long deadline = System.currentTimeMillis() + 45000;
        boolean failed = false;
        // Waits up to 45 s, checking every 200 ms for the failure log. The list is copied to an
        // array before reading because the analytics side may append to it meanwhile.
        while (!failed && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            for (ILoggingEvent e : logged.list.toArray(new ILoggingEvent[0])) {
                failed |= e.getMessage().equals("Failed to send events");
            }
        }
        // Detached before the assert so the appender does not stay on the logger when the test
        // fails.
        log.detachAppender(logged);
        second.destroy();
        assertTrue(failed);
    }

    @Test
    public void attributionSdksGetTheLaunchWhenConfiguredAndNothingOtherwise() {
        Map<String, String> properties = AJTUtil.getProperties();
        // The second argument is true while the run count is at most 1; AdX records its start and
        // then the Launch event.
        mFactory.createAdX(properties, AJTUtil.getRunCount() <= 1, false).logEvent("Launch");
        GluAdjust adjust = mFactory.createAdjust(properties, false);
        adjust.logEvent("Launch");
        // Only mapped names reach Adjust: Launch is sent as its configured token, and Unmapped
        // sends nothing.
        adjust.logEvent("Unmapped");
        mFactory.createNanigans(properties.get("ASTATS_NANIGANS_APP_ID"), properties.get("FACEBOOK_APPID"), null, false).destroy();
        assertEquals(Arrays.asList("start true 0", "event Launch  "), AdXConnect.SENT);
        assertEquals(Arrays.asList("onCreate adjust-app-0000 production", "trackEvent adjust-launch-0000"), Adjust.SENT);
        // Nanigans sees debug off, app creation with both ids, a launch and destroy, in that
        // order.
        assertEquals(Arrays.asList("setDebug false", "onApplicationCreate facebook-app-0000 nanigans-app-0000",
                "trackAppLaunch null", "onDestroy"), NanigansEventManager.SENT);

        AdXConnect.SENT.clear();
        Adjust.SENT.clear();
        NanigansEventManager.SENT.clear();
        // With empty settings each factory method still returns an object that can be called, and
        // no backend receives anything.
        Map<String, String> none = new HashMap<>();
        mFactory.createAdX(none, true, false).logEvent("Launch");
        mFactory.createAdjust(none, false).logEvent("Launch");
        mFactory.createNanigans(null, null, null, false).destroy();
        assertTrue(AdXConnect.SENT.isEmpty() && Adjust.SENT.isEmpty() && NanigansEventManager.SENT.isEmpty());
    }
}
