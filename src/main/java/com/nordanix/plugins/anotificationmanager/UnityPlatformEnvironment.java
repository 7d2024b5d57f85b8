/*
 * Returns Unity's current activity to the notification manager and throws IllegalStateException
 * when it is null, so callers never get a null Context.
 */
package com.nordanix.plugins.anotificationmanager;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Provides access to the Unity environment.
 */
class UnityPlatformEnvironment implements ANotificationManagerPlatformEnvironment {

    @Override
    public Activity getCurrentActivity() {
        Activity ret = UnityPlayer.currentActivity;
        if (ret == null) {
            throw new IllegalStateException("Unity activity is dead");
        }
        return ret;
    }
}
