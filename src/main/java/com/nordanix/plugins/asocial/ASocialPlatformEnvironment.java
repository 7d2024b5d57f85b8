package com.nordanix.plugins.asocial;

import android.app.Activity;

/**
 * Provides access to the platform environment.
 */
public interface ASocialPlatformEnvironment {
    /**
     * Implementations supply the activity the social plugins show their screens and dialogs on.
     */
    Activity getCurrentActivity();
}
