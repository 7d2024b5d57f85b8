package com.nordanix.plugins.anotificationmanager;

import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.nordanix.plugins.ForegroundState;

/**
 * This class serves as the receiver for incoming Amazon ADM notifications
 */
public class ADMHandler extends ADMMessageHandlerBase {
	
	/**
	 * Cached registration id, starts as "" so equals() in onRegistered and onUnregistered never
	 * sees a null receiver.
	 */
	private static String mRegisId = "";
	
	public ADMHandler () {
        super(ADMHandler.class.getName());
    }
	
    public ADMHandler(String className) {
    	super(className);
    }
    
    public static void setRegistrationId(String id) {
        mRegisId = id;
    }
    public static String getRegistrationId() {
        return mRegisId;
    }

    /**
     * Messages are only shown when the app is in the background or the foreground state is
     * unknown; a foreground app gets neither the notification nor the onMessage callback.
     */
    @Override
    protected void onMessage(Intent intent) {
    	
        // Only handle the message when the app is in the background or the foreground state can't be checked
        if (!NotificationReceiver.CanCheckForeground() || (ForegroundState.get()==null) || (NotificationReceiver.CanCheckForeground() && ForegroundState.get().isBackground())){
    		
        	NotificationReceiver.externalLog( "ADMHandler:onMessage");
    	    // The keys "message", "time" and "url" (falling back to "link") must match the fields
    	    // of the pushed JSON payload, which ADM delivers as strings; a missing "time" reads as 0.
    	    final Bundle bundle = intent.getExtras();
    	    
            // extract data from bundle (make sure this reflects the message sent in your JSON message)
            final String msg= bundle.getString("message");
            final long time=Long.parseLong(bundle.getString("time", "0"));
            String uri= bundle.getString("url");
            
            if (uri==null)
            	uri = bundle.getString("link");

    		// Without a message text no notification is shown, but the client still receives the
    		// error text through onMessage.
    		if ( msg == null )
    		{
    			final String eMsg = 
    				"Unable to extract message data. Make sure that message value match " +
    				"data elements of your JSON message";
    			NotificationReceiver.externalLog( "ADMHandler:onMessage --> " + eMsg );
    			if (ANotificationManager.mCallbacksHandler!=null) {
    				ANotificationManager.mCallbacksHandler.onMessage( eMsg );
    			}
    		}
    		else
    		{
    			NotificationReceiver.externalLog( "ADMHandler:onMessage --> msg is --> " + msg );
    			NotificationReceiver.externalLog( "ADMHandler:onMessage --> time is --> " + time );
    			NotificationReceiver.externalLog( "ADMHandler:onMessage --> uri is --> " + uri );
    			NotificationReceiver.displayNotificationDriver(getApplicationContext(), time, msg, uri, "ADM");
    	        
	            if (ANotificationManager.mCallbacksHandler!=null) {
	    			ANotificationManager.mCallbacksHandler.onMessage( msg );
	    		}
    		}
         }
    }

    @Override
    protected void onRegistrationError(String error) {
    	NotificationReceiver.externalLog( "ADMHandler:onRegisterError: " + error );
		if (ANotificationManager.mCallbacksHandler!=null) {
			ANotificationManager.mCallbacksHandler.onRegistrationError(error);
		}
    }

    @Override
    protected void onRegistered(String registrationId) {    	
    	// Repeated registrations with an unchanged id are ignored, so the client hears
    	// onRegistered only when the id actually changes.
    	if ( mRegisId.equals(registrationId))
    	{
    		NotificationReceiver.externalLog( "ADMHandler:onRegistered --> ignoring onRegistered due to same regisID" );
    	}
    	else
    	{
			NotificationReceiver.externalLog( "ADMHandler:onRegistered --> regisID is --> " + registrationId );
			mRegisId = registrationId;
			if (ANotificationManager.mCallbacksHandler!=null) {
				ANotificationManager.mCallbacksHandler.onRegistered(registrationId);
			}
    	}
    }

    @Override
    protected void onUnregistered(String registrationId) {
    	NotificationReceiver.externalLog( "ADMHandler:onUnregistered");
    	
    	// After successfully unregistering from receiving ADM messages, clear out the
    	// cached registration ID
    	if ( mRegisId.equals(registrationId))
    	{
    		mRegisId = "";
    		NotificationReceiver.externalLog( "ADMHandler:onUnregistered --> successfully unregistered" );
    	}
    	else
    	{
    		NotificationReceiver.externalLog( "ADMHandler:onUnregistered --> registration ID did not match!" );
    	}
    	if (ANotificationManager.mCallbacksHandler!=null) {
			ANotificationManager.mCallbacksHandler.onUnregistered(registrationId);
		}
    }

}
