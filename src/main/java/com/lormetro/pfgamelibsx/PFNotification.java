/*
 * Receives the alarm broadcasts scheduled by the activities and posts one notification for each.
 * The message and ID come from the intent extras, with fallbacks when they are missing. Tapping
 * the notification starts an activity through the mLauncher action.
 */
package com.lormetro.pfgamelibsx;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PFNotification extends BroadcastReceiver {
    private static final String LOG_TAG = "PFNotification";
    
    private final String notificationMessageStr = "notificationMessage";
    private final String notificationIDStr = "notificationID";
    
	/**
	 * Set by the constructor to defaults: the launcher action, small icon and app name used for
	 * every notification this receiver posts.
	 */
	protected String mLauncher;
	protected int mIcon;
	protected String mAppName;
	public PFNotification() {
		mLauncher = "NoLauncher";
		mIcon     = -1;
		mAppName  = "NoAppName";
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(LOG_TAG, "onReceive, fire off notifications. " + intent.getAction());
		
		String notificationMessage = "Invalid Message";
		// This fallback ID matches the first ID that the schedulers assign, 10000.
		int notificationID = 10000;
		
		if(null != intent)
		{
			if(intent.hasExtra( notificationMessageStr ) )
			{
				notificationMessage = intent.getStringExtra(notificationMessageStr);
			}
			
			if(intent.hasExtra(notificationIDStr))
			{
				notificationID = intent.getIntExtra(notificationIDStr, 10000);
			}
		}
		
		// NEW_TASK is needed because a receiver's context has no activity task; CLEAR_TOP and
		// RESET_TASK_IF_NEEDED bring the app's task forward when the activity is launched.
		Intent notifIntent = new Intent( mLauncher );
		notifIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
	    notifIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
	    notifIntent.addFlags( Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
	    
	    NotificationManager notifManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifIntent, 0);
	    Notification notification = new Notification.Builder(context).setSmallIcon(mIcon).setTicker(mAppName).setWhen(System.currentTimeMillis())
	    		.setContentTitle(mAppName).setContentText(notificationMessage).setContentIntent(pendingIntent).build();
	    // Notifying with an ID that is already shown replaces that notification, so alarms sharing
	    // an ID appear as a single entry.
	    notifManager.notify(notificationID, notification);
	}
}
