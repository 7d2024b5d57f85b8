/*
 * Collects each value fresh from the package manager, Build constants, secure settings and the
 * telephony service; nothing is cached between calls.
 */
package com.nordanix.plugins.astats;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The device and app data that the backends send with their records, by key: 10 app version,
 * 20 manufacturer, 22 model, 30 OS version, 70 Android id, 100 carrier, 140 AStats version. The
 * game adds 0 (rooted), 40 (debug file), 90 (advertising id), 92 (opt-out) and 160 (device tier).
 */
public class AnalyticsData {

    /**
     * A new, mutable map of the defaults.
     */
    public static Map<Integer, String> buildDefault(Context context) {
        Map<Integer, String> data = new HashMap<>();
        try {
            data.put(10, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is of the app's own package; a failure becomes an unchecked
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
        data.put(20, Build.MANUFACTURER);
        data.put(22, Build.MODEL);
        data.put(30, Build.VERSION.RELEASE);
        data.put(70, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        data.put(100, ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName());
        // A fixed string, written as it stands into every record; it changes only when this line
        // does.
        data.put(140, "2.15.0");
        return data;
    }
}
