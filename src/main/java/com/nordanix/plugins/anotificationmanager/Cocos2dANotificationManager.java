/*
 * Connects the notification manager to Cocos2d-x. The constructor registers this object as the
 * callbacks handler and runs init. Each push callback is then posted to the GL thread and passed
 * to a native method together with the native callback handle. No store, SKU or URL is passed, so
 * when enabled only the S3 check is scheduled.
 */
package com.nordanix.plugins.anotificationmanager;

import android.app.Activity;
import android.content.Intent;

import com.nordanix.plugins.Cocos2dPlatformEnvironment;
import com.nordanix.plugins.Plugin;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Cocos2dx API for the notification manager.
 */
public class Cocos2dANotificationManager implements ANotificationCallbacks, Plugin {
    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

	/**
	 * Opaque native handle, passed back unchanged with every callback.
	 */
	private final long mNativeCallbacks;
	private final ANotificationManager mImpl;
	Cocos2dPlatformEnvironment mPlatformEnvironment;

	/**
	 * Constructor for Cocos2dx
	 */
	public Cocos2dANotificationManager(Cocos2dPlatformEnvironment platformEnvironment,boolean isDebug, String buildType, long nativeCallbacks) {
		mNativeCallbacks = nativeCallbacks;
		mPlatformEnvironment = platformEnvironment;
		mImpl = new ANotificationManager();
		// Registered before init, so registration events that fire during init reach this object.
		ANotificationManager.setCallbacks(this);
		ANotificationManager.init(platformEnvironment,isDebug,buildType,null,null,null);
	}

    /**
     * Lifecycle hooks that Plugin requires; they do nothing here.
     */
    @Override
    public void onActivityResult(Activity activity, final int requestCode, int resultCode, Intent data) {
    }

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
	public void onMessage(String msg)
	{
		// Native code runs on the GL thread instead of the thread that delivered the event, such
		// as the one blocked in GCM registration during init.
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onMessage(mNativeCallbacks,msg);
			}
		});
	}

	@Override
    public void onRegistrationError(String errorMsg)
	{
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onRegistrationError(mNativeCallbacks,errorMsg);
			}
		});
	}

	@Override
    public void onRegistered(String regisId)
	{
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onRegistered(mNativeCallbacks,regisId);
			}
		});
	}
	@Override
    public void onUnregistered(String regisId)
	{
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onUnregistered(mNativeCallbacks,regisId);
			}
		});
	}


	/**
	 * Overloads that take the extra handle parameter; the two-argument calls in the Runnables
	 * above resolve to these.
	 */
	private native void onRegistered(long nativeCallbacks, String regisId);
	private native void onUnregistered(long nativeCallbacks, String regisId);
	private native void onRegistrationError(long nativeCallbacks, String errorMsg);
	private native void onMessage(long nativeCallbacks, String msg);

}
