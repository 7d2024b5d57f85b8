package com.nordanix.plugins.anotificationmanager.unity;

import com.nordanix.plugins.anotificationmanager.ANotificationCallbacks;
import com.unity3d.player.UnityPlayer;

/**
 *	UnityANotificationCallbacks : UnityANotificationCallbacks class
 *	This is Unity specific.. it translates callbacks to UnityPlayer calls..
 */
public class UnityANotificationCallbacks implements ANotificationCallbacks {

	private final String gameObject;
	
	/**
	 * @param obj name of the Unity game object that receives the messages
	 */
	public UnityANotificationCallbacks(String obj) {
		// All four callbacks send to this object name, so it must match the receiving Unity game
		// object exactly or the messages go nowhere.
		gameObject = obj;		
	}

	@Override
	public void onMessage(String msg) {
        // The method name string must match a method on the Unity script; the message text is
        // passed through unchanged.
        UnityPlayer.UnitySendMessage(gameObject, "onMessage", msg);
	}
	@Override
	public void onRegistrationError(String errorMsg) {
        UnityPlayer.UnitySendMessage(gameObject, "onRegistrationError", errorMsg);
	}
	@Override
	public void onRegistered(String regisId) {
        UnityPlayer.UnitySendMessage(gameObject, "onRegistered", regisId);
	}
	@Override
	public void onUnregistered(String regisId) {
        UnityPlayer.UnitySendMessage(gameObject, "onUnregistered", regisId);
	}	
}
