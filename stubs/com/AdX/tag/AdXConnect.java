/*
 * Stand-in for the AD-X tracking SDK (no served package): sends nothing, and records each call
 * it is sent in SENT, one line each.
 */
package com.AdX.tag;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdXConnect {

    public static final List<String> SENT = new CopyOnWriteArrayList<>();

    public static void getAdXConnectInstance(Context context, boolean update, int logLevel) {
        SENT.add("start " + update + " " + logLevel);
    }

    public static void getAdXConnectEventInstance(Context context, String event, String data, String currency) {
        SENT.add("event " + event + " " + data + " " + currency);
    }
}
