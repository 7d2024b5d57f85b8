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

	private final long mNativeCallbacks;
	private final ANotificationManager mImpl;
	Cocos2dPlatformEnvironment mPlatformenvironment;

	/**
	 * Constructor for Cocos2dx
	 */
	public Cocos2dANotificationManager(Cocos2dPlatformEnvironment platformenvironment,boolean isDebug, String buildType, long nativeCallbacks) {
		mNativeCallbacks = nativeCallbacks;
		mPlatformenvironment = platformenvironment;
		// mImpl is an instance of a class made only of static members; the state lives in
		// ANotificationManager's statics.
		mImpl = new ANotificationManager();
		// Registered before init, so registration events that fire during init reach this object.
		ANotificationManager.setCallbacks(this);
		// No store, SKU or URL is passed here, so wallet checks are never scheduled from Cocos2dx.
		ANotificationManager.init(platformenvironment,isDebug,buildType,null,null,null);
	}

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
	    final String fMsg = msg;
		// Callbacks from Android threads are moved to the GL thread before entering native code.
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onMessage(mNativeCallbacks,fMsg);
			}
		});
	}

	@Override
    public void onRegistrationError(String errorMsg)
	{
	    final String fEMsg = errorMsg;
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onRegistrationError(mNativeCallbacks,fEMsg);
			}
		});
	}

	@Override
    public void onRegistered(String regisId)
	{
	    final String fId = regisId;
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onRegistered(mNativeCallbacks,fId);
			}
		});
	}
	@Override
    public void onUnregistered(String regisId)
	{
	    final String fId = regisId;
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onUnregistered(mNativeCallbacks,fId);
			}
		});
	}


	/**
	 * The native pointer from the constructor is handed back on every call so the native side can
	 * find its handler.
	 */
	private native void onRegistered(long nativeCallbacks, String regisId);
	private native void onUnregistered(long nativeCallbacks, String regisId);
	private native void onRegistrationError(long nativeCallbacks, String errorMsg);
	private native void onMessage(long nativeCallbacks, String msg);

}
