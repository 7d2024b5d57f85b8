package com.nordanix.plugins;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * A helper class to keep track of whether the application is in the foreground or not, based on the
 * activity lifecycle callbacks.
 * 
 * To use: initialize in the Application class => ForegroundState.init( this );
 * 
 * call get() to retrieve the instance anywhere in your code
 */
public class ForegroundState implements Application.ActivityLifecycleCallbacks {

	/**
	 * Idempotent: later calls with another Application are ignored, so the first one registered
	 * wins.
	 */
	public static void init(Application app) {
		if (instance == null) {
			log("Creating ForegroundState instance");
			instance = new ForegroundState();
			// Register
			app.registerActivityLifecycleCallbacks(instance);
			// Set to true before any callback fires, because init usually runs before the first
			// activity starts.
			instance.setForeground(true); // Assume yes
		}
	}

	/**
	 * Returns null until init has been called.
	 */
	public static ForegroundState get() {
		return instance;
	}

	private ForegroundState() {
	}

	public boolean getForeground() {
		log("Foreground is: " + foreground);
		return foreground;
	}

	public void setForeground(boolean foreground) {
		log("Setting foreground to: " + foreground);
		this.foreground = foreground;
	}

	public boolean isForeground() {
		log("isForeground --> returning " + foreground);
		return getForeground();
	}

	public boolean isBackground() {
		log("isBackground --> returning " + !foreground);
		return !getForeground();
	}

	private static void log(String msg) {
		// Logging happens only when a .gludebug file exists at the external storage root; this
		// checks the disk on every message.
		if (new File(Environment.getExternalStorageDirectory().toString() + "/" + ".gludebug").exists()) {
			Log.d("ANotificationManager", "[ANM] " + msg);
		}
	}

	private static ForegroundState instance;

	private boolean foreground;

	// The activities started since init; foreground while one of them is.
	private final Set<Activity> started = new HashSet<Activity>();

	@Override
	public void onActivityPaused(Activity a) {
		log("Application is getting paused");
	}

	@Override
	public void onActivityResumed(Activity a) {
		log("Application is resuming");
		setForeground(true);
	}

	@Override
	public void onActivityDestroyed(Activity a) {
		log("Application is destroying");
	}

	@Override
	public void onActivitySaveInstanceState(Activity a, Bundle b) {
		// Leaves the foreground state unchanged.
		log("stubbing save instance state");
		// not implemented
	}

	@Override
	public void onActivityStopped(Activity a) {
		log("Application is stopping");
		// Background once none of the activities seen starting since init is still started; one
		// started before init (e.g. the launcher) is not counted.
		started.remove(a);
		setForeground(!started.isEmpty());
	}

	@Override
	public void onActivityStarted(Activity a) {
		log("Application is starting");
		started.add(a);
		setForeground(true);
	}

	@Override
	public void onActivityCreated(Activity a, Bundle b) {
		log("Application is being created");
		setForeground(true);
	}

}
