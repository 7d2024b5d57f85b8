/*
 * Stand-in for the Facebook Audience Network SDK: the test devices (kept, nothing else uses them
 * here).
 */
package com.facebook.ads;

import java.util.HashSet;
import java.util.Set;

public class AdSettings {

    private static final Set<String> sTestDevices = new HashSet<String>();

    public static synchronized void clearTestDevices() {
        sTestDevices.clear();
    }

    public static synchronized void addTestDevice(String deviceId) {
        sTestDevices.add(deviceId);
    }
}
