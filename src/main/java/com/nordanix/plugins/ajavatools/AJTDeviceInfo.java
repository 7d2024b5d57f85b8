/*
 * Two static checks on the device: whether it looks rooted, and whether the debug flag file is
 * present.
 */
package com.nordanix.plugins.ajavatools;

import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * What the analytics and customer support need to know about the device.
 */
public class AJTDeviceInfo {

    /**
     * Each directory is joined with the name "su" and checked for a file there.
     */
    private static final String[] SU_DIRECTORIES = {
        "/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/system/bin/failsafe/",
        "/data/local/xbin/", "/data/local/bin/", "/data/local/"
    };

    /**
     * Rooted: an su binary in one of the usual places, or a system built with test keys.
     */
    public static boolean isDeviceRooted() {
        // This check runs first because it needs no file access; a null TAGS skips it.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String directory : SU_DIRECTORIES) {
            // With TAGS "release-keys" and a file /system/xbin/su, the loop returns true at the
            // second directory.
            if (new File(directory, "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Debug mode: a .gludebug file at the root of external storage.
     */
    public static boolean isGluDebug() {
        // Reads external storage, so the result depends on that storage being mounted and
        // readable.
        return new File(Environment.getExternalStorageDirectory(), ".gludebug").exists();
    }
}
