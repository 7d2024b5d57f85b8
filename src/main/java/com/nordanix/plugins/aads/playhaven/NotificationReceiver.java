/*
 * Re-sends an incoming broadcast's text extra as a new broadcast with a scheduling action, limited
 * to the app's own package and tagged with a fixed source value. Debug logging runs only when a
 * marker file exists in external storage.
 */
package com.nordanix.plugins.aads.playhaven;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class NotificationReceiver extends BroadcastReceiver {

    private static final String NOTIFICATION_SOURCE = "upsight";
    private static final String ACTION_SCHEDULE_NOTIFICATION = "com.nordanix.intent.action.SCHEDULE_NOTIFICATION";
    private static final String IN_MESSAGE_KEY = "text";
    private static final String OUT_MESSAGE_KEY = "message";
    private static final String OUT_MESSAGE_SOURCE_KEY = "source";

    /**
     * Evaluated once, when the receiver instance is constructed, by testing for the marker file in
     * the external storage root.
     */
    private final boolean mLoggingEnabled = new File(Environment.getExternalStorageDirectory(), ".gludebug").exists();

    private void log(String message) {
        if (mLoggingEnabled) {
            Log.d("ateam.aads.playhaven.NotificationReceiver", message);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        log("onReceive");
        if (intent != null) {
            String message = intent.getStringExtra(IN_MESSAGE_KEY);
            // A null intent, or a missing or empty text extra, ends handling without sending
            // anything.
            if (!TextUtils.isEmpty(message)) {
                log("Received push message = " + message);
                // Setting the package limits delivery to receivers in this same app. The text
                // moves from the incoming text key to the outgoing message key, and the fixed
                // source value goes alongside it.
                Intent scheduleIntent = new Intent().
                        setPackage(context.getPackageName()).
                        setAction(ACTION_SCHEDULE_NOTIFICATION).
                        putExtra(OUT_MESSAGE_KEY, message).
                        putExtra(OUT_MESSAGE_SOURCE_KEY, NOTIFICATION_SOURCE);
                log("Sending broadcast with action " + scheduleIntent.getAction());
                context.sendBroadcast(scheduleIntent);
            }
        }
    }
}
