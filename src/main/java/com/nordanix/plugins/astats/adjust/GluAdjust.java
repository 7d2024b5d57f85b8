/*
 * Interface for sending events by name to Adjust; GluAdjustImpl maps each name to a token.
 */
package com.nordanix.plugins.astats.adjust;

/**
 * Adjust attribution and event tracking.
 */
public interface GluAdjust {

    void logEvent(String name);
}
