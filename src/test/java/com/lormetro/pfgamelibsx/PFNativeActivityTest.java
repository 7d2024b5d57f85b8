/*
 * Runs the game activity under Robolectric and checks the static bridge methods the engine calls:
 * opening a link, scheduling and cancelling local notifications through alarms, and answering
 * connectivity and store queries. Each test gets a fully set-up activity from the field
 * initializer and tears it down afterwards, because the static methods act on whichever game
 * activity is current.
 */
package com.lormetro.pfgamelibsx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lormetro.dinerdashx.DinerDashX;

import org.cocos2dx.lib.GameEngine;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PFNativeActivityTest {

    /**
     * Built once per test instance, so every test starts with a fresh activity that has already
     * gone through create, start and resume.
     */
    private final ActivityController<DinerDashX> game = Robolectric.buildActivity(DinerDashX.class).setup();

    @After
    public void tearDown() {
        // Runs the rest of the lifecycle so the activity does not outlive its test.
        game.pause().stop().destroy();
    }

    @Test
    public void openUrlViewsIt() {
        PFNativeActivity.openURL("http://127.0.0.1/news");
        Intent view = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/news", view.getDataString());
    }

    @Test
    public void localNotificationIsPostedWhenItsAlarmFiresAndCancelledOnRequest() throws Exception {
        DinerDashX activity = game.get();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        PFNativeActivity.scheduleLocalNotification("Your customers are waiting", 3600);
        ShadowAlarmManager.ScheduledAlarm alarm = firstAlarm(alarms);
        // 3600 seconds ahead is 3,600,000 ms after now; the 1000 ms tolerance covers the time
        // spent between scheduling and this check.
        assertEquals(System.currentTimeMillis() + 3600_000L, alarm.triggerAtTime, 1000);

        // Sending the pending intent by hand plays the alarm going off; the receiver's work is
        // posted, so the main looper is idled before the notification is read.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The first scheduled notification is read back under id 10000.
        assertEquals("Your customers are waiting",
                shadowOf(shadowOf(notifications).getNotification(10000)).getContentText().toString());

        PFNativeActivity.scheduleLocalNotification("Come back", 60);
        // Cancelling must drop every alarm whose action carries the notification prefix and also
        // remove notifications already shown, as the two checks below require.
        PFNativeActivity.cancelLocalNotifications();
        // String.valueOf keeps the check from failing on alarms whose saved intent has no action.
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().noneMatch(a ->
                String.valueOf(shadowOf(a.operation).getSavedIntent().getAction()).startsWith("com.lormetro.dinerdashx.NOTIFICATION_")));
        assertEquals(0, shadowOf(notifications).size());

        // firstAlarm looks for the action NOTIFICATION_1 again, so this relies on the numbering
        // restarting after a cancel; the earlier alarm with that action has already been removed.
        PFNativeActivity.scheduleLocalNotification("Your diner reopened", 60);
        firstAlarm(alarms).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Your diner reopened", shadowOf(shadowOf(notifications).getNotification(10000)).getContentText().toString());
    }

    /**
     * Finds the alarm carrying the first notification's action; get throws if there is none, which
     * fails the test.
     */
    private static ShadowAlarmManager.ScheduledAlarm firstAlarm(AlarmManager alarms) {
        return shadowOf(alarms).getScheduledAlarms().stream().filter(a ->
                "com.lormetro.dinerdashx.NOTIFICATION_1".equals(shadowOf(a.operation).getSavedIntent().getAction())).findFirst().get();
    }

    @Test
    public void internetAndStoreQueriesAnswerFromTheDeviceAndTheEngine() {
        // Robolectric reports a connected active network by default; clearing it makes the query
        // return false.
        assertTrue(PFNativeActivity.isInternetConnected());
        ConnectivityManager cm = (ConnectivityManager) game.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(PFNativeActivity.isInternetConnected());

        assertEquals("android", game.get().getDeviceOS());
        // The store setting is process-wide engine state, so it is reset to Google Play in finally
        // for later tests.
        GameEngine.setAppStore(PFGameActivity.kStoreIdAmazon);
        try {
            assertEquals("amazon", game.get().getDeviceOS());
        } finally {
            GameEngine.setAppStore(PFGameActivity.kStoreIdGooglePlay);
        }
    }
}
