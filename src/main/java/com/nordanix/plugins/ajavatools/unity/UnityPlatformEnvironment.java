/*
 * Supplies the current Unity activity to the library and fails fast when none exists.
 */
package com.nordanix.plugins.ajavatools.unity;

import android.app.Activity;

import com.nordanix.plugins.ajavatools.AJavaToolsPlatformEnvironment;
import com.unity3d.player.UnityPlayer;

/**
 * Provides access to the Unity environment.
 */
class UnityPlatformEnvironment implements AJavaToolsPlatformEnvironment {

    public UnityPlatformEnvironment() {
    }

    @Override
    public Activity getCurrentActivity() {
        Activity ret = UnityPlayer.currentActivity;
        // Throwing here makes callers fail at once instead of carrying on with a null activity.
        if (ret == null) {
            throw new IllegalStateException("Unity activity is dead");
        }
        return ret;
    }
}
