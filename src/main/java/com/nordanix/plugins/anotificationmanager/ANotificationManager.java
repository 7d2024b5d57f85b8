/*
 * Schedules local notifications as AlarmManager alarms aimed at NotificationReceiver, sets up
 * repeating server-check alarms, and registers for push with GCM or ADM depending on the build
 * type. All state is static. init stores the platform environment, the debug flags and the
 * settings in the "anm" SharedPreferences, and later calls read those preferences and take their
 * Context from the environment, so init should run first. The enabled flag in preferences gates
 * local scheduling and decides whether server checks run. Each local notification is also appended
 * to a preference log so clearScheduledNotifications can find its alarm again. Push results go to
 * the single registered ANotificationCallbacks handler.
 */
package com.nordanix.plugins.anotificationmanager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.amazon.device.messaging.ADM;
import com.nordanix.plugins.ForegroundState;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nordanix.plugins.ajavatools.AJTUtil;

import java.io.File;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * API for scheduling notifications.
 */
public class ANotificationManager {
    private static final XLogger sLog = XLoggerFactory.getXLogger(ANotificationManager.class);
    
    /**
     * Preference file that holds every setting below; scheduleServerChecks(Context) opens it by
     * this name without needing init.
     */
    public static final String SHAREDPREF_NAME = "anm";
    public static final String SHAREDPREF_KEY_LAST_UPDATE = "LAST_UPDATE";
    public static final String SHAREDPREF_KEY_BUILD_TYPE = "BUILD_TYPE";
    public static final String SHAREDPREF_KEY_GW_LAST_UPDATE = "GW_LAST_UPDATE";
    public static final String SHAREDPREF_KEY_GW_URL = "GW_URL";
    public static final String SHAREDPREF_KEY_GW_FREQUENCY = "GW_FREQUENCY";
    public static final String SHAREDPREF_KEY_GW_STORE = "GW_STORE";
    public static final String SHAREDPREF_KEY_GW_SKU = "GW_SKU";
    public static final String SHAREDPREF_KEY_ENABLED = "ENABLED";
    public static final String SHAREDPREF_KEY_LOG = "LOG";
    public static final String SHAREDPREF_KEY_DEBUG = "DEBUG";

	/**
	 * Request codes of the repeating server-check alarms; cancelServerChecks rebuilds
	 * PendingIntents with these codes to cancel them.
	 */
	public static final int INDEX_LEGACY = 0;
	public static final int INDEX_S3 = 1;
	public static final int INDEX_GWALLET = 2;
	public static final int INDEX_GWALLET_FRQ	= 3;
	
    /**
     * Repeat intervals in milliseconds: 3,600,000 is one hour, 60,000 one minute and 86,400,000
     * one day; the debug variants apply when sDebug is set.
     */
    public static final long S3_CHECK_FREQUENCY = 1000*60*60;
    public static final long DEBUG_S3_CHECK_FREQUENCY = 1000*60;
    public static final long GWALLET_CHECK_FREQUENCY = 1000*60*60*24;
    public static final long DEBUG_GWALLET_CHECK_FREQUENCY = 1000*60;
	public static final long GWALLET_FRQ_CHECK_FREQUENCY = 1000*60*60;
	public static final long DEBUG_GWALLET_FRQ_CHECK_FREQUENCY = 1000*60;

    /**
     * Must be set by init before the other methods run, since they take their Context from it.
     */
    public static ANotificationManagerPlatformEnvironment sPlatformEnvironment;
    /**
     * sTrueDebug is the caller's flag alone; sDebug is also turned on by a marker file and selects
     * the shorter intervals.
     */
    private static boolean sDebug, sTrueDebug;
    /**
     * Loaded lazily by whichever method first needs it, each time from the same preference file in
     * mode 0.
     */
    private static SharedPreferences sSprefs;
    /**
     * Single receiver of push events from GCM here and from ADMHandler; while it is null, events
     * are only logged.
     */
    public static ANotificationCallbacks mCallbacksHandler;
    
    //GCM connection
    public static final String KEY_API_PROJECTID = "ANM_GCM_APPID";
    /**
     * GCM client, created on first use; sRegId keeps the last successful registration ID and stays
     * null until one succeeds.
     */
    private static GoogleCloudMessaging sGcm;
    private static String sRegId;
    /**
     * Starts true and is cleared for google builds or when ADM can't be loaded or set up, so
     * getRegistrationId then won't ask ADMHandler.
     */
    public static boolean admFound = true;

    /**
     * Initializes the notification manager.
     * 
     * @param isDebug is this build to run in debug mode
     * @param buildType amazon or google 
     * @param storeName Store name as recorded in gwallet control
     * @param skuName sku name for unflagged product on the above store
     * @param URL location of external file to monitor
     */
    public static void init(ANotificationManagerPlatformEnvironment platformEnvironment, boolean isDebug, String buildType, String storeName, String skuName, String URL){
        sLog.entry(isDebug,buildType,storeName,skuName,URL);
        sLog.info("ANotificationManager Version: {}", "2.3.0gcm");
        // Needs the activity straight away, so the environment must be able to return one at the
        // moment init is called.
        sLog.debug("ANDROID_ID: {}", Settings.Secure.getString(platformEnvironment.getCurrentActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
        sTrueDebug = isDebug;
        // Debug intervals also apply when the marker file exists in the external storage root,
        // even if the caller passed false.
        sDebug = (sTrueDebug || new File(Environment.getExternalStorageDirectory(),".gludebug").exists());
        sPlatformEnvironment = platformEnvironment;
        // An instance loaded earlier is kept, so calling init again reuses it.
        if(sSprefs==null){
        	sSprefs = platformEnvironment.getCurrentActivity().getSharedPreferences(SHAREDPREF_NAME, 0);
        }

        SharedPreferences.Editor edit = sSprefs.edit();
        // DEBUG is stored only when the caller asks for debug, and any earlier value is removed
        // otherwise, so the key's presence alone means debug.
        if(sTrueDebug){
        	edit.putBoolean(SHAREDPREF_KEY_DEBUG, sTrueDebug);
        } else{
        	edit.remove(SHAREDPREF_KEY_DEBUG);
        }
        // Null store, SKU or URL arguments remove those keys, since Editor.putString with null
        // acts as remove; Cocos2dANotificationManager passes all three as null.
        edit.putString(SHAREDPREF_KEY_BUILD_TYPE, buildType);
        edit.putString(SHAREDPREF_KEY_GW_STORE, storeName);
        edit.putString(SHAREDPREF_KEY_GW_SKU, skuName);
        edit.putString(SHAREDPREF_KEY_GW_URL, URL);
        // commit writes synchronously, so scheduleServerChecks below already sees the new SKU when
        // it decides on the gwallet alarms.
        edit.commit();
        
        // Notifications left in the tray from earlier sessions are cleared on every init.
        ANotificationManager.clearActiveNotifications();
        
        // Server checks default to on when ENABLED was never written.
        if(sSprefs.getBoolean(SHAREDPREF_KEY_ENABLED, true)){
        	ANotificationManager.scheduleServerChecks();
        }
		
        // ADMHandler consults ForegroundState so that it shows pushes only while the app is in the
        // background or the state can't be checked.
        ForegroundState.init(sPlatformEnvironment.getCurrentActivity().getApplication());

		// "google" registers with GCM synchronously on this thread, "amazon" goes through ADM,
		// anything else (or none) registers nothing.
		if ("google".equals(buildType)) {
			// GCM builds never use ADM, so getRegistrationId returns sRegId for them instead.
			admFound = false;
			sGcm = GoogleCloudMessaging.getInstance(sPlatformEnvironment.getCurrentActivity());
			requestRegistrationId(sPlatformEnvironment.getCurrentActivity());
		}
		else if ("amazon".equals(buildType)) {
			ADMRegisterFlow(sPlatformEnvironment.getCurrentActivity());
	}
    }
	/**
	 * Sets notification callbacks
	 *
	 * @param callbacksHandler callback
	 */
	static public void setCallbacks(ANotificationCallbacks callbacksHandler) {
    	// Replaces any earlier handler; passing null silences the callbacks.
    	mCallbacksHandler = callbacksHandler;
    }
	
    public static void ADMRegisterFlow(Activity actv) {
    	try {
    		// Probes for the ADM library first; if it is missing, the ClassNotFoundException
    		// branch marks admFound false instead of letting the failure escape.
    		Class.forName("com.amazon.device.messaging.ADM");
	        ADM admObj = new ADM(actv);
	        if (admObj.isSupported()) {
		        sLog.info("ADM is supported");
		        // With no ID yet, registration is started and its result arrives through
		        // ADMHandler.onRegistered or onRegistrationError; an existing ID is cached in
		        // ADMHandler, which then ignores a later onRegistered carrying the same ID.
		        if (admObj.getRegistrationId() == null) {
		            sLog.info("ADM --> no reg ID --> about to register...");
		            admObj.startRegister();
		        }
		        else {
		            sLog.info("ADM --> setting id insteading of registering --> " + admObj.getRegistrationId());
		            ADMHandler.setRegistrationId(admObj.getRegistrationId());
		        }
	        }
	        else {
	        	sLog.info( "ADM is NOT supported");
	        }
    	}
    	catch (ClassNotFoundException classEx) {
    		sLog.info("ADM classes not found.");
    		admFound = false;
    	}
    	catch (Exception ex) {
    		// Any other failure is treated like a missing library.
    		sLog.info("Unknown exception.");
    		admFound = false;
    	}
    }
    /**
     * Retrieve Registration ID from GCM/ADM
     */
    public static String getRegistrationId(){
    	// The stored build type decides the source; no init yet, an unknown type, or amazon without
    	// ADM, yields "" and the google path returns null until registration succeeds.
    	if (sSprefs == null)
    		return "";
    	if (sSprefs.getString(SHAREDPREF_KEY_BUILD_TYPE,"").equals("google"))
			return sRegId;
		else {
    		if (admFound && sSprefs.getString(SHAREDPREF_KEY_BUILD_TYPE, "").equals("amazon"))
    			return ADMHandler.getRegistrationId();
    		else
    			return "";
    }
    }
    
    /**
     * Blocks the calling thread, and the callbacks run on that same thread.
     */
    public static void requestRegistrationId(Context context){
        String msg;
        try {
            // Reuses the instance that init creates for google builds; otherwise one is made from
            // the given context.
            if (sGcm==null) {
                sGcm = GoogleCloudMessaging.getInstance(context);
            }
            // register() blocks on the network; on failure sRegId stays as it was and the
            // callbacks hear the error.
            sRegId = sGcm.register(GetProperty(KEY_API_PROJECTID));
            msg = "Device registered, registration ID = " + sRegId;
            if (mCallbacksHandler != null) mCallbacksHandler.onRegistered(sRegId);
        } catch (Exception ex) {
            msg = "Error :" + ex.getMessage();
            if (mCallbacksHandler != null) mCallbacksHandler.onRegistrationError(ex.getMessage());
        }

        sLog.info("[ANM] "+msg);
    }
    
    /**
     * Reads from the activity of sPlatformEnvironment, so it only works after init has set the
     * environment.
     */
    public static String GetProperty(String key) {
        sLog.debug("GetProperty( " + key + " )");

        Activity activity = sPlatformEnvironment.getCurrentActivity();

        // The settings are AJTUtil's, so every reader sees the same values.
        String value = AJTUtil.getProperties(activity).get(key);
        sLog.info("[ANM] GetProperty returning " + value + " for key " + key);
        return value;
    }

    public static void scheduleNotificationSecFromNow(int time, String message, String uri){
        sLog.entry(time,message,uri);
        // Seconds are widened to long before multiplying, so large delays don't overflow int; for
        // example, 90 gives now plus 90,000 ms.
        ANotificationManager.scheduleNotificationMillisFromEpoch(System.currentTimeMillis()+(time*1000L),message,uri);
    }
    
    public static void scheduleNotificationMillisFromEpoch(long time, String message, String uri){
        sLog.entry(time,message,uri);
        // When the manager is disabled, nothing is scheduled and nothing is logged.
        if(ANotificationManager.isEnabled()){
            Intent i = new Intent(sPlatformEnvironment.getCurrentActivity(), NotificationReceiver.class);
            // NotificationReceiver reads these extras when the alarm fires; the source "game" is
            // what clearScheduledNotifications looks for at the end of a log entry.
            i.putExtra("time", time);
            i.putExtra("message", message);
            i.putExtra("url", uri);
            i.putExtra("source", "game");
            // The fire time cast to int is the request code, so two notifications for the same
            // millisecond share one PendingIntent and the later extras replace the earlier ones
            // under FLAG_UPDATE_CURRENT.
            PendingIntent pi = PendingIntent.getBroadcast(sPlatformEnvironment.getCurrentActivity(), (int)time, i, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) sPlatformEnvironment.getCurrentActivity().getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP reads time as wall-clock milliseconds since the epoch and wakes the
            // device when it fires.
            am.set(AlarmManager.RTC_WAKEUP, time, pi);
            
            if(sSprefs==null){
                sSprefs = sPlatformEnvironment.getCurrentActivity().getSharedPreferences(SHAREDPREF_NAME, 0);
            }
            // Appends "time|message|uri|source;" to the log, for example "5000|Hi|null|game;" when
            // uri is null, which clearScheduledNotifications parses to rebuild each request code.
            String log = sSprefs.getString(SHAREDPREF_KEY_LOG, "");
            log += time+"|"+message+"|"+uri+"|"+i.getStringExtra("source")+";";
            SharedPreferences.Editor edit = sSprefs.edit();
            edit.putString(SHAREDPREF_KEY_LOG, log);
            edit.commit();
        }
    }
    /**
     * Clears notifications that are present in the notification tray
     */
    public static void clearActiveNotifications(){
    	sLog.entry();
        try{
        	// cancelAll clears every notification the app has posted; failures such as a missing
        	// activity are logged, not thrown.
        	NotificationManagerCompat.from(sPlatformEnvironment.getCurrentActivity().getApplicationContext()).cancelAll();
        } catch(Exception e){
        	sLog.error("Failed to clear active notifications",e);
        }
    }
    /**
     * Clears any existing scheduled local notifications.
     */
    public static void clearScheduledNotifications(){
        sLog.entry();
    	try{
	        if(sSprefs==null){
	        	sSprefs = sPlatformEnvironment.getCurrentActivity().getSharedPreferences(SHAREDPREF_NAME, 0);
	        }
	        
	        // Extras are ignored when PendingIntents are matched, so this bare intent together
	        // with the logged request code finds each alarm.
	        Intent in = new Intent(sPlatformEnvironment.getCurrentActivity(), NotificationReceiver.class);
	        AlarmManager am = (AlarmManager) sPlatformEnvironment.getCurrentActivity().getSystemService(Context.ALARM_SERVICE);
	        // With no log, nothing is cancelled and the preferences stay untouched.
	        String log = sSprefs.getString(SHAREDPREF_KEY_LOG, null);
	        if(log != null){
	        	String newLog = "";
	        	String[] aLog = log.split(";");
	        	for(int i = 0; i < aLog.length; i++){
	        	    int firstPipe = aLog[i].indexOf("|");
	                // The text before the first pipe is the fire time, which served as the request
	                // code; an entry like "5000|Hi|null|game" yields 5000.
	                long time = Long.parseLong(aLog[i].substring(0,firstPipe));
	                // When the manager is disabled every entry is cancelled; otherwise only
	                // entries ending in "game", as scheduleNotificationMillisFromEpoch writes
	                // them, are cancelled, and the rest stay in the log.
	                if(!sSprefs.getBoolean(SHAREDPREF_KEY_ENABLED, true) || aLog[i].endsWith("game")){
	                	PendingIntent pi = PendingIntent.getBroadcast(sPlatformEnvironment.getCurrentActivity(), (int)time, in, PendingIntent.FLAG_UPDATE_CURRENT);
	                	am.cancel(pi);
	                }else{
	                	newLog+=aLog[i]+";";
	                }
	        	}
	        	SharedPreferences.Editor edit = sSprefs.edit();
	        	// An empty result removes the key, so the next call takes the no-log branch above.
	        	if(newLog.equals("")){
	        		edit.remove(SHAREDPREF_KEY_LOG);
	        	}else{
	        		edit.putString(SHAREDPREF_KEY_LOG, newLog);
	        	}
	            edit.commit();
	        }
    	}catch(Exception e){
    		// Any failure, including a malformed entry, is logged and leaves the stored log as it
    		// was, because commit comes last.
    		sLog.error("Failed to clear scheduled notifications",e);
    	}
    }
    /**
     * @return true if the notification manager is enabled. Disabling the notification manager will prevent both local and push notifications from being received. 
     */
    public static boolean isEnabled(){
        if(sSprefs==null){
            sSprefs = sPlatformEnvironment.getCurrentActivity().getSharedPreferences(SHAREDPREF_NAME, 0);
        }
        // Defaults to enabled when the flag was never written.
        return sSprefs.getBoolean(SHAREDPREF_KEY_ENABLED, true);
    }
    /**
     * Enable or disable the notification manager. Disabling the notification manager will prevent both local and push notifications from being received. 
     * @param enable set to true to enable local and push notifications
     */
    public static void setEnabled(boolean enable){
        sLog.entry(enable);
        if(sSprefs==null){
            sSprefs = sPlatformEnvironment.getCurrentActivity().getSharedPreferences(SHAREDPREF_NAME, 0);
        }
        
        // XOR with the stored value is true only on a real change; for example, stored true and
        // enable false give true, so checks are cancelled and scheduled notifications cleared,
        // while setting the same value again only rewrites the flag.
        boolean toggle = sSprefs.getBoolean(SHAREDPREF_KEY_ENABLED, true)^enable;
        SharedPreferences.Editor edit = sSprefs.edit();
        edit.putBoolean(SHAREDPREF_KEY_ENABLED, enable);
        edit.commit();
        
        if(toggle){
            if(enable){
                ANotificationManager.scheduleServerChecks();
            }else{
                ANotificationManager.cancelServerChecks();
                // Runs after ENABLED has been committed as false, so clearScheduledNotifications
                // cancels every logged alarm.
                ANotificationManager.clearScheduledNotifications();
            }
        }
    }
    
	/**
	 * Schedule S3 and gwallet checks
	 */
	static void scheduleServerChecks(Context context) {
		// schedule external file check
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Fixed request codes with FLAG_UPDATE_CURRENT make a repeat call replace the existing
		// alarms rather than add more.
		Intent i = new Intent(context, NotificationReceiver.class);
		i.putExtra("message", "s3check");
		PendingIntent pi = PendingIntent.getBroadcast(context, INDEX_S3, i, PendingIntent.FLAG_UPDATE_CURRENT);
		// First run one second from now, then hourly, or each minute in debug; inexact repeating
		// lets the system batch the alarms.
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+1000, sDebug?DEBUG_S3_CHECK_FREQUENCY:S3_CHECK_FREQUENCY, pi);
        
		// schedule gwallet checks, if a gwallet SKU is set
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHAREDPREF_NAME, 0);
        String sku = sharedPrefs.getString(SHAREDPREF_KEY_GW_SKU, null);
        // A null or empty SKU skips both gwallet alarms.
        if(!TextUtils.isEmpty(sku)){
		    i = new Intent(context, NotificationReceiver.class);
		    i.putExtra("message", "gwalletcheck");
		    pi = PendingIntent.getBroadcast(context, INDEX_GWALLET, i, PendingIntent.FLAG_UPDATE_CURRENT);
		    // A stored GW_FREQUENCY overrides the daily default; the two gwallet checks first fire
		    // 3 and 5 seconds out, after the S3 check.
		    long frequency = sharedPrefs.getLong(SHAREDPREF_KEY_GW_FREQUENCY, sDebug?DEBUG_GWALLET_CHECK_FREQUENCY:GWALLET_CHECK_FREQUENCY);
		    am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+3000, frequency, pi);
		
			i = new Intent(context, NotificationReceiver.class);
			i.putExtra("message", "gwalletfrequencycheck");
			pi = PendingIntent.getBroadcast(context, INDEX_GWALLET_FRQ, i, PendingIntent.FLAG_UPDATE_CURRENT);
			am.setInexactRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+5000,sDebug ? DEBUG_GWALLET_FRQ_CHECK_FREQUENCY : GWALLET_FRQ_CHECK_FREQUENCY,pi);
		}
    }
	/**
	 * Cancel all server checks
	 */
	static void cancelServerChecks(Context context){
    	// Rebuilds PendingIntents for request codes 0 to 3 from an intent without extras, which
    	// still matches the scheduled ones because extras play no part in matching.
    	AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, NotificationReceiver.class);
    	PendingIntent pi = PendingIntent.getBroadcast(context, INDEX_LEGACY, i, PendingIntent.FLAG_UPDATE_CURRENT);
    	am.cancel(pi);
    	pi = PendingIntent.getBroadcast(context, INDEX_S3, i, PendingIntent.FLAG_UPDATE_CURRENT);
    	am.cancel(pi);
		pi = PendingIntent.getBroadcast(context, INDEX_GWALLET, i, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pi);
		pi = PendingIntent.getBroadcast(context, INDEX_GWALLET_FRQ, i, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pi);
    }
	
	/**
	 * Wrappers that take their Context from the current activity.
	 */
	private static void scheduleServerChecks(){
        sLog.entry();
        scheduleServerChecks(sPlatformEnvironment.getCurrentActivity());
    }
	private static void cancelServerChecks(){
        sLog.entry();
        cancelServerChecks(sPlatformEnvironment.getCurrentActivity());
    }
}
