/*
 * Stand-in for the Flurry SDK 4.x ads: ad types.
 */
package com.flurry.android;

/**
 * Only VIDEO_TAKEOVER here; Flurry also has WEB_BANNER and WEB_TAKEOVER.
 */
public enum FlurryAdType { VIDEO_TAKEOVER }
