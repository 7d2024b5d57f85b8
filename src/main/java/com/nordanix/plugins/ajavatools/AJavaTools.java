package com.nordanix.plugins.ajavatools;

/**
 * Entry point of the Java tools: the platform environment, the game's callbacks and the
 * advertising id.
 */
public class AJavaTools {

    static AJavaToolsPlatformEnvironment sPlatformEnvironment;
    static AJavaToolsCallbacks sCallbacks;
    static boolean sDebug;

    /**
     * Called once per start of the game; counts the run.
     */
    public static void init(AJavaToolsPlatformEnvironment platformEnvironment, AJavaToolsCallbacks callbacks, boolean debug) {
        sPlatformEnvironment = platformEnvironment;
        sCallbacks = callbacks;
        sDebug = debug;
        AJTUtil.countRun(platformEnvironment.getCurrentActivity());
    }
}
