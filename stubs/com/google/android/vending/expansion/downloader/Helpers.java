/*
 * Stand-in for this game's version of the APK expansion downloader library's helpers (outside
 * code, no served package): the settings, logging, the expansion file's place and the texts of
 * the download screen.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import com.nordanix.plugins.ajavatools.AJTUtil;

import java.io.File;
import java.util.Locale;

import org.slf4j.LoggerFactory;

public class Helpers {

    /** Debug output on (a development build, or the debug file is present). */
    public static boolean DEBUG;
    /** A development build. */
    public static boolean TRUE_DEBUG;

    /** The state names of the string resources state_*, indexed by the state number. */
    private static final String[] STATES = { "unknown", "idle", "fetching_url", "connecting", "downloading",
            "completed", "paused_network_unavailable", "paused_by_request", "paused_wifi_disabled",
            "paused_need_cellular_permission", "paused_roaming", "paused_network_setup_failure",
            "paused_sdcard_unavailable", "failed_unlicensed", "failed_fetching_url", "failed_sdcard_full",
            "failed_cancelled", "failed" };

    public static class Log {
        public static void d(String tag, String msg) {
            LoggerFactory.getLogger(tag).debug(msg);
        }

        public static void e(String tag, String msg) {
            LoggerFactory.getLogger(tag).error(msg);
        }
    }

    /** The game's setting of that name, or null. */
    public static String GetProperty(Context context, String key) {
        return AJTUtil.getProperties(context).get(key);
    }

    public static int getDownloaderStringResourceIDFromState(int state, Context context) {
        return context.getResources().getIdentifier("string/state_" + STATES[state > 0 && state < STATES.length ? state : 0],
                null, context.getPackageName());
    }

    /** The folder the expansion files are saved in. */
    public static String getSaveFilePath(Context c) {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName();
    }

    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(getSaveFilePath(c), fileName);
        if (file.length() == fileSize) {
            return file.isFile();
        }
        if (deleteFileOnMismatch) {
            file.delete();
        }
        return false;
    }

    /** Kilobytes per second, from bytes per millisecond. */
    public static String getSpeedString(float bytesPerMillisecond) {
        return String.format(Locale.US, "%.2f", bytesPerMillisecond * 1000 / 1024);
    }

    public static String getTimeRemaining(long durationInMilliseconds) {
        long seconds = durationInMilliseconds / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
    }
}
