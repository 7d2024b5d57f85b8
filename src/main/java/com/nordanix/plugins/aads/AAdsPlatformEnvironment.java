/*
 * Gives ad code the activity currently in front; callers ask again at each use.
 */
package com.nordanix.plugins.aads;

import android.app.Activity;

public interface AAdsPlatformEnvironment {

	Activity getCurrentActivity();
}
