/*
 * Forwards library events to Unity by calling UnitySendMessage on one game object, using either a
 * fixed method name or one supplied by the caller.
 */
package com.nordanix.plugins.ajavatools.unity;

import com.nordanix.plugins.ajavatools.AJavaToolsCallbacks;
import com.unity3d.player.UnityPlayer;

/**
 * Callbacks support for Unity
 */
class UnityCallbacks implements AJavaToolsCallbacks {

    private final String gameObject;

    public UnityCallbacks(String gameObject) {
        this.gameObject = gameObject;
    }

    private static void unitySendMessage(String gameObject, String callback, String message) {
        // Events that arrive while no Unity activity exists are dropped without notice.
        if (UnityPlayer.currentActivity != null) {
            UnityPlayer.UnitySendMessage(gameObject, callback, message);
        }
    }

    @Override
    public void onWebViewEvent(String nsurl) {
        UnityCallbacks.unitySendMessage(gameObject, "onWebViewEvent", nsurl);
    }

    @Override
    public void onAlertEvent(String callbackName, String buttonName) {
        UnityCallbacks.unitySendMessage(gameObject, callbackName, buttonName);
    }

}
