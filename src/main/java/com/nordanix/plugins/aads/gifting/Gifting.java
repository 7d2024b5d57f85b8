package com.nordanix.plugins.aads.gifting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.util.Common;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Static facade for the gifting flow. All state is static, so one configuration is shared by every
 * caller in the process. init must run before launch or any of the package-private notify methods,
 * which throw IllegalStateException otherwise.
 */
public class Gifting
{
	public static final XLogger log = XLoggerFactory.getXLogger(Gifting.class);

	/**
	 * Callbacks interface which defines methods that will be called when certain <code>Gifting</code> events occur. 
	 */
	public interface Callbacks {
		
		/** Called to notify the integrator that a code was successfully redeemed.
		 *  @param message  pipe-delimited with the following format: "code|campaign|type|amount|country"
		 */
		public void onGiftingSuccess(String message);
		
		/** Called to notify the integrator that a code was not redeemed successfully.
		 *  @param message  pipe-delimited with the following format: "code|errorCode|errorMessage|country"
		 */
		public void onGiftingFailure(String message);
		
		/** Called when a campaign was selected.
		 *  @param campaignName name of the selected campaign
		 */
		public void onCampaignClicked(String campaignName);
				
		/** Called in case the Gifting page was close
		 *  No parameters
		 */
		public void onCloseGifting();
	}

	/**
	 * Set once by init and never cleared by destroy, so later calls still reach the activity
	 * captured at init time.
	 */
	private static AAdsPlatformEnvironment platformEnvironment = null;
	private static boolean initialized = false;
	private static Callbacks callbacks = null; // the callbacks
	private static String gameObject = null;

	public static String currGWalletId = null;
	public static String androidID = null;
	public static String serverURL = null;
	public static String gameBuildType = null;
	public static String deviceCountry = null;	
	/**
	 * Records each code reported to onGiftingSuccess with the value 1. Nothing here reads or
	 * removes entries, so it only grows.
	 */
	public static HashMap<String, Integer> RedeemedCodeMap = new HashMap<String, Integer>();
	
	private static boolean isSupported = false;
	
	/**
	 * Initialize Gifting. 
	 * Must be called once on application initialization. 
	 * @param platformEnvironment platform environment providing the current activity
	 * @param callbacks Callbacks interface implementation
	 * @param serverURL base URL of the gifting server
	 * @param buildType Use "Debug" or "Release".
	 */
	public static void init(AAdsPlatformEnvironment platformEnvironment, Callbacks callbacks, String serverURL, String buildType)
	{
		// A second init is ignored entirely. The callbacks, server URL and build type from the
		// later call are dropped, not merged.
		if (initialized) {
			log.warn("Already initialized - ignore");
			return;
		}
		
		// This check runs before initialized is set, so a failed check leaves the class
		// uninitialized and init can be retried.
		Common.require(platformEnvironment != null, "platformEnvironment == null");
		
		// ab set platform from caller
		Gifting.platformEnvironment = platformEnvironment;
		
		// Set the flag immediately so that subsequent calls may check.
		initialized = true;
		
		// find the android id
		androidID = Settings.Secure.getString(platformEnvironment.getCurrentActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		log.debug("ANDROID_ID: {}", androidID);
		
		log.debug("Using server url: {}", serverURL);
		
		// set build type 
		gameBuildType = buildType;

		Gifting.serverURL = serverURL;

		Gifting.callbacks = callbacks;	
	}
	
	/**
	 * Fills deviceCountry as a side effect, and the success and failure messages read it. If this
	 * is never called, their country field stays null. The SIM country is tried first, then the
	 * last known coarse location reverse-geocoded to one address. Every failure path leaves an
	 * empty string, never null.
	 */
	public static String getCurrentCountryISO() {       
	    TelephonyManager tm = (TelephonyManager) platformEnvironment.getCurrentActivity().getSystemService(Context.TELEPHONY_SERVICE);           
	    //First try to get country code from SIM Card
	    String countryCode = tm.getSimCountryIso();                 
	    
	    if(!TextUtils.isEmpty(countryCode)) {
	    	log.debug("Country code from SIM " +countryCode);
	    } else {
		    Geocoder geocoder = new Geocoder(platformEnvironment.getCurrentActivity().getApplicationContext());
	
		    LocationManager lm = (LocationManager) platformEnvironment.getCurrentActivity().getSystemService(Context.LOCATION_SERVICE);
		    Criteria crit = new Criteria();
		    crit.setAccuracy(Criteria.ACCURACY_COARSE);
		    
		    String provider = lm.getBestProvider(crit, true);    
		    // With no enabled provider there is nothing to look up, so an empty country is stored
		    // and returned at once.
		    if(provider == null) {
		    	log.error("Unable to obtain a country code! Provider is null");
		    	deviceCountry = "";
		    	return deviceCountry;
		    }
		    
		    Location loc = lm.getLastKnownLocation(provider);
		    
		    if(loc != null) {
		    	log.debug("Location obtained with (Latitude,Longitude) ({}, {})", loc.getLatitude(), loc.getLongitude());
		        List<Address> addresses;
		        // Geocoder can throw IOException, for example when no backend is reachable. It is
		        // logged and the SIM value, which is empty here, falls through to the empty-string
		        // result.
		        try {
				    addresses = geocoder.getFromLocation(
				    		loc.getLatitude(), 
				    		loc.getLongitude(), 
				    		1);
				    
			       if(addresses != null && addresses.size()>0){
				        Address address = addresses.get(0);
				        
				        log.debug("Address=" + address);
				        countryCode = address.getCountryCode();  
				        log.debug("Country code from location: " +countryCode);
			       }    
			    }
		        catch (IOException e) {
		        	log.catching(e); 
		        }         
	        } else {
	        	log.error("Unable to obtain a country code! Location is null");
	        }
		    
	    }
	    
	    // Lower-cased, so "US" becomes "us".
	    deviceCountry = countryCode == null ? "" : countryCode.toLowerCase();
	    return deviceCountry;
	}
	
	/**
	 * Destroy Gifting. Resets the initialized state. 
	 */
	public static void destroy()
	{
		// Only the flag is cleared. Callbacks, server URL, ids and the platform stay in place, so
		// a later init skips none of its work but keeps them until overwritten.
		log.entry();
		
		if (!initialized) {
			log.debug("Not initialized - ignore");
			return;
		}

		
		initialized = false;
	}
	
	/**
	 * Launch a RedeemCode full screen activity
	 */
	public static void launch()
	{
		log.entry();
		
		assertInitialized();
		
		// The activity is captured before posting, so the intent starts from the activity that was
		// current when launch was called.
		final Activity activity = platformEnvironment.getCurrentActivity();
		activity.runOnUiThread(new Runnable(){
			public void run() {
				Intent i = new Intent(activity, GiftingActivity.class);
				activity.startActivity(i);			
			}
		});
	}

	/**
	 * Shared guard meaning a request is in flight. markUsed refuses to start while it is non-null,
	 * and the completion callback clears it.
	 */
	private static Http http = null;
	
	/**
	 * Send a MarkUsed for passed code.
	 * @param code Actual code scanned.
	 */
	public static void markUsed(String code) {
		log.entry(code);
		
		// Only one mark-used request runs at a time. Calls made while one is pending are dropped,
		// not queued.
		if(http != null) {
			log.error("HTTP request exists! Ignoring MarkUsed call");
			return;
		}
		
		http = new Http();
		
		// The request body may be null if building the JSON failed; Query then answers "" unsent.
		http.Query(serverURL + "Gifting_Code/", prepareMarkUsedPostData(code), new Http.CallBack() {
			public void done(String result) {
				http = null;
			}
		},platformEnvironment.getCurrentActivity().getApplicationContext());
	}
	
	/**
	 * Returns null on any exception, including a missing package info. Callers get no body in that
	 * case.
	 */
	public static String prepareMarkUsedPostData(String code) {
		JSONObject json = new JSONObject();
		
		try {
			Context ctx = platformEnvironment.getCurrentActivity().getApplicationContext();
			
			String game = ctx.getPackageName();
			String id = currGWalletId;
			String idType = "g";
			
			// The wallet id wins when set. Otherwise the device id is used, and idtype tells the
			// server which of the two it received ("g" or "a").
			if(TextUtils.isEmpty(id)) {
				id = androidID;
				idType = "a";
			}
			
			json.put("used", true); // set used flag
			json.put("code", code);
			json.put("id", id);
			json.put("idtype", idType);
			json.put("game", game);
			json.put("ver", ctx.getPackageManager().getPackageInfo(game, 0).versionCode);
			json.put("build", gameBuildType); //Debug or Release
			json.put("country", deviceCountry);
			json.put("lang", Locale.getDefault().getLanguage());
			json.put("model", Build.MANUFACTURER + " " + Build.MODEL);
			json.put("timestamp", System.currentTimeMillis());		
			
		} catch (Exception e) {
			log.catching(e); 
			return null;
		}
		
		return json.toString();
	}
	
	
	public static void setGWalletID(String gwalletId) {
		
		log.entry(gwalletId);
		
		currGWalletId = gwalletId;
	}
	
	// sends a number of ping requests with a fixed code to the server
	//  to check whether the Server can handle this amount of ping requests

	public static void massPingServer() {
		log.entry();
		
		// the amount of pings you want to send in one request
		int numPings = 10;

		// The shared http field is the guard markUsed relies on; only the last response clears it.
		final AtomicInteger pending = new AtomicInteger(numPings);
			
		for(int i=0; i < numPings; i++) {	

			String code = "ALEX39AXK2";

			http = new Http();
			
			http.Query(serverURL + "Gifting_Code/", preparePingPostData(code), new Http.CallBack() {
				public void done(String result) {
					if (pending.decrementAndGet() == 0) {
						http = null;
					}
				}
			},platformEnvironment.getCurrentActivity().getApplicationContext());
		}

		log.exit();
	}
	
	public static String preparePingPostData(String code) {
		JSONObject json = new JSONObject();
		
		try {
			Context ctx = platformEnvironment.getCurrentActivity().getApplicationContext();
			
			String game = ctx.getPackageName();
			String id = currGWalletId;
			String idType = "g";
			
			if(TextUtils.isEmpty(id)) {
				id = androidID;
				idType = "a";
			}
			
			// set a random id -> so every time a new ID is send 
			Random r = new Random();
			
			// The chosen id is discarded here, while idType still reflects the choice made above.
			// Each ping carries five random digits 0 to 8, for example "30718".
			id = "";
			
			for(int i=0; i < 5; i++) {
				id += r.nextInt(9);
			}
			
			json.put("code", code);
			json.put("id", id);
			json.put("idtype", idType);
			json.put("game", game);
			json.put("ver", ctx.getPackageManager().getPackageInfo(game, 0).versionCode);
			json.put("build", gameBuildType); //Debug or Release
			json.put("country", deviceCountry);
			json.put("lang", Locale.getDefault().getLanguage());
			json.put("model", Build.MANUFACTURER + " " + Build.MODEL);
			json.put("timestamp", System.currentTimeMillis());		
			json.put("campaign", 1);
			
		} catch (Exception e) {
			log.catching(e); 
			return null;
		}
		
		return json.toString();
	}
	
	/** 
	 * Notifies the host application that a code was successfully redeemed.
	 * 
	 * @param code Code which was redeemed. 
	 * @param campaign Campaign of the code 
	 * @param type Type of the gift 
	 * @param amount Amount given 
	 */
	static void onGiftingSuccess(String code, String campaign, String type, String amount)
	{
		log.entry(code, campaign, type, amount);

		assertInitialized();		
		Common.require(code != null, "code == null");
		Common.require(campaign != null, "campaign == null");
		Common.require(type != null, "type == null");
		Common.require(amount != null, "amount == null");
		
		// This produces "code|campaign|type|amount|country", for example
		// "ABC|spring|coins|100|us". None of the fields are escaped, so a pipe inside a value
		// shifts the fields the receiver sees.
		String m = String.format(Locale.ENGLISH, "%s|%s|%s|%s|%s",
				code,
				campaign,
				type,
				amount,
				deviceCountry);
		
		// save it to the localcodemap if it was successfully 
		RedeemedCodeMap.put(code, 1);
		
		
		if(callbacks != null) {
			callbacks.onGiftingSuccess(m);
		}
	}

	/**
	 * Notifies the host application that a code was not redeemed successfully.
	 * Clients will need to responsible for firing messages from this method.
	 * 
	 * @param code Code which was redeemed 
	 * @param campaignName Campaign of the code 
	 * @param errorCode Code for error which occurred redeeming the code 
	 * @param errorMessage Description of error, to be displayed to user 
	 */
	static void onGiftingFailure(String code, String campaignName, int errorCode, String errorMessage)
	{
		log.entry();
		
		assertInitialized();
		Common.require(errorMessage != null, "message == null");		
		
		// Only errorMessage is required. A null code is formatted as "null". campaignName is
		// accepted but not included in the message.
		String m = String.format(Locale.ENGLISH, "%s|%s|%s|%s",
				code,
				errorCode,
				errorMessage,
				deviceCountry);
			
		if(callbacks != null) {
			callbacks.onGiftingFailure(m);
		}
	}

	/**
	 * Provides insight on what campaigns the player might be interested given the game context.
	 * This method was called when a campaign was selected which showed the textbox to enter the RedeemCode
	 * Clients will need to responsible for firing messages from this method.
	 * 
	 * @param campaignName name of the selected campaign
	 */
	static void onCampaignClicked(String campaignName) {

		log.entry();
		
		assertInitialized();
		Common.require(campaignName != null, "campaignName == null");
		
		if(callbacks != null) {
			callbacks.onCampaignClicked(campaignName);
		}
	}

	/**
	 * Called in case the Gifting page was close
	 * Clients will need to responsible for firing messages from this method.
	 */
	static void onCloseGifting() {
		
		log.entry();
		
		assertInitialized();
	
		if(callbacks != null) {
			callbacks.onCloseGifting();
		}
	}

	private static void assertInitialized() {
		if (!initialized) {
			String m = String.format("%s is not initialized", Gifting.class.getSimpleName());
			throw new IllegalStateException(m);
		}
	}
}
