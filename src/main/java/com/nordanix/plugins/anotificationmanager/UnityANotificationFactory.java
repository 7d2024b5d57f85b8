/*
 * Unity entry point that initialises the notification manager with one shared Unity environment
 * plus the caller's debug flag, build type and gwallet settings.
 */
package com.nordanix.plugins.anotificationmanager;

/**
 * Unity API for the notification manager.
 */
public class UnityANotificationFactory {

    private static final ANotificationManagerPlatformEnvironment sPlatformEnvironment = new UnityPlatformEnvironment();

    public static void createNotificationManager(boolean isDebug, String buildType, String storeName, String skuName, String URL) {
        ANotificationManager.init(sPlatformEnvironment,isDebug,buildType,storeName,skuName, URL);
    }
}
