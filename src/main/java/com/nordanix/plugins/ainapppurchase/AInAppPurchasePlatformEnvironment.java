/*
 * Gives the purchase code the activity currently on screen.
 */
package com.nordanix.plugins.ainapppurchase;

import android.app.Activity;

public interface AInAppPurchasePlatformEnvironment {

	Activity getCurrentActivity();
}
