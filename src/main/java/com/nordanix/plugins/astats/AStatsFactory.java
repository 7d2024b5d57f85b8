/*
 * Builds the analytics, ad-tracking and attribution client objects for an Android app from a
 * string-keyed config map. The constructor sets up state that every created object shares: the
 * application context, one event bus and one single-thread executor. createAdX, createAdjust and
 * createNanigans return a do-nothing dynamic proxy when required settings are blank. Otherwise
 * they return an initialized implementation, which is wrapped in a timing proxy when a
 * call-duration limit was given. createAnalytics merges default data with caller data and
 * normalizes flag values. It then assembles up to three backends behind one Analytics object and
 * starts its session, with test mode optionally forced by a .gludebug properties file on external
 * storage.
 */
package com.nordanix.plugins.astats;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.nordanix.plugins.astats.adjust.GluAdjust;
import com.nordanix.plugins.astats.adjust.GluAdjustImpl;
import com.nordanix.plugins.astats.adx.AdX;
import com.nordanix.plugins.astats.adx.AdXImpl;
import com.nordanix.plugins.astats.gluanalytics.GluAnalytics;
import com.nordanix.plugins.astats.kontagent.Kontagent;
import com.nordanix.plugins.astats.nanigans.GluNanigans;
import com.nordanix.plugins.astats.nanigans.GluNanigansImpl;
import com.nordanix.plugins.astats.util.Common;
import com.nordanix.plugins.astats.util.EventBus;
import com.nordanix.plugins.astats.util.LocalBroadcastManagerEventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class AStatsFactory {
    /**
     * Property keys read from the .gludebug file by readModeOverride; only the exact value "test"
     * changes behaviour, forcing test mode for the matching backend.
     */
    private static final String GLUDEBUG_KEY_KONTAGENT_MODE = "KONTAGENT_MODE";
    private static final String GLUDEBUG_KEY_GLUANALYTICS_MODE = "GLUANALYTICS_MODE";

    /**
     * Stateless, so every proxy made by nullProxy shares this one instance.
     */
    private static final InvocationHandler NULL_INVOCATION_HANDLER = new NullInvocationHandler();

    private final Context mApplicationContext;
    private final EventBus mEventBus;
    /**
     * One worker thread per factory, passed to GluAnalytics; tasks submitted to it run one at a
     * time in submission order.
     */
    private final ExecutorService mExecutor;
    /**
     * wrapObject adds the timing proxy only when this is greater than zero, so 0 or a negative
     * value disables it.
     */
    private final long mMaxCallDurationMillis;

    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    /**
     * Creates SDK factory with stopwatch disabled (default).
     * @param context
     */
    public AStatsFactory(Context context) {
        // A limit of 0 makes wrapObject return every implementation unwrapped.
        this(context, 0);
    }

    /**
     * Creates SDK factory with stopwatch enabled.
     *
     * @param context
     * @param maxCallDurationMillis   Max time in milliseconds for API execution. Triggers WARN log when exceeded. Set to 0 to disable stopwatch.
     */
    public AStatsFactory(Context context, long maxCallDurationMillis) {
        // Checked before context is dereferenced below.
        Common.require(context != null, "context == null");

        // Context
        mApplicationContext = context.getApplicationContext();

        // EventBus
        mEventBus = LocalBroadcastManagerEventBus.getInstance(mApplicationContext);

        // Executor
        mExecutor = Executors.newSingleThreadExecutor();

        // Stopwatch
        mMaxCallDurationMillis = maxCallDurationMillis;

        // Log
        mLog.info("AStats Version: {}", "2.15.0");
    }

    /**
     * Returns null when no app name is configured, and createAnalytics then skips this backend.
     * qaEnv selects the QA or PROD stream and mode, and test mode replaces both. For example,
     * qaEnv=true, testMode=false and GLUANALYTICS_MODE=test in .gludebug give the stream
     * glu_mobile_kinesis_test and mode TEST.
     */
    private AnalyticsImpl createGluAnalyticsImpl(Map<String, String> config, boolean qaEnv, boolean testMode, Map<Integer, String> analyticsData) {
        AnalyticsImpl impl;

        String appName = getProperty(config, "ASTATS_GLUANALYTICS_APP_NAME");
        if(TextUtils.isEmpty(appName)) {
            impl = null;
        } else {
            String geoServiceUrl = getPropertyWithDefault(config, "ASTATS_GLUON_GEOLOOKUP", "http://prod.geoservice.example:8025/geoservice/v1/getlocation/");
            String streamName = getPropertyWithDefault(config, "ASTATS_GLUANALYTICS_STREAM", qaEnv?"glu_mobile_kinesis_qa":"glu_mobile_kinesis_prod");

            // Boolean.valueOf is true only for "true" ignoring case, so a configured "yes" or "1"
            // turns the option off.
            boolean cleanJsonData = Boolean.valueOf(getPropertyWithDefault(config, "ASTATS_GLUANALYTICS_CLEAN_JSON_DATA", "true"));
            boolean sendSequenceNumber = Boolean.valueOf(getPropertyWithDefault(config, "ASTATS_GLUANALYTICS_SEND_SEQUENCE_NUMBER", "true"));

            String sharedPrefsName = getPropertyWithDefault(config, "ASTATS_GLUANALYTICS_SHAREDPREFS_NAME", "glu-analytics");
            String kinesisDirName = getPropertyWithDefault(config, "ASTATS_GLUANALYTICS_KINESIS_DIR", "glukinesis");

            //Testing override via .gludebug
            String analyticsMode = qaEnv ? "QA" : "PROD";
            // The debug file is consulted only when the caller did not already ask for test mode.
            // A read failure is logged and leaves the mode unchanged.
            if(!testMode) {
                String modeOverride = null;
                try {
                    modeOverride = readModeOverride(GLUDEBUG_KEY_GLUANALYTICS_MODE);
                } catch (IOException e) {
                    mLog.warn("Failed to read mode override", e);
                }
                if(modeOverride != null && modeOverride.equals("test")) {
                    testMode = true;
                    mLog.debug("Using .gludebug GluAnalytics Mode override: {}", modeOverride);
                }
            }

            // Test mode overrides even a stream set explicitly with ASTATS_GLUANALYTICS_STREAM.
            if(testMode) {
                streamName = "glu_mobile_kinesis_test";
                analyticsMode = "TEST";
            }

            //Parse URL
            URL geoServiceUrlObj;
            // A malformed configured URL aborts the whole createAnalytics call instead of just
            // skipping this backend.
            try {
                geoServiceUrlObj = new URL(geoServiceUrl);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Failed to parse geo url", e);
            }
            SharedPreferences sharedPreferences = mApplicationContext.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);

            impl = new GluAnalytics(mApplicationContext, mExecutor, appName, streamName,
                    analyticsMode, analyticsData, geoServiceUrlObj, cleanJsonData, sendSequenceNumber, sharedPreferences, kinesisDirName);
        }

        return impl;
    }

    /**
     * Returns null when no key is configured. testMode has three states: null means undecided, so
     * .gludebug may turn test mode on, while an explicit false is never overridden by the file. A
     * final null becomes false.
     */
    private AnalyticsImpl createKontagentImpl(Map<String, String> config, Boolean testMode, Map<Integer, String> analyticsData) {
        AnalyticsImpl impl;

        String kontagentKey = getProperty(config, "ASTATS_KONTAGENT_KEY");
        if(TextUtils.isEmpty(kontagentKey)) {
            impl = null;
        } else {
            //Testing override via .gludebug
            if(testMode == null) {
                String modeOverride = null;
                try {
                    modeOverride = readModeOverride(GLUDEBUG_KEY_KONTAGENT_MODE);
                } catch (IOException e) {
                    mLog.warn("Failed to read mode override", e);
                }
                if(modeOverride != null && modeOverride.equals("test")) {
                    testMode = true;
                    mLog.debug("Using .gludebug Kontagent Mode override: {}", modeOverride);
                }
            }

            impl = new Kontagent(mApplicationContext, kontagentKey, testMode != null ? testMode : false, analyticsData);
        }

        return impl;
    }

    /**
     * Rewrites one entry in place. "1" or "true" becomes "1", and "0" or "false" becomes "0". A
     * missing or empty value is removed. Anything else, including "TRUE" because the matching is
     * case-sensitive, is logged and removed.
     */
    private void fixBoolean(Map<Integer, String> data, int key) {
        String value = data.get(key);
        String newValue;
        if(TextUtils.equals(value, "1") || TextUtils.equals(value, "true")) {
            newValue = "1";
        } else if(TextUtils.equals(value, "0") || TextUtils.equals(value, "false")) {
            newValue = "0";
        } else if(TextUtils.isEmpty(value)) {
            newValue = null;
        } else {
            mLog.warn("Unsupported value for {} - {}", key, value);
            newValue = null;
        }

        if(newValue != null) {
            data.put(key, newValue);
        } else {
            data.remove(key);
        }
    }

    private static File getGluDebugFile() {
        return new File(Environment.getExternalStorageDirectory(),
                ".gludebug");
    }

    /**
     * Trims the value so that whitespace-only settings fail the callers' TextUtils.isEmpty checks
     * just like absent ones.
     */
    private static String getProperty(Map<String, String> config, String key) {
        String value = config.get(key);
        if(value != null) {
            value = value.trim();
            value = Common.emptyToNull(value);
        }
        return value;
    }

    /**
     * The default applies whenever getProperty yields null, as it does for an absent key.
     */
    private static String getPropertyWithDefault(Map<String, String> config, String key, String defaultValue) {
        String value = getProperty(config, key);

        value = or(value, defaultValue);

        return value;
    }

    /**
     * Every call on the returned object is a no-op that returns null, zero or false, so callers
     * can use the result without null checks.
     */
    private static <T> T nullProxy(Class<T> clazz) {
        @SuppressWarnings("unchecked")
        T t = (T) Proxy.newProxyInstance(clazz.getClassLoader(),
                new Class<?>[] { clazz }, NULL_INVOCATION_HANDLER);
        return t;
    }

    private static <T> T or(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * Both delimiters are regular expressions, which is why createAdjust passes "\\|". For
     * example, "a;1|b;2" with "\\|" and ";" gives {a=1, b=2}. Each group must split into exactly
     * two parts, so "a" or "a;1;2" throws. String.split drops trailing empty parts, so "a;" throws
     * too. A repeated key keeps its last value, and null or blank input yields an empty map.
     */
    public static Map<String, String> parseMap(String data, String groupDelim, String pairDelim) {
        Map<String, String> map = new HashMap<>();
        if(data != null) {
            data = data.trim();
            if(data.length() > 0) {
                String[] groups = data.split(groupDelim);
                for(String group : groups) {
                    String[] keyValue = group.split(pairDelim);
                    if(keyValue.length != 2) {
                        throw new IllegalArgumentException(String.format("Failed to parse entry %s", group));
                    }
                    map.put(keyValue[0], keyValue[1]);
                }
            }
        }

        return map;
    }

    /**
     * Returns null when the file is absent or is not a regular file. The stream is closed even if
     * load fails, and an IOException propagates to the callers, which log it and carry on.
     */
    private static String readModeOverride(String analyticsKey) throws IOException {
        String modeOverride;

        File glu = getGluDebugFile();
        if(glu.exists() && glu.isFile()) {
            Properties properties = new Properties();
            InputStream fileIS = new FileInputStream(glu);
            try {
                properties.load(fileIS);
            } finally {
                fileIS.close();
            }
            modeOverride = properties.getProperty(analyticsKey);
        } else {
            modeOverride = null;
        }

        return modeOverride;
    }

    /**
     * Runs on the merged map before any backend is built, so every backend receives the normalized
     * values.
     */
    private void validateData(Map<Integer, String> data) {
        // Normalize boolean flags in analytics data to "1"/"0"
        fixBoolean(data, 0);
        fixBoolean(data, 40);
        fixBoolean(data, 92);
        fixBoolean(data, 170);
    }

    /**
     * The proxy implements only clazz, so callers cannot cast the result back to the
     * implementation class.
     */
    private <T> T wrapObject(T obj, Class<T> clazz) {
        //If stopwatch enabled, wrap with logging proxy
        if(mMaxCallDurationMillis > 0) {
            Class<?>[] interfaces = new Class<?>[] { clazz };
            InvocationHandler invocationHandler = new StopwatchInvocationHandler(obj, mMaxCallDurationMillis);
            @SuppressWarnings("unchecked")
            T t = (T) Proxy.newProxyInstance(clazz.getClassLoader(), interfaces, invocationHandler);
            return t;
        } else {
            return obj;
        }
    }

    /**
     * Both settings must be non-blank, but only their presence is checked; neither value is passed
     * to AdXImpl. init runs before wrapping, so its duration is never timed.
     */
    public AdX createAdX(Map<String, String> config, boolean firstLaunch, boolean debug) {
        AdX adX;
        String clientId = getProperty(config, "ADX_CLIENT_ID");
        String packageName = getProperty(config, "ADX_PACKAGE_NAME");

        if(TextUtils.isEmpty(clientId) || TextUtils.isEmpty(packageName)) {
            //No clientId or package name
            adX = nullProxy(AdX.class);
        } else {
            AdXImpl impl = new AdXImpl(mApplicationContext, mEventBus, firstLaunch, debug);
            impl.init();
            adX = wrapObject(impl, AdX.class);
        }
        return adX;
    }

    /**
     * The mapping holds key;value pairs separated by "|". A malformed entry makes parseMap throw
     * IllegalArgumentException out of this method.
     */
    public GluAdjust createAdjust(Map<String, String> config, boolean qaEnv) {
        GluAdjust adjust;
        String token = getProperty(config, "ASTATS_ADJUST_APP_TOKEN");
        String mapping = getProperty(config, "ASTATS_ADJUST_EVENT_MAPPING");
        if(TextUtils.isEmpty(token) || TextUtils.isEmpty(mapping)) {
            //No token or mapping
            adjust = nullProxy(GluAdjust.class);
        } else {
            Map<String, String> eventMapping = parseMap(mapping, "\\|", ";");
            GluAdjustImpl impl = new GluAdjustImpl(mApplicationContext, qaEnv, token, eventMapping);
            impl.init();
            adjust = wrapObject(impl, GluAdjust.class);
        }
        return adjust;
    }

    /**
     * Backends are added in a fixed order: createKontagentImpl, createGluAnalyticsImpl, then
     * shared preferences. A null testMode reaches createGluAnalyticsImpl as false, so the debug
     * file is still checked there. For createKontagentImpl only null allows the file override, so
     * an explicit false blocks it.
     */
    public Analytics createAnalytics(Map<String, String> config, boolean qaEnv, Boolean testMode, Map<Integer, String> inputData) {
        //Merge input with default, input takes priority.
        Map<Integer, String> data = AnalyticsData.buildDefault(mApplicationContext);
        // Caller entries replace defaults with the same key.
        data.putAll(inputData);

        validateData(data);

        List<AnalyticsImpl> implList = new ArrayList<>();

        AnalyticsImpl kontagentImpl = createKontagentImpl(config, testMode, data);
        if(kontagentImpl != null) {
            implList.add(kontagentImpl);
        }

        AnalyticsImpl gluAnalyticsImpl = createGluAnalyticsImpl(config, qaEnv, testMode != null ? testMode : false, data);
        if(gluAnalyticsImpl != null) {
            implList.add(gluAnalyticsImpl);
        }

        // Enabled when the key is absent; parseBoolean accepts only "true", ignoring case, so any
        // other configured value disables it.
        boolean enableSharedPreferenceAnalytics = Boolean.parseBoolean(getPropertyWithDefault(config, "ASTATS_SHARED_PREFERENCES_ANALYTICS_ENABLED", "true"));
        if(enableSharedPreferenceAnalytics) {
            String sharedPreferencesName = "glushared";
            SharedPreferences sharedPreferences = mApplicationContext.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
            AnalyticsImpl sharedPrefsImpl = new SharedPreferencesAnalytics(mApplicationContext, sharedPreferences);
            implList.add(sharedPrefsImpl);
        }

        //Apply stopwatch wrappers
        for(int i=0; i<implList.size(); ++i) {
            AnalyticsImpl impl = implList.get(i);
            impl = wrapObject(impl, AnalyticsImpl.class);
            implList.set(i, impl);
        }

        Analytics analytics = new Analytics(implList, mEventBus, data);
        // The session is started before the caller receives the object.
        analytics.startSession();

        return analytics;
    }

    /**
     * Only appId and apiKey are required; apiSecret is passed on even if empty.
     */
    public GluNanigans createNanigans(String appId, String apiKey, String apiSecret, boolean qaEnv) {
        GluNanigans nanigans;
        if(TextUtils.isEmpty(appId) || TextUtils.isEmpty(apiKey)) {
            nanigans = nullProxy(GluNanigans.class);
        } else {
            GluNanigansImpl impl = new GluNanigansImpl(mApplicationContext, appId, apiKey, apiSecret, qaEnv);
            impl.init();
            nanigans = wrapObject(impl, GluNanigans.class);
        }
        return nanigans;
    }

    /**
     * Proxies also route hashCode, equals and toString here, so a null proxy reports hash 0, is
     * never equal to anything and has a null toString.
     */
    private static class NullInvocationHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object result;
            Class<?> returnType = method.getReturnType();
            // Primitive returns need a zero of the exact type, because returning null where a
            // primitive is expected makes the proxy call throw NullPointerException. Boxed types
            // and arrays are not primitive and get null.
            if(!returnType.isPrimitive()) {
                //Objects and arrays
                result = null;
            } else {
                if(returnType.isArray()) {
                    throw new UnsupportedOperationException(String.format("Unsupported return type %s", returnType.toString()));
                }
                if(returnType.equals(int.class)) {
                    result = 0;
                } else if(returnType.equals(short.class)) {
                    result = (short)0;
                } else if(returnType.equals(byte.class)) {
                    result = (byte)0;
                } else if(returnType.equals(long.class)) {
                    result = 0L;
                } else if(returnType.equals(char.class)) {
                    result = (char)0;
                } else if(returnType.equals(float.class)) {
                    result = 0.0f;
                } else if(returnType.equals(double.class)) {
                    result = 0.0d;
                } else if(returnType.equals(boolean.class)) {
                    result = false;
                } else if(returnType.equals(void.class)) {
                    result = null;
                } else {
                    throw new UnsupportedOperationException(String.format("Unsupported return type %s", returnType.toString()));
                }
            }
            return result;
        }
    }

    /**
     * Forwards each call to the wrapped object reflectively. The timing check sits in finally, so
     * slow calls are logged even when they throw.
     */
    private static class StopwatchInvocationHandler implements InvocationHandler {
        private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

        private final Object mObj;
        private final long mMaxTimeNano;

        public StopwatchInvocationHandler(Object obj, long maxTimeMillis) {
            mObj = obj;
            // For example, a 50 ms limit becomes 50,000,000 ns.
            mMaxTimeNano = maxTimeMillis * 1000*1000;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object result;

            long startNano = System.nanoTime();

            try {
                result = method.invoke(mObj, args);
            } catch (InvocationTargetException e) {
                // Rethrows the wrapped object's own exception so callers see the same failure as
                // an unwrapped call.
                throw e.getCause();
            } finally {

                long durationNano = System.nanoTime() - startNano;
                if(durationNano >= mMaxTimeNano) {
                    if(mLog.isWarnEnabled()) {
                        // Converts to milliseconds with three decimals, for example 52,345,678 ns
                        // becomes "52.346".
                        String durationStr = String.format("%.3f", durationNano*1e-6);
                        mLog.warn("Method {}.{}({}) blocked for {}ms", mObj.getClass(), method.getName(), args, durationStr);
                    }
                }
            }

            return result;
        }
    }
}
