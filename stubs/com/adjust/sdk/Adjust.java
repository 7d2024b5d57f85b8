/*
 * Stand-in for the Adjust attribution SDK (no served package): sends nothing, and records each
 * call it is sent in SENT, one line each.
 */
package com.adjust.sdk;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {

    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    public static final List<String> SENT = new CopyOnWriteArrayList<>();

    public static void onCreate(Context context, String appToken, String environment) {
        SENT.add("onCreate " + appToken + " " + environment);
    }

    public static void trackEvent(String eventToken) {
        SENT.add("trackEvent " + eventToken);
    }
}
