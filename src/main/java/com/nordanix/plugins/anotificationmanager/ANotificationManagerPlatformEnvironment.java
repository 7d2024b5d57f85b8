package com.nordanix.plugins.anotificationmanager;

import android.app.Activity;

/**
 * Provides access to the platform environment.
 */
public interface ANotificationManagerPlatformEnvironment {
    /**
     * Implementations supply the activity used for preferences, alarms and registration.
     */
    Activity getCurrentActivity();
}
