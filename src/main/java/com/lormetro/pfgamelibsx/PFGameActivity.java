/*
 * Hosts the game on a support FragmentActivity: it loads the pfgame native library and passes each
 * lifecycle callback (create, destroy, pause, resume, window focus) to a native counterpart queued
 * on the Cocos2d-x GL thread. The static entry points act on the static sInstance, which onCreate
 * sets, so an activity must have been created before they are called. Local notifications are
 * AlarmManager broadcasts, and their PendingIntents are kept in a list so that cancelling can
 * unschedule them. A SharedPreferences value records whether the game has run before, and a
 * modal-fragment flag changes what Back does.
 */
package com.lormetro.pfgamelibsx;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.lormetro.pfgamelibsx.p3n.PFP3NController;

import java.util.ArrayList;
import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxHelper;

public class PFGameActivity extends FragmentActivity {
	
	static {
	    // Loaded in the static initializer so every native method below is bound before any of
	    // them can be called, including from the static entry points.
	    System.loadLibrary("pfgame");
	}	
        
    /**
     * Returns the store identifier that PFNativeActivity.getDeviceOS compares with kStoreIdAmazon
     * and kStoreIdGooglePlay.
     */
    public static native String nativeGetAppStore();
    private static native void nativeCreatePFCCApplication();
	private static native void nativeOnCreate();
	private static native void nativeOnDestroy();
	private static native void nativeOnWindowFocusChanged( boolean hasFocus );
	private static native void nativeOnPause();
	private static native void nativeOnResume();
    private static native void nativeOpenedFromURL( String url ); 
    private static native boolean nativeAppDoesRequireStencilBuffer();
    
	public static final String kStoreIdAmazon = "amazon_app_store";
    public static final String kStoreIdGooglePlay = "google_play_store";
	
    /**
     * Key for the stored string that marks a previous run; markNotFreshInstall writes it and
     * isFreshInstall reads it.
     */
    private static final String kGameWasPreviouslyInstalledPreferenceKey = "GameWasPreviouslyInstalledPreferenceKey";

    /**
     * Stays null until the first onCreate, so static entry points called before then throw a
     * NullPointerException.
     */
    private static PFGameActivity sInstance = null;
    
    /**
     * PendingIntents of the alarms scheduled through this instance, kept so
     * instanceCancelLocalNotifications can unschedule them; the list size also numbers each new
     * alarm.
     */
    private ArrayList< PendingIntent > mLocalNotificationIntents;

	private boolean mIsShowingModalFragment = false;
	private boolean mIsWindowInFocus = true;
	
	static PFGameActivity getInstance() {
		return sInstance;
	}
	
    public String getPushNotificationTitle() {
		return "";
    }
    
    public int getPushNotificationSmallIcon() {
		return -1;
	}
    
    /**
     * Like the two methods above, a default that a subclass can override; with this empty prefix,
     * alarm actions are just the sequence number, such as "1" and "2".
     */
    protected String getDisplayNotificationStr() {
    	return "";
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d("PLAYFIRST", "PFGameActivity: onCreate");

    	// Assigned first, so sInstance already refers to this activity during the super.onCreate
    	// call below.
    	sInstance = this;
    	mIsShowingModalFragment = false;
    	
        super.onCreate(savedInstanceState);
   	
        PFAppConfiguration.setContext( this.getApplicationContext() );
    	
        // init P3N stuff
        PFP3NController.getInstance().setContext( this.getApplicationContext() );
        PFP3NController.getInstance().setDisplay( getWindowManager().getDefaultDisplay() );   
        
        mLocalNotificationIntents = new ArrayList< PendingIntent >();
        
        // Queued rather than called here, so the native create runs later on the GL thread, after
        // the Java setup above.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnCreate();
            }
        });
    }
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// The native teardown is queued after super.onDestroy, so it runs later on the GL thread,
		// not inside this callback.
		Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
        		nativeOnDestroy();
            }
        });
	}
	
	public static void openURL( String url ) {
		Intent i = new Intent(Intent.ACTION_VIEW); 
		i.setData(Uri.parse(url)); 
		sInstance.startActivity(i); 
	}
	
	public static void multitaskOut() {
		
		Log.d("PLAYFIRST", "PFGameActivity: Quitting via the Activity.moveTaskToBack() method");
		
		// Closes the game by finishing the current activity.
		sInstance.finish();
	}
	
	public static void scheduleLocalNotification( String message, int interval ) {
		
		sInstance.instanceScheduleLocalNotification( message, interval );
	}
	
	public void instanceScheduleLocalNotification( String message, int interval ) {
		
		Log.d("PLAYFIRST", "PFGameActivity: scheduling local notification: " + message + " in " + interval + " seconds.");
		
		// Each alarm gets the prefix plus the next count: with prefix P the first alarm uses
		// action P1 and ID 10000, the second P2 and ID 10001, and PFNotification posts under that
		// ID.
		Intent notifyIntent = new Intent( getDisplayNotificationStr() + ( mLocalNotificationIntents.size() + 1 ) );
		notifyIntent.putExtra("notificationMessage", message);
		notifyIntent.putExtra("notificationID", mLocalNotificationIntents.size() + 10000);
		// Request code 0 for every alarm; the differing actions above are what keep these
		// PendingIntents from matching one another.
		PendingIntent newPendingIntent = PendingIntent.getBroadcast(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mLocalNotificationIntents.add( newPendingIntent );
		
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		
		long timeToTrigger = System.currentTimeMillis();
		// Seconds become milliseconds in long arithmetic, so large intervals don't overflow int;
		// an interval of 3600 fires 3,600,000 ms after now.
		timeToTrigger += interval * 1000L;
		// RTC_WAKEUP works on wall-clock time and wakes the device when the alarm is due.
		alarmManager.set(AlarmManager.RTC_WAKEUP, timeToTrigger, newPendingIntent);
	} 
	
	public static void cancelLocalNotifications() {
		
		sInstance.instanceCancelLocalNotifications();
	}
	
	public void instanceCancelLocalNotifications() {
		
		Log.d("PLAYFIRST", "PFGameActivity: Canceling local notifications");
		
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		NotificationManager notifManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes notifications that have already been shown; the loop below removes the alarms
		// that are still pending.
		notifManager.cancelAll();
		
		try
		{
			Iterator< PendingIntent > i = mLocalNotificationIntents.iterator();
			while ( i.hasNext() ) {
				alarmManager.cancel( i.next() );
			}
			// Reached only if every cancel succeeds; after a failure the list is kept, so a later
			// call tries the same intents again.
			mLocalNotificationIntents.clear();
		}
		catch ( Exception e )
		{
			Log.d("PLAYFIRST", "PFGameActivity: pending local notification not cancelled!");
		}
	}
    
    /**
     * Creates the native application first, then builds the GL surface with the stencil setting
     * that the native side reports.
     */
    public GLSurfaceView onCreateView() {
    	
    	nativeCreatePFCCApplication();
    	
    	return new PFGLSurfaceView (this, nativeAppDoesRequireStencilBuffer());
    }
    
	@Override
	public void onPause() {
		
		super.onPause();
		
		Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
        		nativeOnPause();
            }
        });
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
        		nativeOnResume();
            }
        });
		
		// getIntent() keeps returning the launching intent, so each resume forwards the same URL
		// again for as long as that intent carries data.
		Uri data = getIntent().getData();
        if ( data != null )
        {
        	// Copied into a final local so the queued runnable uses the value read now.
        	final String url = data.toString();
			Log.d("PLAYFIRST", "Java: Opened App from url: " + url );
			Cocos2dxHelper.runOnGLThread(new Runnable() {
	            @Override
	            public void run() {
	        		nativeOpenedFromURL( url );
	            }
	        });
        }
	}
    
    @Override
    public void onWindowFocusChanged( final boolean hasFocus ) {
    	
    	super.onWindowFocusChanged( hasFocus );
    	
    	// Records focus at once on the UI thread; the native notice follows later on the GL
    	// thread.
    	mIsWindowInFocus = hasFocus;
    	
    	Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnWindowFocusChanged( hasFocus );
            }
        });
    }
	
	@Override
	public void onBackPressed() {
		
		// While a modal fragment is shown, Back pops the top back-stack entry and clears the flag
		// instead of leaving the activity.
		if ( mIsShowingModalFragment ) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.popBackStack();
			mIsShowingModalFragment = false;
		}
		else {
			super.onBackPressed();
		}
	}

    public static void setAsFragmentController() {
    	
    }
    
    /**
     * Returns false only when a non-empty value is stored under the install key; a missing or
     * empty value, or any failure reading preferences, counts as a fresh install.
     */
    protected boolean isFreshInstall()
    {
    	boolean result = true;
    	
    	try
    	{
	    	// check preferences to see if we've ever been installed before
	    	Context context = Cocos2dxHelper.getContext();
	        // Uses the same preferences file as markNotFreshInstall, so both methods read and
	        // write the same flag.
	        SharedPreferences preferences = context.getSharedPreferences("com.lormetro.PREFERENCES", Context.MODE_PRIVATE);
	    	
	    	String wasInstalled = preferences.getString( kGameWasPreviouslyInstalledPreferenceKey, null );
	    	if ( wasInstalled == null || wasInstalled.length() <= 0 ) {
	    		result = true;
	    	} else {
	    		result = false;
	    	}
    	}
    	catch ( Throwable t )
    	{
    		Log.e("PLAYFIRST", "PFGameActivity: Failed to check if the game is a fresh install or not!", t);
    		result = true;
    	}
    	
    	return result;
    }

    /**
     * Stores "true" under the install key so that later isFreshInstall calls return false; returns
     * true only when nothing threw.
     */
    protected boolean markNotFreshInstall()
    {
    	boolean result = false;
    	
    	try
    	{    		
    		Context context = Cocos2dxHelper.getContext();
            SharedPreferences preferences = context.getSharedPreferences("com.lormetro.PREFERENCES", Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = preferences.edit();
    		editor.putString( kGameWasPreviouslyInstalledPreferenceKey, "true" );
    		// commit writes synchronously, so the flag is saved before this method returns.
    		editor.commit();
    		
    		result = true;
    	}
    	catch ( Throwable t )
    	{
    		Log.e("PLAYFIRST", "PFGameActivity: Failed to mark the app as not being a fresh install!", t);
    	}
    	
    	return result;
    }
    
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
	}
}
