/*
 * Starts the ajavatools library for Unity, pairing a Unity activity source with callbacks that
 * send results to the named game object.
 */
package com.nordanix.plugins.ajavatools.unity;

import com.nordanix.plugins.ajavatools.AJavaTools;
import com.nordanix.plugins.ajavatools.AJavaToolsCallbacks;

/**
 * Unity API for ajavatools.
 */
public class UnityAJavaTools {
    public static void init(String gameObject, boolean debugEnabled) {
        AJavaToolsCallbacks callbacks = new UnityCallbacks(gameObject);
        AJavaTools.init(new UnityPlatformEnvironment(), callbacks, debugEnabled);
    }
}
