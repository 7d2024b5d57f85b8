/*
 * Supplies the activity whose system services the tools query.
 */
package com.nordanix.plugins.ajavatools;

import android.app.Activity;

public interface AJavaToolsPlatformEnvironment {

	Activity getCurrentActivity();
}
