/*
 * Fans placement status changes out to any number of registered listeners, itself acting as a
 * listener so it can be attached wherever one is expected. The copy-on-write set lets listeners be
 * added or removed, even during dispatch, without disturbing the loop in progress, and it ignores
 * duplicate registrations.
 */
package com.nordanix.plugins.aads;

import com.nordanix.plugins.aads.util.Common;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ActivitySubject implements PlacementManager.ActivityListener {

    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
    private final Collection<PlacementManager.ActivityListener> mListeners =
            new CopyOnWriteArraySet<PlacementManager.ActivityListener>();

    public void destroy() {
        mListeners.clear();
    }

    public void addListener(PlacementManager.ActivityListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(PlacementManager.ActivityListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onPlacementStatusChanged(PlacementManager.StatusChange change) {
        for (PlacementManager.ActivityListener listener : mListeners) {
            try {
                listener.onPlacementStatusChanged(change);
            } catch (Throwable e) {
                Common.throwIfFatal(e);
                // Errors in listeners does not affect main logic.
                mLog.warn("onPlacementStatusChanged failed", e);
            }
        }
    }

}
