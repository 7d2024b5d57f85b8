/*
 * Stand-in for the PlayHaven SDK 2.x (not served by any repository): configuration, and the
 * content its server would have. No placement has content unless a test adds it.
 */
package com.playhaven.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PlayHaven {

    private static boolean sConfigured;
    private static final List<String> sContent = new ArrayList<String>();

    /**
     * The level is ignored in this stub, unlike PlayHaven, which sets how much it logs.
     */
    public static void setLogLevel(int level) {
    }

    public static void configure(Context context, String token, String secret, String projectId) throws PlayHavenException {
        if (token == null || token.isEmpty() || secret == null || secret.isEmpty()) {
            throw new PlayHavenException("No token or secret");
        }
        sConfigured = true;
    }

    /** Makes one piece of content available for the placement. */
    public static synchronized void addContent(String placementTag) {
        sContent.add(placementTag);
    }

    static synchronized boolean takeContent(String placementTag) {
        return sConfigured && sContent.remove(placementTag);
    }
}
