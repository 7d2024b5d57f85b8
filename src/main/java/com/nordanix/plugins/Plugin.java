/*
 * Lifecycle and activity-result callbacks that each plugin implementation must provide.
 */
package com.nordanix.plugins;

import android.app.Activity;
import android.content.Intent;

public interface Plugin {

	void destroy();

	void onPause();

	void onResume();

	void onStop();
	
	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
