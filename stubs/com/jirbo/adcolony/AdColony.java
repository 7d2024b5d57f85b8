/*
 * Stand-in for the AdColony SDK 2.x (not served by any repository): a configured zone is
 * "active" while the network has a video for it (tests add them), else "loading"; a zone not
 * configured is "invalid". Shown videos are recorded.
 */
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdColony {

    private static final Set<String> sZones = new HashSet<String>();
    private static final Map<String, LinkedList<Integer>> sVideos = new HashMap<String, LinkedList<Integer>>();
    private static final List<String> sShown = new ArrayList<String>();
    static final List<AdColonyV4VCListener> sV4VCListeners = new ArrayList<AdColonyV4VCListener>();

    public static synchronized void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        // Only the zone ids are kept; activity, clientOptions and appId are ignored, while
        // AdColony uses them to set up the app with its ad network.
        sZones.addAll(Arrays.asList(zoneIds));
    }

    /**
     * Empty in this stub, so the id is dropped; AdColony keeps it and sends it with its
     * video-for-virtual-currency reward reports.
     */
    public static void setCustomID(String customId) {
    }

    public static synchronized void addV4VCListener(AdColonyV4VCListener listener) {
        sV4VCListeners.add(listener);
    }

    public static synchronized void removeV4VCListener(AdColonyV4VCListener listener) {
        sV4VCListeners.remove(listener);
    }

    public static synchronized String statusForZone(String zoneId) {
        if (!sZones.contains(zoneId)) {
            return "invalid";
        }
        return sVideos.get(zoneId) != null && !sVideos.get(zoneId).isEmpty() ? "active" : "loading";
    }

    /** Gives the network one video for the zone that rewards the amount when watched. */
    public static synchronized void addVideo(String zoneId, int rewardAmount) {
        LinkedList<Integer> videos = sVideos.get(zoneId);
        if (videos == null) {
            videos = new LinkedList<Integer>();
            sVideos.put(zoneId, videos);
        }
        videos.add(rewardAmount);
    }

    /** The zones shown so far, oldest first. */
    public static synchronized List<String> shown() {
        return new ArrayList<String>(sShown);
    }

    static synchronized Integer takeVideo(String zoneId) {
        Integer amount = sZones.contains(zoneId) && sVideos.get(zoneId) != null ? sVideos.get(zoneId).poll() : null;
        if (amount != null) {
            sShown.add(zoneId);
        }
        return amount;
    }
}
