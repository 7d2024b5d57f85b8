/*
 * Stand-in for the Helpshift customer-support SDK (not served by Maven Central): installing checks
 * the app's keys and keeps them, the SDK's logging switch and the metadata for support tickets.
 */
package com.helpshift;

import android.app.Application;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class Helpshift {

    private static final Map<String, Object> sConfig = new HashMap<>();

    /**
     * @throws IllegalArgumentException when a key is missing
     */
    public static void install(Application application, String apiKey, String domain, String appId,
                               boolean enableLogging, Map<String, String> metadata) {
        if (application == null || TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(domain) || TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("Helpshift install needs the application, api key, domain and app id");
        }
        synchronized (sConfig) {
            sConfig.clear();
            sConfig.put("apiKey", apiKey);
            sConfig.put("domain", domain);
            sConfig.put("appId", appId);
            sConfig.put("enableLogging", enableLogging);
            sConfig.put("metadata", new HashMap<>(metadata));
        }
    }
}
