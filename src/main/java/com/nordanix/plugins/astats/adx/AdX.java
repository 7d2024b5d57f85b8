/*
 * Interface for sending events by name through AD-X; AdXImpl implements it.
 */
package com.nordanix.plugins.astats.adx;

/**
 * AD-X install and event tracking.
 */
public interface AdX {

    void logEvent(String name);
}
