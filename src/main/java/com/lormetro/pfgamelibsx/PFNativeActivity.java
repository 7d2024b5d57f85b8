/*
 * Runs the game on a Cocos2dxActivity and acts as both the request controller and the fragment
 * controller for PFP3NController, which onCreate registers it with. Requests and metrics from that
 * controller are queued onto the GL thread and handed to native methods, while modal P3N content
 * is shown as a PFP3NView added directly to the window manager. Stop, resume, pause and activity
 * results are passed on to PluginManager whenever it has an instance. The static sInstance set in
 * onCreate backs the static helpers for URLs, connectivity and local notifications, which schedule
 * and cancel AlarmManager broadcasts the same way PFGameActivity does.
 */
package com.lormetro.pfgamelibsx;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.nordanix.plugins.PluginManager;
import com.lormetro.pfgamelibsx.p3n.PFP3NController;
import com.lormetro.pfgamelibsx.p3n.PFP3NFragment;
import com.lormetro.pfgamelibsx.p3n.PFP3NView;

import java.util.ArrayList;
import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class PFNativeActivity extends Cocos2dxActivity implements PFP3NController.PFP3NRequestController, PFP3NController.PFP3NFragmentController {

    /**
     * Null until onCreate runs; the static methods below dereference it without a check.
     */
    private static PFNativeActivity sInstance = null;
	
	public static native void makeP3NRequest( String request );
	public static native void sendP3NMetric( String metricName, String metricValue); 

	private ArrayList< PendingIntent > mLocalNotificationIntents;
	
	/**
	 * Guards against adding a second P3N view; it is set when a view is added and cleared when one
	 * is removed.
	 */
	private boolean isShowingModalView;
	
    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        sInstance = this;
        
        mLocalNotificationIntents = new ArrayList< PendingIntent >();
        
        // Once registered, the controller's calls to makeRequest, sendMetric, showModalFragment,
        // dismissModalFragment and getDeviceOS land in this activity.
        PFP3NController.getInstance().setRequestController( this );
        
        isShowingModalView = false;
        
        PFP3NController.getInstance().setContext( this.getApplicationContext() );
        PFP3NController.getInstance().setFragmentController( this );
        PFP3NController.getInstance().setDisplay( getWindowManager().getDefaultDisplay() );
    }
    
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

		// PluginManager may have no instance yet, so this and the forwards below are skipped until
		// one exists.
		if ( PluginManager.getInstance() != null ) {
			PluginManager.getInstance().onStop();
		}
	}

    @Override
    public void onResume() {	
        super.onResume();
		if ( PluginManager.getInstance() != null ) {
			PluginManager.getInstance().onResume();
		}
    }
	
    @Override
    public void onPause() {
        super.onPause();
		if ( PluginManager.getInstance() != null ) {
			PluginManager.getInstance().onPause();
		}
    }

    @Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {

		super.onActivityResult( requestCode, resultCode, data );

		if ( PluginManager.getInstance() != null ) {
			PluginManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
		}
	}

    public static void openURL( String url ) {
		Intent i = new Intent(Intent.ACTION_VIEW); 
		i.setData(Uri.parse(url)); 
		sInstance.startActivity(i); 
	}

    /**
     * Default sender id, which a subclass can override.
     */
    protected String getGCMSenderId() {

		return "invalid";
	}
    
    protected String getDisplayNotificationStr() {
    	return "";
    }

	/**
	 * Does not use the fragment or tag arguments: it builds a PFP3NView, registers it with the
	 * controller, sets its request type and banner margins, then adds its view as an application
	 * panel; a call while a view is showing does nothing.
	 */
	@Override
	public void showModalFragment(PFP3NFragment fragment, String tag, String P3NRequestType, int bannerAdLeftMargin, int bannerAdTopMargin, int bannerAdRightMargin, int bannerAdBottomMargin) {

		if (!isShowingModalView){
			PFP3NView p3nView = new PFP3NView(this);
	   		p3nView.setActionListener( PFP3NController.getInstance() );
	        PFP3NController.getInstance().setP3NView( p3nView );
	        p3nView.setRequestType( P3NRequestType );
	        p3nView.setBannerAdMargins( bannerAdLeftMargin, bannerAdTopMargin, bannerAdRightMargin, bannerAdBottomMargin);
	        p3nView.init();
	        
	        this.isShowingModalView = true;
	        
	        // NOT_TOUCH_MODAL sends touches outside the panel to the windows behind it,
	        // NOT_FOCUSABLE keeps key input with the game, and SPLIT_TOUCH lets a multi-touch
	        // gesture span both windows.
	        this.getWindowManager().addView(p3nView.getView(), new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
	        		WindowManager.LayoutParams.FLAG_SPLIT_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
	        		PixelFormat.TRANSPARENT));
		}
		
	}

	/**
	 * Hands the request to native code on the GL thread; the parameter is final so the runnable
	 * can read it.
	 */
	@Override
	public void makeRequest(final String request) {
		
		Cocos2dxHelper.runOnGLThread(new Runnable() {
	        @Override
	        public void run() {
	    		makeP3NRequest( request );
	        }
	    });
	
	}

	@Override
	public void uploadRegistrationID() {
		
	}

	/**
	 * Metrics take the same path as requests, through a native call queued on the GL thread.
	 */
	@Override
	public void sendMetric(final String metricName, final String metricValue) {
		
		Cocos2dxHelper.runOnGLThread(new Runnable() {
	        @Override
	        public void run() {
	        	sendP3NMetric( metricName, metricValue );
	        }
	    });
		
	}

	/**
	 * Removes whatever view the controller currently holds and clears the guard flag; the tag is
	 * not used.
	 */
	@Override
	public void dismissModalFragment(String tag) {
				
		PFP3NView p3nView = PFP3NController.getInstance().getP3NView();
		if (p3nView.getView() != null)
		{
			this.getWindowManager().removeView(p3nView.getView() );			
			this.isShowingModalView = false;
		}
		
	}
	
	/**
	 * Maps the store id reported by native code: only kStoreIdAmazon gives "amazon", while Google
	 * Play and any other value give "android".
	 */
	@Override
	public String getDeviceOS()
	{
		String result = ""; 
		
	    String platform = PFGameActivity.nativeGetAppStore();
	    if( platform.equals( PFGameActivity.kStoreIdAmazon ) )
	    {
	    	result = "amazon";
	    }
	    else if( platform.equals( PFGameActivity.kStoreIdGooglePlay ) )
	    {
	    	result = "android";
	    } 
	    else
	    {
	    	result = "android";
	    }		
		
		return result;
	}
	
    public static void scheduleLocalNotification( String message, int interval ) {
		
		sInstance.instanceScheduleLocalNotification( message, interval );
	}
	
	public void instanceScheduleLocalNotification( String message, int interval ) {
		
		Log.d("PLAYFIRST", "PFNativeActivity: scheduling local notification: " + message + " in " + interval + " seconds.");
		
		// Numbered as in PFGameActivity: the action is the prefix plus the count and the ID is
		// 10000 plus the count, so the third alarm gets action prefix3 and ID 10002.
		Intent notifyIntent = new Intent( getDisplayNotificationStr() + ( mLocalNotificationIntents.size() + 1 ) );
		notifyIntent.putExtra("notificationMessage", message );
		notifyIntent.putExtra("notificationID", mLocalNotificationIntents.size() + 10000 );
		PendingIntent newPendingIntent = PendingIntent.getBroadcast( this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT );
		mLocalNotificationIntents.add( newPendingIntent );
		
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		
		long timeToTrigger = System.currentTimeMillis();
		// Long multiplication keeps large second counts from overflowing int.
		timeToTrigger += interval * 1000L;
		alarmManager.set(AlarmManager.RTC_WAKEUP, timeToTrigger, newPendingIntent);
	} 
	
	public static void cancelLocalNotifications() {
		
		sInstance.instanceCancelLocalNotifications();
	}
	
	/**
	 * The result depends only on whether the system reports an active network, and sInstance must
	 * already be set.
	 */
	public static boolean isInternetConnected(){
		ConnectivityManager cm = (ConnectivityManager) sInstance.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null)
		{
		    // There are no active networks.
			Log.v("PLAYFIRST", "Internet not connected");
		    return false;
		} else
		    return true;
	}
	
	public void instanceCancelLocalNotifications() {
		
		Log.d("PLAYFIRST", "PFNativeActivity: Canceling local notifications");
		
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		NotificationManager notifManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears notifications already shown; the loop then cancels the pending alarms.
		notifManager.cancelAll();
		
		try
		{
			Iterator< PendingIntent > i = mLocalNotificationIntents.iterator();
			while ( i.hasNext() ) {
				alarmManager.cancel( i.next() );
			}
			// Cleared only after every cancel succeeds; on failure the intents stay in the list
			// for a later attempt.
			mLocalNotificationIntents.clear();
		}
		catch ( Exception e )
		{
			Log.d("PLAYFIRST", "PFNativeActivity: pending local notification not cancelled!");
		}
	}
}
