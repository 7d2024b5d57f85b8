package com.nordanix.plugins.asocial;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.nordanix.plugins.asocial.facebook.FacebookGlu;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu;

import java.io.File;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * ASocial
 */
public class ASocial {
	/*
	 * Request codes for activities launched by Play Game Services.
	 */
	public static final int RC_RESOLVE = 9001; // Used to resolve multiplayer game
										// errors.
	public static final int RC_UNUSED = 9002; // A request code that's not used in
										// this project.
	public static final int RC_SELECT_PLAYERS = 10000; // Used for the
																// "Select
																// Players"
																// UI in
																// multiplayer
	public static final int RC_CHOOSE_MATCH = 10001; // Use for the
																// "Select Match"
																// UI in
																// multiplayer
	public static final int RC_SHOW_INBOX = 10002; // Use for the inbox
																// UI in multiplayer
	public static final int RC_SEND_GIFT_CODE = 10003; // Used for the
																	// replying to
																	// a gift
																	// message
	public static final int RC_SEND_REQUEST_CODE = 10004; // Used to request
																	// for gift

	public static final int FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE = 32665; // Default
																				// Session
	public static final int FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1 = 64206;

	/**
	 * Name of the shared preferences file; changing it leaves values saved under the old name
	 * unread.
	 */
	public static final String SHAREDPREF_NAME = "asocial";

	/* logger instance */
	private final static XLogger sLog = XLoggerFactory.getXLogger(ASocial.class);

	/* debugging enabled or disabled in the library */
	public static boolean DEBUG = false;

	/* saved instance stuff */
	public static Bundle mSavedInstanceState = null;

	/**
	 * Initialize environment.
	 */
	public static void Init(boolean _enableDebugging) {
		/* if on sd card there is a file called .gludebug enable the debug stuff */
		DEBUG = _enableDebugging || new File(Environment.getExternalStorageDirectory().toString() + "/" + ".gludebug").exists();

		/* library version */
		sLog.info("ASocial Version: 4.0.16");
	}

	/**
	 * Stores the saved instance state.
	 * @param _savedInstanceState
	 */
	public static void SetBundleInstance(Bundle _savedInstanceState) {
		// Only holds the reference; nothing in this class reads it back, and a null bundle is
		// stored as is.
		mSavedInstanceState = _savedInstanceState;
	}

	/**
	 * Start, stop, resume, save stuff..
	 */
	public static void onStart() {
		// Logged before the Play Game Services call, so the line appears even if that call throws.
		sLog.debug("ASocial.onStart()");
		PlayGameServicesGlu.onStart();
	}

	public static void onStop() {
		PlayGameServicesGlu.onStop();
	}

	public static void onResume() {
		PlayGameServicesGlu.onResume();
	}

	/**
	 * Handle activity results from either signIn, facebook, etc (all activities
	 * launched). Which library? (by startActivityForResult)
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent
			data) {
		// Request codes not listed here are ignored, so a new activity launched for a result needs
		// its code added to the right group.
		switch (requestCode) {

		/* RESOLVERS and SHOWS */
		case RC_RESOLVE:
		case RC_UNUSED:
		case RC_SELECT_PLAYERS:
		case RC_CHOOSE_MATCH:
		case RC_SHOW_INBOX:
		case RC_SEND_GIFT_CODE:
		case RC_SEND_REQUEST_CODE:
			// Every Play Game Services code goes through one call, which gets the original request
			// code to tell them apart.
			PlayGameServicesGlu.onActivityResult(requestCode, resultCode, data);
			break;

		/* FACEBOOK */
		case FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE:
		// Both Facebook codes go to the same handler; results with either code reach FacebookGlu
		// unchanged.
		case FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1:
			FacebookGlu.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Callback when entering the background.. (for facebook mainly)
	 */
	public static void onSaveInstanceState(Bundle _savedInstanceState) {
		// Only Facebook gets the bundle; Play Game Services has no save hook here.
		FacebookGlu.onSaveInstanceState(_savedInstanceState);
	}
}
