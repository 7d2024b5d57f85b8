/*
 * Gives the customer-support code the activity on screen, whose application the SDK is installed
 * with.
 */
package com.nordanix.plugins.acustomersupport;

import android.app.Activity;

public interface ACustomerSupportPlatformEnvironment {

	Activity getCurrentActivity();
}
