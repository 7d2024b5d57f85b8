/*
 * Listens for session state changes while the login activity is shown. When the session becomes
 * opened, closed or closed after a failed login, it reports that state to native code on the GL
 * thread and finishes the login activity it was given. Any other state is ignored, and the
 * activity stays open.
 */
package com.lormetro.pfgamelibsx;

import android.app.Activity;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;

import org.cocos2dx.lib.Cocos2dxHelper;

public class PFFacebookSessionStatusCallback implements Session.StatusCallback {
		
	private Activity mFacebookLoginActivity;
	
	public PFFacebookSessionStatusCallback(Activity loginActivity) {		
		mFacebookLoginActivity = loginActivity;
	}
	
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		// An empty string marks an intermediate state, so nothing is reported and the activity is
		// left open. The opened check comes first, so any opened session reports "OPENED" whatever
		// the state value is.
		String finishState = "";
		
		if (session.isOpened()) {
			finishState = "OPENED";
		} else if (state == SessionState.CLOSED) {
			finishState = "CLOSED";
		} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
			finishState = "CLOSED_LOGIN_FAILED";
		}
		
		
		if (finishState.length() > 0) {		
			final String stateString = finishState;
				
			Activity mainActivity = Cocos2dxHelper.getContext();
			// If there is no current game activity, the report to native code is skipped, but the
			// login activity is still finished.
			if (mainActivity != null) {
				// create runner to call back to native code to tell it about the completed login request
				Runnable runner = new Runnable() {
					public void run() {
						PFFacebookSessionStatusCallback.this.loginCompleted(stateString);
					}
				};
				
				Cocos2dxHelper.runOnGLThread(runner);
			}
			
			if (mFacebookLoginActivity != null) {
				Log.d("PLAYFIRST", "Closing Facebook login activity");
				mFacebookLoginActivity.finish();
			}
		}
	}

	private native void loginCompleted(String state);
}
