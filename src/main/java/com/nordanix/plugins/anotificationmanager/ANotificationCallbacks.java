package com.nordanix.plugins.anotificationmanager;

/**
 * Callbacks that can be implemented by clients of the notification manager.
 */
public interface ANotificationCallbacks {
	/** Callback invoked when a message is received. */
	void onMessage(String message);
	/** Callback invoked when a registration error occurs. */
	void onRegistrationError(String error);
	/** Callback invoked when a registration succeeds. */
	void onRegistered(String registrationId);
	/** Callback invoked when an unregistration happens. */
	void onUnregistered(String registrationId);
}
