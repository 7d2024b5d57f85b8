/*
 * Keeps one process-wide context in a static field, which each setContext call replaces.
 */
package com.lormetro.pfgamelibsx;

import android.content.Context;

/**
 * Application-wide configuration; holds the application context the game activity hands it.
 */
public class PFAppConfiguration {

    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }
}
