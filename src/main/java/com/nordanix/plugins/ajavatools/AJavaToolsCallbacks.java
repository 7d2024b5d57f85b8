/*
 * Receives web-view URLs and alert button choices for implementations to pass to the game.
 */
package com.nordanix.plugins.ajavatools;

/**
 * Events that AJavaTools hands to the game.
 */
public interface AJavaToolsCallbacks {

    void onWebViewEvent(String url);

    void onAlertEvent(String callbackName, String buttonName);
}
