/*
 * Stand-in for the Kontagent analytics SDK (no served package): sends nothing, and records each
 * call it is sent in SENT, one line each, maps in key order.
 */
package com.kontagent;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Kontagent {

    public static final String TEST_MODE = "test";
    public static final String PRODUCTION_MODE = "production";

    public static final List<String> SENT = new CopyOnWriteArrayList<>();

    public static void startSession(String apiKey, Context context, String mode, String senderId) {
        SENT.add("startSession " + apiKey + " " + mode + " " + senderId);
    }

    public static void stopSession() {
        SENT.add("stopSession");
    }

    public static void sendDeviceInformation(Map<String, String> info) {
        SENT.add("sendDeviceInformation " + new TreeMap<>(info));
    }

    public static void customEvent(String name, Map<String, String> params) {
        SENT.add("customEvent " + name + " " + new TreeMap<>(params));
    }

    public static void revenueTracking(int valueInCents, Map<String, String> params) {
        SENT.add("revenueTracking " + valueInCents + " " + new TreeMap<>(params));
    }
}
