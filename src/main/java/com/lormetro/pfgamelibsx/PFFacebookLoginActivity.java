/*
 * Facebook login activity. Creating it opens the active session with the login UI allowed, and
 * every result it receives goes on to that session so the login flow can complete.
 */
package com.lormetro.pfgamelibsx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;

/**
 * The login activity: opens the active Facebook session for the player, showing the login
 * screen, and hands the screen's answer to the session. Its PFFacebookSessionStatusCallback
 * reports the login's end to native code and finishes it.
 */
public class PFFacebookLoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Session.openActiveSession(this, true, new PFFacebookSessionStatusCallback(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Expects a session to be active already, since onCreate opened one through
		// openActiveSession.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
}
