/*
 * Opens the device's SMS or email app prefilled with game text, first rewriting a matching short
 * link in it. Both methods start the activity from the Cocos2d-x context and only log when no app
 * handles the intent.
 */
package com.nordanix.plugins;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Execute SMS/Email from the game
 */
public class CommunicationUtils 
{
	private static final String TAG = "CommunicationUtils";

	/**
	 * Send an SMS message
	 * 
	 * @param aMsgText
	 *            The SMS message to send
	 */
	public static void sendSMS(String aMsgText) 
	{
		Log.d(TAG, "sendSMS");

		// replaceFirst treats its pattern as a regular expression, so each dot matches any
		// character; a null message throws here, outside the try.
		String adjUrl = aMsgText.replaceFirst("bit.ly/sampleappx", "goo.gl/SampleLink");
		
		try 
		{
			Context context = Cocos2dxHelper.getContext();
		
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			// The bare smsto: URI leaves the recipient for the user to choose.
			intent.setData(Uri.parse("smsto:"));
			intent.putExtra("sms_body", adjUrl);
			
			context.startActivity(intent);
			
			Log.d(TAG, "sendSMS Complete");
		} 
		catch (ActivityNotFoundException ex) 
		{
			Log.e(TAG, "sendSMS Failed to send");
		}
	}

	/**
	 * Send an Email message
	 * 
	 * @param aEmailSubject
	 *            Email subject to send
	 * @param aEmailBody
	 *            Email body to send
	 */
	public static void sendEmail(String aEmailSubject, String aEmailBody) 
	{
		Log.d(TAG, "sendEmail");
		
		String adjUrl = aEmailBody.replaceFirst("bit.ly/sampleappx", "goo.gl/SampleLink");
		// Run in sequence, so either link variant ends up as the same replacement.
		String adjUrl2 = adjUrl.replaceFirst("bit.ly/sampleappe", "goo.gl/SampleLink");
		
		try 
		{
			Context context = Cocos2dxHelper.getContext();
		
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_SUBJECT, aEmailSubject);
			intent.putExtra(Intent.EXTRA_TEXT, adjUrl2);
		
			// The chooser lists every app accepting message/rfc822.
			context.startActivity(Intent.createChooser(intent, "Send Email"));
			
			Log.d(TAG, "sendEmail Complete");
		} 
		catch (ActivityNotFoundException ex) 
		{
			Log.e(TAG, "sendEmail Failed to send");
		}
	}
}
