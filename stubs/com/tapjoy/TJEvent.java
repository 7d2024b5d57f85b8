/*
 * Stand-in for the Tapjoy SDK 10.x: an event (a placement) has content only when the network has
 * some for its name (tests add it). Shown content plays to its end at once, and the points it
 * earns go to the earned-points notifier.
 */
package com.tapjoy;

import android.content.Context;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class TJEvent {

    private static final Map<String, LinkedList<Integer>> sContent = new HashMap<String, LinkedList<Integer>>();

    private final String mName;
    private final TJEventCallback mCallback;

    public TJEvent(Context context, String name, TJEventCallback callback) {
        mName = name;
        mCallback = callback;
    }

    /** Gives the network content for the event that earns the points when shown (0: none). */
    public static synchronized void addContent(String name, int points) {
        LinkedList<Integer> content = sContent.get(name);
        if (content == null) {
            content = new LinkedList<Integer>();
            sContent.put(name, content);
        }
        content.add(points);
    }

    /**
     * Answers at once on the calling thread, unlike Tapjoy, whose event request completes
     * asynchronously.
     */
    public void send() {
        boolean available;
        synchronized (TJEvent.class) {
            available = TapjoyConnect.getTapjoyConnectInstance() != null && sContent.get(mName) != null
                    && !sContent.get(mName).isEmpty();
        }
        mCallback.sendEventCompleted(this, available);
    }

    public void showContent() {
        Integer points;
        synchronized (TJEvent.class) {
            points = sContent.get(mName) != null ? sContent.get(mName).poll() : null;
        }
        if (points == null) {
            return;
        }
        TapjoyConnect.record(mName);
        mCallback.contentDidShow(this);
        TapjoyEarnedPointsNotifier notifier = TapjoyConnect.getTapjoyConnectInstance().mEarnedPointsNotifier;
        if (points > 0 && notifier != null) {
            notifier.earnedTapPoints(points);
        }
        mCallback.contentDidDisappear(this);
    }
}
