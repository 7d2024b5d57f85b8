/*
 * Acts as a process-wide registry that builds the game's native-facing plugin objects and forwards
 * activity lifecycle calls to them. init must run before getInstance returns anything but null;
 * the constructor sets up logging and the tool libraries and derives the debug flag used by every
 * plugin. Each create method builds its object and registers a Plugin, either the object itself or
 * an anonymous adapter, so that later onPause, onResume, onStop, onActivityResult and destroy
 * calls reach it. The plugin list is guarded by locking on itself, and dispatch walks a snapshot
 * copy.
 */
package com.nordanix.plugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.nordanix.plugins.aads.AAdsFactory;
import com.nordanix.plugins.aads.Cocos2dAdvertising;
import com.nordanix.plugins.acustomersupport.Cocos2dCustomerSupport;
import com.nordanix.plugins.acustomersupport.CustomerSupportFactory;
import com.nordanix.plugins.ainapppurchase.AInAppPurchaseFactory;
import com.nordanix.plugins.ainapppurchase.Cocos2dAInAppPurchase;
import com.nordanix.plugins.ajavatools.AJTDeviceInfo;
import com.nordanix.plugins.ajavatools.AJTUtil;
import com.nordanix.plugins.ajavatools.AJavaTools;
import com.nordanix.plugins.ajavatools.Cocos2dAJavaTools;
import com.nordanix.plugins.ajavatools.Cocos2dAJavaToolsCallbacks;
import com.nordanix.plugins.amiscutils.LoggingUtils;
import com.nordanix.plugins.anotificationmanager.Cocos2dANotificationManager;
import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.amazon.Cocos2dAGameCircle;
import com.nordanix.plugins.asocial.playgameservices.Cocos2dAPlayGameServices;
import com.nordanix.plugins.astats.AStatsFactory;
import com.nordanix.plugins.astats.Analytics;
import com.nordanix.plugins.astats.adjust.GluAdjust;
import com.nordanix.plugins.astats.adx.AdX;
import com.nordanix.plugins.astats.nanigans.GluNanigans;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

public class PluginManager {
    /**
     * Null before init and again after destroy; getInstance hands it back unchecked, so callers
     * can receive null.
     */
    private static PluginManager sInstance;

    /**
     * Kept in registration order, and every read or write locks on this list itself; each create
     * call appends a new entry, so calling one twice registers two plugins.
     */
    private final Collection<Plugin> mPlugins = new ArrayList<>();

    /**
     * Passed to every plugin, and in createAnalytics it picks between the stage and live property
     * keys.
     */
    private final boolean mIsDebug;
    private final Cocos2dPlatformEnvironment mPlatformEnvironment = new Cocos2dPlatformEnvironment();
    private final AStatsFactory mAStatsFactory;

    /**
     * getCurrentActivity() must return non-null by the time mAStatsFactory is built, or that line
     * throws NullPointerException and init leaves sInstance null.
     */
    private PluginManager() {
        // Debug logging is enabled by a .gludebug file on external storage
        boolean isGluDebug = new File(Environment.getExternalStorageDirectory(), ".gludebug").exists();

        // Enables/disables logging
        LoggingUtils.initLoggers(isGluDebug);

        // Initialize AJavaTools
        AJavaTools.init(mPlatformEnvironment, new Cocos2dAJavaToolsCallbacks(), isGluDebug);
        Cocos2dAJavaTools.init(mPlatformEnvironment);

        // Calling equals on the literal tolerates a missing property: null gives false, and so
        // does any other spelling such as "TRUE".
        mIsDebug = "true".equals(AJTUtil.getProperties().get("DEVELOPMENT_BUILD"));
        mAStatsFactory = new AStatsFactory(mPlatformEnvironment.getCurrentActivity().getApplicationContext());
    }

    private void addPlugin(final Plugin plugin) {
        synchronized (mPlugins) {
            mPlugins.add(plugin);
        }
    }

    /**
     * The field is cleared before teardown, so getInstance already returns null while plugins are
     * destroyed, a second destroy does nothing, and init may then build a new instance.
     */
    public static void destroy() {
        final PluginManager pluginManager = sInstance;
        sInstance = null;

        if (pluginManager != null) {
            pluginManager.doDestroy();
        }
    }

    /**
     * Plugins are destroyed from a snapshot, and only afterwards is the list emptied under the
     * lock.
     */
    private void doDestroy() {
        for (Plugin plugin : getPlugins()) {
            plugin.destroy();
        }

        synchronized (mPlugins) {
            mPlugins.clear();
        }
    }

    public static PluginManager getInstance() {
        return sInstance;
    }

    /**
     * The copy is taken under the lock, so callbacks run without holding it, and a plugin added
     * during dispatch cannot disturb the loop with a ConcurrentModificationException.
     */
    private Iterable<Plugin> getPlugins() {
        synchronized (mPlugins) {
            return new ArrayList<>(mPlugins);
        }
    }

    /**
     * Throws on a second call unless destroy has cleared the instance in between.
     */
    public static void init() {
        if (sInstance != null) {
            throw new IllegalStateException("Already initialized");
        }

        sInstance = new PluginManager();
    }

    public Cocos2dAGameCircle createAGameCircle(long callbackPtr) {
        final Cocos2dAGameCircle ret = new Cocos2dAGameCircle(mIsDebug, callbackPtr);
        addPlugin(ret);

        // ASocial.Init runs on every call, after registration; createAPlayGameServices makes the
        // same call.
        ASocial.Init(mIsDebug);

        return ret;
    }

    public Cocos2dAInAppPurchase createAInAppPurchase(long callbackPtr) {
        final AInAppPurchaseFactory factory = new AInAppPurchaseFactory(mPlatformEnvironment);
        final Map<String, String> properties = AJTUtil.getProperties();
        final Cocos2dAInAppPurchase ret = new Cocos2dAInAppPurchase(factory, mPlatformEnvironment, properties, mIsDebug, callbackPtr);
        addPlugin(ret);
        return ret;
    }

    public Cocos2dANotificationManager createANotificationManager(long callbackPtr) {
        final Map<String, String> properties = AJTUtil.getProperties();
        final Cocos2dANotificationManager ret = new Cocos2dANotificationManager(mPlatformEnvironment, mIsDebug, properties.get("BUILD_TYPE"), callbackPtr);
        addPlugin(ret);
        return ret;
    }

    public Cocos2dAPlayGameServices createAPlayGameServices(long callbackPtr) {
        final Cocos2dAPlayGameServices ret = new Cocos2dAPlayGameServices(mPlatformEnvironment, mIsDebug, callbackPtr);
        addPlugin(ret);
        ASocial.Init(mIsDebug);
        return ret;
    }

    public AdX createAdX() {
        final Map<String, String> properties = AJTUtil.getProperties();
        // The first-run flag is true when the run count is at most 1: a count of 1 gives true, 2
        // gives false.
        final AdX ret = mAStatsFactory.createAdX(properties, AJTUtil.getRunCount() <= 1, mIsDebug);
        // The adapter logs "Launch" on every resume, not only the first one after creation.
        addPlugin(new AbstractPlugin() {
            @Override
            public void onResume() {
                ret.logEvent("Launch");
            }
        });
        return ret;
    }

    public GluAdjust createAdjust() {
        final Map<String, String> properties = AJTUtil.getProperties();
        final GluAdjust ret = mAStatsFactory.createAdjust(properties, mIsDebug);
        addPlugin(new AbstractPlugin() {
            @Override
            public void onResume() {
                ret.logEvent("Launch");
            }
        });
        return ret;
    }

    public Cocos2dAdvertising createAdvertising(long callbackPtr) {
        final AAdsFactory factory = new AAdsFactory(mPlatformEnvironment);
        final Map<String, String> properties = AJTUtil.getProperties();
        final Cocos2dAdvertising ret = new Cocos2dAdvertising(factory, mPlatformEnvironment, properties, mIsDebug, callbackPtr);
        addPlugin(ret);
        return ret;
    }

    public Analytics createAnalytics() {
        final Map<String, String> properties = AJTUtil.getProperties();

        // Setup key values for Analytics
        final HashMap<Integer, String> keyValues = new HashMap<>();
        // Integer ids map to string values; booleans and the tier are turned into text here.
        keyValues.put(92, String.valueOf(AJavaTools.getAdvertisingIdOptOutFlag()));
        keyValues.put(90, AJavaTools.getAdvertisingId());
        keyValues.put(0, Boolean.toString(AJTDeviceInfo.isDeviceRooted()));
        keyValues.put(40, Boolean.toString(AJTDeviceInfo.isGluDebug()));
        keyValues.put(160, String.valueOf(Cocos2dAJavaTools.getDeviceTier()));

        // Setup properties needed by Analytics
        final Map<String, String> astatsProperties = new HashMap<>(properties);
        // With mIsDebug true, the value under KONTAGENT_KEY_STAGE is copied into
        // ASTATS_KONTAGENT_KEY; if the source key is missing, null is stored.
        astatsProperties.put("ASTATS_KONTAGENT_KEY", astatsProperties.get(mIsDebug ? "KONTAGENT_KEY_STAGE" : "KONTAGENT_KEY_LIVE"));
        astatsProperties.put("ASTATS_GLUANALYTICS_APP_NAME", astatsProperties.get(mIsDebug ? "ASTATS_GLUANALYTICS_APP_NAME_QA" : "ASTATS_GLUANALYTICS_APP_NAME_PROD"));

        // Setup Analytics
        final Analytics ret = mAStatsFactory.createAnalytics(astatsProperties, mIsDebug, null, keyValues);
        // Ties the analytics session to the activity: pause stops it, resume starts it, and
        // destroy forwards to the object.
        addPlugin(new AbstractPlugin() {
            @Override
            public void destroy() {
                ret.destroy();
            }

            @Override
            public void onPause() {
                ret.stopSession();
            }

            @Override
            public void onResume() {
                ret.startSession();
            }
        });
        return ret;
    }

    public Cocos2dCustomerSupport createCustomerSupport() {
        final CustomerSupportFactory factory = new CustomerSupportFactory(mPlatformEnvironment);
        final Map<String, String> properties = AJTUtil.getProperties();
        final Cocos2dCustomerSupport ret = new Cocos2dCustomerSupport(factory, properties, mIsDebug, AJTDeviceInfo.isDeviceRooted());
        addPlugin(ret);
        return ret;
    }

    public GluNanigans createNanigans() {
        final Map<String, String> properties = AJTUtil.getProperties();
        final String appId = properties.get("ASTATS_NANIGANS_APP_ID");
        final String facebookAppId = properties.get("FACEBOOK_APPID");
        final GluNanigans ret = mAStatsFactory.createNanigans(appId, facebookAppId, null, mIsDebug);
        // Only destroy is overridden here, so this adapter forwards nothing for pause, resume or
        // stop.
        addPlugin(new AbstractPlugin() {
            @Override
            public void destroy() {
                ret.destroy();
            }
        });
        return ret;
    }

    public Activity getActivity() {
        return Cocos2dxHelper.getActivity();
    }

    /**
     * Forwards the result to each registered plugin in registration order; each plugin decides
     * whether the request code is its own.
     */
    public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        for (Plugin plugin : getPlugins()) {
            plugin.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onPause() {
        for (Plugin plugin : getPlugins()) {
            plugin.onPause();
        }
    }

    public void onResume() {
        for (Plugin plugin : getPlugins()) {
            plugin.onResume();
        }
    }

    public void onStop() {
        for (Plugin plugin : getPlugins()) {
            plugin.onStop();
        }
    }
}
