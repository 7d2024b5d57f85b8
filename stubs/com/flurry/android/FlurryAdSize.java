/*
 * Stand-in for the Flurry SDK 4.x ads (not served by any repository): ad sizes.
 */
package com.flurry.android;

/**
 * Only FULLSCREEN here; the Flurry SDK also has BANNER_TOP and BANNER_BOTTOM.
 */
public enum FlurryAdSize { FULLSCREEN }
