/*
 * The message extra picks the work: "s3check" fetches a remote text file on a background thread,
 * the wallet checks only log, and any other message is a game notification whose entry is first
 * removed from the stored log and then shown. Every notification, from either path, goes through
 * displayNotificationDriver, which honours the enabled flag and builds the tap intent. Shared
 * preferences hold the state these paths read: the enabled flag, the pending log, the file URL and
 * its last update time.
 */
package com.nordanix.plugins.anotificationmanager;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Receives the notification manager's alarms (scheduled notifications and server checks) and the
 * SCHEDULE_NOTIFICATION broadcasts of other plugins, and shows the notifications.
 */
public class NotificationReceiver extends BroadcastReceiver {
    private static final XLogger sLog = XLoggerFactory.getXLogger(NotificationReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null message matches no branch, so the broadcast is dropped.
        String message = intent.getStringExtra("message");
        externalLog("NotificationReceiver:onReceive --> " + message);
        if ("s3check".equals(message)) {
            checkExternalFile(context);
        } else if ("gwalletcheck".equals(message) || "gwalletfrequencycheck".equals(message)) {
            // Scheduled only when a store SKU was given; nothing here tells what the wallet
            // control server answers, so these checks fetch nothing.
            externalLog("NotificationReceiver:onReceive --> no wallet check to run");
        } else if (message != null) {
            long time = intent.getLongExtra("time", 0);
            String url = intent.getStringExtra("url");
            String source = intent.getStringExtra("source");
            // A fired game notification leaves the log that clearScheduledNotifications reads.
            SharedPreferences prefs = context.getSharedPreferences(ANotificationManager.SHAREDPREF_NAME, 0);
            // Removes every copy of this exact entry; for time 5000, message "Hi", no url and
            // source "game" that is "5000|Hi|null|game;". An entry not present leaves the log
            // unchanged.
            String log = prefs.getString(ANotificationManager.SHAREDPREF_KEY_LOG, "").replace(time + "|" + message + "|" + url + "|" + source + ";", "");
            // An empty log removes the key rather than storing an empty string; commit writes
            // before the notification is shown.
            if (log.isEmpty()) {
                prefs.edit().remove(ANotificationManager.SHAREDPREF_KEY_LOG).commit();
            } else {
                prefs.edit().putString(ANotificationManager.SHAREDPREF_KEY_LOG, log).commit();
            }
            displayNotificationDriver(context, time, message, url, source);
        }
    }

    /**
     * Foreground tracking needs the activity lifecycle callbacks of API 14.
     */
    public static boolean CanCheckForeground() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static void externalLog(String msg) {
        sLog.debug("[ANM] " + msg);
    }

    /**
     * Shows a notification with the message, unless the manager is disabled; a tap opens the url
     * when there is one, else the game.
     *
     * @param time when the notification is for (0: now); it is also the notification's id
     */
    public static void displayNotificationDriver(Context context, long time, String msg, String uri, String source) {
        externalLog("displayNotificationDriver --> " + source + " --> " + msg);
        // A manager never disabled has no stored flag and counts as enabled.
        if (!context.getSharedPreferences(ANotificationManager.SHAREDPREF_NAME, 0).getBoolean(ANotificationManager.SHAREDPREF_KEY_ENABLED, true)) {
            return;
        }
        // Time 0 becomes the current time, which then also gives the notification its id.
        if (time == 0) {
            time = System.currentTimeMillis();
        }
        Intent tap = TextUtils.isEmpty(uri) ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Needed because the activity is started from a receiver, not from an activity.
        tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApplicationInfo app = context.getApplicationInfo();
        // The id is the time cast to int, so two notifications for the same time replace each
        // other, and FLAG_UPDATE_CURRENT lets the second's tap intent replace the first's too.
        NotificationManagerCompat.from(context).notify((int) time, new NotificationCompat.Builder(context)
                .setSmallIcon(app.icon)
                .setContentTitle(app.loadLabel(context.getPackageManager()))
                .setContentText(msg)
                .setWhen(time)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, (int) time, tap, PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }

    /**
     * The s3check: when the external file at the URL given to init changed since the last check,
     * its text is shown as a notification. With no URL nothing is fetched.
     */
    private void checkExternalFile(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(ANotificationManager.SHAREDPREF_NAME, 0);
        final String url = prefs.getString(ANotificationManager.SHAREDPREF_KEY_GW_URL, null);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // goAsync keeps the broadcast alive after onReceive returns; the finally block must always
        // call finish.
        final PendingResult result = goAsync();
        // Network work runs off the main thread, where Android forbids it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // The stored time starts at 0, so the first check always downloads; a reply
                    // other than 200, such as 304 for an unchanged file, stores and shows nothing.
                    connection.setIfModifiedSince(prefs.getLong(ANotificationManager.SHAREDPREF_KEY_LAST_UPDATE, 0));
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        String text = IOUtils.toString(connection.getInputStream(), "UTF-8").trim();
                        long modified = connection.getLastModified();
                        // Without a Last-Modified header the device's current time becomes the
                        // next If-Modified-Since.
                        prefs.edit().putLong(ANotificationManager.SHAREDPREF_KEY_LAST_UPDATE, modified != 0 ? modified : System.currentTimeMillis()).commit();
                        if (!text.isEmpty()) {
                            displayNotificationDriver(context, 0, text, null, "s3");
                        }
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    // Any failure is only logged; finally still releases the broadcast.
                    sLog.warn("[ANM] s3check failed", e);
                } finally {
                    result.finish();
                }
            }
        }).start();
    }
}
