/*
 * Reports device facts to the cocos2d game through static methods, reading system services from
 * the activity supplied at init.
 */
package com.nordanix.plugins.ajavatools;

import android.app.ActivityManager;
import android.content.Context;

/**
 * The Java tools that the cocos2d game reads.
 */
public class Cocos2dAJavaTools {

    /**
     * Null until init runs; getDeviceTier dereferences it, so init must come first.
     */
    private static AJavaToolsPlatformEnvironment sPlatformEnvironment;

    public static void init(AJavaToolsPlatformEnvironment platformEnvironment) {
        sPlatformEnvironment = platformEnvironment;
    }

    /**
     * 3 for a device with at least 2 GB of memory and 4 processors, 2 for one with at least 1 GB,
     * else 1.
     */
    public static int getDeviceTier() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) sPlatformEnvironment.getCurrentActivity().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        // With 3 GB and 2 processors the first test fails, and 3 GB still meets one gigabyte,
        // giving 2; 512 MB gives 1.
        long gigabyte = 1024L * 1024 * 1024;
        if (memory.totalMem >= 2 * gigabyte && Runtime.getRuntime().availableProcessors() >= 4) {
            return 3;
        }
        return memory.totalMem >= gigabyte ? 2 : 1;
    }
}
