/*
 * Supplies Unity's current activity to the social plugins, and fails with IllegalStateException
 * when Unity has none instead of returning null.
 */
package com.nordanix.plugins.asocial.unity;

import android.app.Activity;

import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.unity3d.player.UnityPlayer;

public class UnityPlatformEnvironment implements ASocialPlatformEnvironment {
    @Override
    public Activity getCurrentActivity() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            throw new IllegalStateException("Unity activity is dead");
        }
        return activity;
    }
}
