/*
 * Records app analytics as JSON records on an Amazon Kinesis recorder. Session, custom-event,
 * revenue, heartbeat, device and geo-lookup events each become one flat JSON object built by
 * toJson and queued by kinesisLogData. The recorder is created asynchronously on the supplied
 * executor, and every write attaches a callback to that future, so records logged before it is
 * ready are saved once it completes, or dropped with an error if it fails. startSession(true) must
 * run first because it is the only place that creates that future. A per-session Timer queues a
 * heartbeat and pushes saved records to the stream every 30 seconds until stopSession cancels it.
 */
package com.nordanix.plugins.astats.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.amazonaws.util.IOUtils;
import com.nordanix.plugins.astats.AnalyticsImpl;
import com.nordanix.plugins.astats.util.Conversion;
import com.nordanix.plugins.astats.util.Misc;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class GluAnalytics implements AnalyticsImpl {

    /**
     * Both periods are in seconds and are multiplied by 1000 where the Timer is scheduled, which
     * takes milliseconds.
     */
    private static final int HEARTBEAT_PERIOD_SECONDS = 30;
    private static final int SUBMITRECORDS_PERIOD_SECONDS = 30;

    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
    private final Context mApplicationContext;
    private final ListeningExecutorService mExecutor;
    private final String mStreamName;

    private final URL mGeoLookUpUrl;
    private final boolean mCleanJsonData;
    /**
     * Maps each event type to a flat key/value array (key at even index, value at the next odd
     * index) that toJson copies into every record of that type.
     */
    private final Map<String, String[]> mExtraFields;
    /**
     * Holds the uppercased ids that are attached as json_data to the cpu and SESSION_START
     * records.
     */
    private final JSONObject mDeviceData;
    /**
     * Event types whose records also get the current Wi-Fi address as client_ip.
     */
    private final Collection<String> mSendClientIp;
    private final SharedPreferences mSharedPreferences;
    private final String mKinesisDirName;

    private Timer mTimer;
    /**
     * Assigned only by startSession(true); every record write and submit chains onto it.
     */
    private ListenableFuture<KinesisRecorder> mKinesisRecorder;

    /**
     * Takes the application context from the given context, and wraps the executor so that
     * submitted work returns ListenableFutures for Guava callbacks.
     */
    public GluAnalytics(Context applicationContext, ExecutorService executor, String appName, String streamName,
                        String env, Map<Integer, String> deviceData, URL geoLookUpUrl, boolean cleanJsonData,
                        boolean sendSequenceNumber, SharedPreferences sharedPreferences, String kinesisDirName) {
        mLog.entry(applicationContext, executor, appName, streamName, env, deviceData, geoLookUpUrl, cleanJsonData);
        mApplicationContext = applicationContext.getApplicationContext();
        mExecutor = MoreExecutors.listeningDecorator(executor);
        mSharedPreferences = sharedPreferences;
        mKinesisDirName = kinesisDirName;
        mStreamName = streamName;
        mGeoLookUpUrl = geoLookUpUrl;
        mCleanJsonData = cleanJsonData;
        mExtraFields = buildExtraFields(appName, env, deviceData);
        mDeviceData = buildDeviceData(deviceData);
        // Of the six types in mExtraFields, only apa, mtu and pgr carry client_ip.
        mSendClientIp = new HashSet<>();
        mSendClientIp.add("apa");
        mSendClientIp.add("mtu");
        mSendClientIp.add("pgr");
    }

    @Override
    public void startSession(boolean startApp) {
        mLog.entry(startApp);
        // A new Timer is made on every start because a cancelled Timer cannot be scheduled again.
        mTimer = new Timer();
        if (startApp) {
            // The recorder future must exist before the kinesisLogData calls below, since they
            // attach callbacks to it.
            mKinesisRecorder = kinesisInit();

            // The appinstalled flag makes the apa record go out once per stored preferences;
            // commit writes it synchronously before the session continues.
            boolean appInstalled = mSharedPreferences.getBoolean("appinstalled", false);
            if (!appInstalled) {
                String json = toJson("apa", null, null, null, null, null, null, null);
                kinesisLogData(json);
                SharedPreferences.Editor edit = mSharedPreferences.edit();
                edit.putBoolean("appinstalled", true);
                edit.commit();
            }

            startSessionImpl(true);
            logGeoInfo(mGeoLookUpUrl);
        } else {
            startSessionImpl(false);
        }
        // The heartbeat fires at once and then every 30 s; the first submit waits 30 s, so the
        // start records are pushed on that first submit.
        sendHeartBeat();
        submitAllRecords();

    }

    @Override
    public void stopSession() {
        mLog.entry();
        logEvent("SESSION_STOP", "APP", "SESSION_STOP", null, null, null, null);
        // SESSION_STOP is logged before the cancel, but cancelling also stops SubmitRecords, so it
        // stays queued in the recorder until a later session submits.
        mTimer.cancel();
    }

    @Override
    public void logEvent(String name, String st1, String st2, String st3, Integer value,
                         Integer len, JSONObject jsonData) {
        String json = toJson("evt", name, st1, st2, st3, value, len, jsonData);
        kinesisLogData(json);
    }

    /**
     * The cents from Conversion go in v; the name, currency code and transaction id fill st1, st2
     * and st3, leaving n unset.
     */
    @Override
    public void trackRevenueInUsd(BigDecimal amount, String name, String currencyCode, String transactionId, JSONObject jsonData) {
        Integer cent = Conversion.usdToCents(amount);
        String json = toJson("mtu", null, name, currencyCode, transactionId, cent, null, jsonData);
        kinesisLogData(json);
    }


    /**
     * On a full app start, the cpu record with device ids and APP_START precede SESSION_START; a
     * resumed session logs only SESSION_START.
     */
    private void startSessionImpl(boolean startApp) {
        if (startApp) {
            String cpuJson = toJson("cpu", null, null, null, null, null, null, mDeviceData);
            kinesisLogData(cpuJson);
            logEvent("APP_START", "APP", "APP_START", null, null, null, null);
        }
        logEvent("SESSION_START", "APP", "SESSION_START", null, null, null, mDeviceData);
    }

    /**
     * type must be a key of mExtraFields (apa, evt, geo, mtu, pgr or cpu), because its array is
     * read without a null check.
     */
    private String toJson(String type, String name, String st1, String st2, String st3,
                          Integer value, Integer len, JSONObject jsonData) {
        try {
            JSONObject json = new JSONObject();
            Misc.putIfNotEmpty(json, "n", name);
            Misc.putIfNotEmpty(json, "st1", st1);
            Misc.putIfNotEmpty(json, "st2", st2);
            Misc.putIfNotEmpty(json, "st3", st3);
            Misc.putIfNotEmpty(json, "v", value);
            Misc.putIfNotEmpty(json, "l", len);
            // Seconds since the epoch as a string, by integer division: 12345678 ms gives "12345".
            json.put("ts", String.valueOf((System.currentTimeMillis() / 1000)));
            if (mSendClientIp.contains(type)) {
                Misc.putIfNotEmpty(json, "client_ip", getClientIPAddress());
            }
            // The pairs are applied after the caller's fields, so event_type and the shared fields
            // such as game_name and env are set here for every type.
            String[] extra = mExtraFields.get(type);
            final int extraLen = extra.length;
            for(int i=0; i < extraLen; i+=2) {
                Misc.putIfNotEmpty(json, extra[i], extra[i+1]);
            }


            if(jsonData !=null) {
                // With cleaning on, a payload that cleans down to nothing is left out instead of
                // being sent as an empty json_data object.
                if(mCleanJsonData) {
                    JSONObject clean = cleanObject(jsonData);
                    if(clean.length() > 0) {
                        json.put("json_data", clean);
                    }
                } else {
                    json.put("json_data", jsonData);
                }
            }
            return json.toString();
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create JSON data", e);
        }
    }

    /**
     * Building the credentials provider and recorder runs on the executor, off the caller's
     * thread; the recorder stores its queue in the app directory named by mKinesisDirName.
     */
    private ListenableFuture<KinesisRecorder> kinesisInit() {
        return mExecutor.submit(new Callable<KinesisRecorder>() {
            @Override
            public KinesisRecorder call() throws Exception {
                CognitoCachingCredentialsProvider cognitoProvider = new CognitoCachingCredentialsProvider(
                        mApplicationContext, // the application context
                        "YOUR_AWS_ACCOUNT_ID", // your AWS Account ID
                        "YOUR_IDENTITY_POOL_ID",  // your identity pool ID
                        "YOUR_AUTH_ROLE_ARN",   // an authenticated role ARN
                        null,  //unauthenticated role ARN
                        Regions.US_EAST_1 // the region containing the service you plan to call
                );

                return new KinesisRecorder(mApplicationContext.getDir(mKinesisDirName, 0),
                    Regions.US_EAST_1, cognitoProvider);
            }
        });
    }

    /**
     * With directExecutor, the callback runs right away on the caller's thread if the recorder is
     * ready, otherwise on the thread that completes the future.
     */
    private void kinesisLogData(final String data) {
        Futures.addCallback(mKinesisRecorder, new FutureCallback<KinesisRecorder>() {
            @Override
            public void onSuccess(KinesisRecorder recorder) {
                mLog.debug("saveRecord({})", data);
                try {
                    recorder.saveRecord(data.getBytes("UTF-8"), mStreamName);
                } catch (UnsupportedEncodingException e) {
                    mLog.error("Failed to convert data to UTF-8", e);
                } catch (RuntimeException e) {
                    mLog.error("Failed to save record: {}", data);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                String m = String.format("Dropped data because kinesis failed to initialize: %s", data);
                mLog.error(m, t);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Only the Wi-Fi interface is read, so the result is null whenever Wi-Fi reports address 0.
     */
    private String getClientIPAddress() {
        WifiManager wifiMan = (WifiManager) mApplicationContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        int ip = wifiInf.getIpAddress();
        // The int holds the lowest octet in its low byte, so 0x0100A8C0 is printed as 192.168.0.1.
        return ip == 0 ? null :String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
    }

    private void sendHeartBeat() {
        mTimer.scheduleAtFixedRate(new HeartBeatEvent(), 0, HEARTBEAT_PERIOD_SECONDS * 1000);
    }

    private void submitAllRecords() {
        mTimer.scheduleAtFixedRate(new SubmitRecords(), SUBMITRECORDS_PERIOD_SECONDS * 1000, SUBMITRECORDS_PERIOD_SECONDS * 1000);
    }

    /**
     * The response body must parse as a JSON object; it becomes the json_data of a geo record with
     * st1 IP_LOOKUP, and is cleaned like any other payload when cleaning is on.
     */
    private void logGeoInfo(final URL url) {

        ListenableFuture<String> f = mExecutor.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = null;
                String response = null;
                try {

                    in = new BufferedInputStream(urlConnection.getInputStream());
                    response = IOUtils.toString(in);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    urlConnection.disconnect();
                }
                return toJson("geo", null, "IP_LOOKUP", null, null, null, null, new JSONObject(response));
            }
        });
        Futures.addCallback(f, new FutureCallback<String>() {
            @Override
            public void onSuccess(String json) {
                kinesisLogData(json);
            }

            // Network, read or JSON parse failures all land here, and no geo record is written.
            @Override
            public void onFailure(Throwable t) {
                String m = String.format("Failed to get/parse geo info from %s", url.toString());
                mLog.warn(m, t);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Queues one pgr record per tick; these reach the stream only when SubmitRecords next runs.
     */
    private class HeartBeatEvent extends TimerTask {
        @Override
        public void run() {
            String json = toJson("pgr", null, null, null, null, null, null, null);
            kinesisLogData(json);
        }
    }

    /**
     * Pushes every record saved so far to Kinesis; a send error is only logged, so the records
     * remain for the next tick to try.
     */
    private class SubmitRecords extends TimerTask {
        @Override
        public void run() {
            Futures.addCallback(mKinesisRecorder, new FutureCallback<KinesisRecorder>() {
                @Override
                public void onSuccess(KinesisRecorder recorder) {
                    try {
                        recorder.submitAllRecords();
                    } catch (AmazonClientException e) {
                        mLog.warn("Failed to send events", e);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    mLog.error("Failed to send event because recorder has failed", t);
                }
            }, MoreExecutors.directExecutor());
        }
    }

    /**
     * Produces event_type and its type followed by each map entry, so a map of 2 entries gives 6
     * elements; the entry order follows the HashMap.
     */
    private static String[] flattenWithEventType(Map<String, String> vals, String type) {
        String[] ret = new String[vals.size() * 2 + 2];
        int i = 0;
        ret[i++] = "event_type";
        ret[i++] = type;
        for(Map.Entry<String, String> kv : vals.entrySet()) {
            ret[i++] = kv.getKey();
            ret[i++] = kv.getValue();
        }
        return ret;
    }

    /**
     * Keeps every position so indexes still line up; an element that is empty after cleaning
     * becomes JSONObject.NULL instead of being removed.
     */
    private static JSONArray cleanArray(JSONArray arr) throws JSONException {
        JSONArray ret = new JSONArray();
        final int length = arr.length();
        for (int i = 0; i < length; ++i) {
            Object val = arr.opt(i);
            if (val == null) {
                ret.put(JSONObject.NULL);
            } else if (val instanceof JSONObject) {
                Object o = cleanObject((JSONObject) val);
                // An object element whose keys were all empty or null becomes NULL, for example
                // [{"a":""},"x"] becomes [null,"x"].
                if (((JSONObject) o).length() <= 0) {
                    o = JSONObject.NULL;
                }
                ret.put(o);
            } else if (val instanceof JSONArray) {
                JSONArray arr2 = (JSONArray) val;
                // A nested array is cleaned only if it has elements; an empty one becomes NULL.
                ret.put(arr2.length() > 0 ? cleanArray(arr2) : JSONObject.NULL);
            } else if (val instanceof String) {
                String s = (String) val;
                Object o = s;
                if (s.length() <= 0) {
                    o = JSONObject.NULL;
                }
                ret.put(o);
            } else {
                ret.put(val);
            }
        }
        return ret;
    }

    /**
     * Returns a new object without keys whose value is null, an empty string, or an object or
     * array that is empty, while numbers and booleans are kept. For example
     * {"a":"","b":{"c":""},"d":[]} becomes {}.
     */
    private static JSONObject cleanObject(JSONObject obj) throws JSONException {
        JSONObject ret = new JSONObject();
        Iterator<String> keys = obj.keys();
        while(keys.hasNext()) {
            String key = keys.next();

            // isNull is true for both a missing key and JSONObject.NULL, so keys holding null are
            // dropped here.
            if(!obj.isNull(key)) {
                Object val = obj.get(key);
                if (val instanceof String) {
                    String s = (String) val;
                    if (s.length() > 0) {
                        ret.put(key, s);
                    }
                } else if(val instanceof JSONObject) {
                    JSONObject clone = cleanObject((JSONObject)val);
                    if (clone.length() > 0) {
                        ret.put(key, clone);
                    }
                } else if(val instanceof JSONArray) {
                    JSONArray arr = (JSONArray)val;
                    // A non-empty array is kept even if every element cleans to NULL, so [""]
                    // becomes [null] rather than being dropped.
                    if(arr.length() > 0) {
                        JSONArray clone = cleanArray(arr);
                        ret.put(key, clone);
                    }
                } else {
                    ret.put(key, val);
                }
            }
        }
        return ret;
    }

    private static void putUpperCasedIfNotEmpty(JSONObject o, String key, String val) {
        if(!TextUtils.isEmpty(val)) {
            // Locale.ENGLISH keeps the uppercasing the same on every device locale.
            Misc.put(o, key, val.toUpperCase(Locale.ENGLISH));
        }
    }

    /**
     * Builds the shared fields once: the fields every type gets, plus the cpu set, which copies
     * them and adds the device entries.
     */
    private Map<String, String[]> buildExtraFields(String appName, String env, Map<Integer, String> deviceData) {
        Map<String, String> allEvents = new HashMap<>();
        Misc.putIfNotEmpty(allEvents, "kt_v", deviceData.get(140));
        Misc.putIfNotEmpty(allEvents, "v_maj", deviceData.get(10));
        Misc.putIfNotEmpty(allEvents, "game_name", appName);
        Misc.putIfNotEmpty(allEvents, "env", env);

        // The user id s is taken from entry 90, falling back to entry 70 when 90 is empty; both
        // empty only logs an error, and the field is then left out.
        String s = deviceData.get(90);
        if (TextUtils.isEmpty(s)) {
            s = deviceData.get(70);
        }
        if (TextUtils.isEmpty(s)) {
            mLog.error("No user ID provided");
        }
        if (s != null) {
            Misc.putIfNotEmpty(allEvents, "s", s.toUpperCase(Locale.ENGLISH));
        }

        Map<String, String> cpu = new HashMap<>(allEvents);
        Misc.putIfNotEmpty(cpu, "os", deviceData.get(30));
        Misc.putIfNotEmpty(cpu, "jb", deviceData.get(0));
        Misc.putIfNotEmpty(cpu, "d", deviceData.get(22));
        Misc.putIfNotEmpty(cpu, "m", deviceData.get(20));
        Misc.putIfNotEmpty(cpu, "c", deviceData.get(100));

        Map<String, String[]> ret = new HashMap<>();
        // These five types get only the shared fields; cpu alone adds the device entries.
        String[] noExtras = { "apa", "evt", "geo", "mtu", "pgr" };
        for(String type : noExtras) {
            ret.put(type, flattenWithEventType(allEvents, type));
        }

        ret.put("cpu", flattenWithEventType(cpu, "cpu"));
        return ret;
    }

    /**
     * Entry 90 is the same entry that buildExtraFields prefers as the user id; each id here is
     * uppercased and left out when empty.
     */
    private JSONObject buildDeviceData(Map<Integer, String> deviceData) {
        JSONObject ret = new JSONObject();
        putUpperCasedIfNotEmpty(ret, "idfa", deviceData.get(90));
        putUpperCasedIfNotEmpty(ret, "android_id", deviceData.get(70));
        putUpperCasedIfNotEmpty(ret, "device_id", deviceData.get(80));
        return ret;
    }
}
