/*
 * Base Plugin with every lifecycle hook left empty, so a subclass overrides only the events it
 * reacts to and silently ignores the rest.
 */
package com.nordanix.plugins;

import android.app.Activity;
import android.content.Intent;

/**
 * A plugin that does nothing; subclasses override the events they need.
 */
public class AbstractPlugin implements Plugin {

	@Override
	public void destroy() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}
}
