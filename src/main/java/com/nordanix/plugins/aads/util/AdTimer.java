/*
 * Two calls keyed by placement name: a check before a show and a record after it.
 */
package com.nordanix.plugins.aads.util;

/**
 * Decides whether a placement may be shown again.
 */
public interface AdTimer {

    boolean canShow(String placement);

    void onShown(String placement);
}
