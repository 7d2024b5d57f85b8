/*
 * Stand-in for the PlayHaven SDK 2.x: push registration. There is no push service here, so
 * nothing is registered.
 */
package com.playhaven.android.push;

import android.content.Context;

public class GCMRegistrationRequest {

    public void register(Context context) {
    }

    public void deregister(Context context) {
    }
}
