package com.nordanix.plugins;

import android.app.Activity;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.acustomersupport.ACustomerSupportPlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ajavatools.AJavaToolsPlatformEnvironment;
import com.nordanix.plugins.anotificationmanager.ANotificationManagerPlatformEnvironment;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Cocos2d implementation of all platform environments. This allows each plugin
 * to have its own platform environment, but this implementation allows this to
 * all be passed to the plugin easily.
 */
public class Cocos2dPlatformEnvironment implements AAdsPlatformEnvironment, ACustomerSupportPlatformEnvironment,
		AInAppPurchasePlatformEnvironment, AJavaToolsPlatformEnvironment, ANotificationManagerPlatformEnvironment, ASocialPlatformEnvironment {

	/**
	 * The single instance serves every plugin interface, so each plugin sees the same Activity
	 * that the Cocos2d helper holds at the time of the call.
	 */
	@Override
	public Activity getCurrentActivity() {
		// No caching: each call asks Cocos2dxHelper again, so a recreated Activity is picked up.
		return Cocos2dxHelper.getContext();
	}

}
