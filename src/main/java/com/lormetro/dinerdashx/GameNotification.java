/*
 * Sets up the shared notification receiver for this game by filling its launcher action, icon and
 * display name fields in the constructor.
 */
package com.lormetro.dinerdashx;

import com.lormetro.pfgamelibsx.PFNotification;

/**
 * The game's local-notification receiver: PFNotification with this game's launcher action, icon
 * and name.
 */
public class GameNotification extends PFNotification {

	public GameNotification() {
		mLauncher = "com.lormetro.dinerdashx.LAUNCH";
		mIcon     = R.drawable.notif_icon;
		mAppName  = "Diner";
	}
}
