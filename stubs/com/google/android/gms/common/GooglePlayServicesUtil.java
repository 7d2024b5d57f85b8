/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: whether Play services can be used
 * on this device (PlayServices.availability, a ConnectionResult code).
 */
package com.google.android.gms.common;

import android.content.Context;

import com.google.android.gms.common.api.PlayServices;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return PlayServices.availability;
    }
}
