/*
 * Each event is wrapped in a Runnable and queued with runOnGLThread, so the caller returns at once
 * and the native function runs later with the same arguments.
 */
package com.nordanix.plugins.ajavatools;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Hands the web-view and alert events to the native game on its GL thread.
 */
public class Cocos2dAJavaToolsCallbacks implements AJavaToolsCallbacks {

    @Override
    public void onWebViewEvent(final String url) {
        // The parameters are final so the queued Runnable can still read them after this method
        // has returned.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnWebViewEvent(url);
            }
        });
    }

    @Override
    public void onAlertEvent(final String callbackName, final String buttonName) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnAlertEvent(callbackName, buttonName);
            }
        });
    }

    private static native void nativeOnWebViewEvent(String url);

    private static native void nativeOnAlertEvent(String callbackName, String buttonName);
}
