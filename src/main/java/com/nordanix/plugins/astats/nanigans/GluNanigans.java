/*
 * Interface for shutting down Nanigans attribution; GluNanigansImpl starts it at init.
 */
package com.nordanix.plugins.astats.nanigans;

/**
 * Nanigans install attribution.
 */
public interface GluNanigans {

    void destroy();
}
