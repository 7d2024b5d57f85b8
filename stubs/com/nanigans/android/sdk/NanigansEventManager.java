/*
 * Stand-in for the Nanigans event SDK (no served package): sends nothing, and records each call
 * it is sent in SENT, one line each.
 */
package com.nanigans.android.sdk;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NanigansEventManager {

    public static final List<String> SENT = new CopyOnWriteArrayList<>();

    private static final NanigansEventManager INSTANCE = new NanigansEventManager();

    public static NanigansEventManager getInstance() {
        return INSTANCE;
    }

    public void setDebug(boolean debug) {
        SENT.add("setDebug " + debug);
    }

    public void onApplicationCreate(Context context, String facebookAppId, String nanigansAppId) {
        SENT.add("onApplicationCreate " + facebookAppId + " " + nanigansAppId);
    }

    public void trackAppLaunch(String userId) {
        SENT.add("trackAppLaunch " + userId);
    }

    public void onDestroy() {
        SENT.add("onDestroy");
    }
}
