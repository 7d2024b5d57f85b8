/*
 * Stand-in for the PlayHaven SDK 2.x: the session-open request. There is no PlayHaven server
 * here, so nothing is sent.
 */
package com.playhaven.android.req;

import android.content.Context;

public class OpenRequest {

    public void send(Context context) {
    }
}
