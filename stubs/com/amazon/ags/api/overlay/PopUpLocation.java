/*
 * Stand-in for Amazon GameCircle's PopUpLocation (GameCircle has no served package): where GameCircle's pop-ups show.
 */
package com.amazon.ags.api.overlay;

public enum PopUpLocation {
    BOTTOM_CENTER, BOTTOM_LEFT, BOTTOM_RIGHT, TOP_CENTER, TOP_LEFT, TOP_RIGHT
}
