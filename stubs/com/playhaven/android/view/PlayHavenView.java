/*
 * Stand-in for the PlayHaven SDK 2.x: how the user left the content.
 */
package com.playhaven.android.view;

public class PlayHavenView {

    public enum DismissType { Launch, OptIn, Purchase, Reward }
}
