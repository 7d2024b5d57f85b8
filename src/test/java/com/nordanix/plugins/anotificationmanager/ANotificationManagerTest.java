/*
 * Exercises ANotificationManager and its Cocos2d subclass in a Robolectric app. Local
 * notifications go through AlarmManager and appear when their alarm is fired by hand. Push
 * registration and messages arrive through GCM or ADM depending on the build type, and a repeating
 * server-check alarm fetches notice text over HTTP. Calls reaching the game are read from
 * EngineRecord, each tagged with the callback handle 42. The plugin keeps static state, so before
 * each test the retained SharedPreferences, the ForegroundState instance and the callbacks handler
 * are nulled, and only then is a fresh Cocos2dxActivity built.
 */
package com.nordanix.plugins.anotificationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nordanix.plugins.Cocos2dPlatformEnvironment;
import com.nordanix.plugins.ForegroundState;
import com.nordanix.plugins.ajavatools.AJTUtil;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.EngineRecord;
import org.cocos2dx.lib.GameEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ANotificationManagerTest {

    /**
     * Handle passed to the plugin and echoed as the first argument of every game callback asserted
     * below.
     */
    private static final long CALLBACKS = 42;
    private ActivityController<Cocos2dxActivity> game;
    private Application app;

    /**
     * Nulls every field of owner whose declared type is exactly type, found by reflection.
     * f.set(null, ...) needs those fields to be static; a matching instance field would make it
     * throw.
     */
    private static void drop(Class<?> owner, Class<?> type) throws Exception {
        for (Field f : owner.getDeclaredFields()) {
            if (f.getType() == type) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
    }

    @Before
    public void startGame() throws Exception {
        // Each test is a new start of the app: what the first start kept for good is dropped.
        drop(ForegroundState.class, ForegroundState.class);
        drop(ANotificationManager.class, SharedPreferences.class);
        ANotificationManager.mCallbacksHandler = null;
        // Built only after the static state is cleared, so the plugin created in each test sees a
        // first start.
        game = Robolectric.buildActivity(Cocos2dxActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
    }

    /** As PluginManager.createANotificationManager does. */
    private void createPlugin(String buildType) {
        new Cocos2dANotificationManager(new Cocos2dPlatformEnvironment(), false, buildType, CALLBACKS);
    }

    private static List<String> received() throws InterruptedException {
        return EngineRecord.received();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The one-off alarms: the scheduled notifications (the server checks repeat). */
    private List<ShadowAlarmManager.ScheduledAlarm> notificationAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Server checks repeat and so have a nonzero interval; only alarms with an interval of
            // 0 are kept, in the order AlarmManager lists them.
            if (alarm.getIntervalMs() == 0) found.add(alarm);
        }
        return found;
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms().fireAlarm(alarm);
        // Idling the main looper lets the broadcast the alarm sends be handled and post its
        // notification before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** What the ADM service does: broadcast to the app's ADMReceiver, which starts ADMHandler. */
    private static void runAdmHandler(Application app) {
        // Delivers pending broadcasts first so the receiver has queued its service starts. Each
        // started intent is then run synchronously through ADMHandler, and the loop goes on until
        // none are left, including any the handler itself starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(ADMHandler.class, started).create().handleIntent();
        }
    }

    /** An ADM message as the ADM service delivers it. */
    public static void push(Application app, String message, String time) {
        app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", message).putExtra("time", time));
        runAdmHandler(app);
    }

    @Test
    public void scheduledNotificationsShowTheirTextWhenTheAlarmFires() {
        createPlugin(AJTUtil.getProperties(app).get("BUILD_TYPE"));
        long now = System.currentTimeMillis();
        // 600 seconds from now should trigger near now + 600000 ms; the 5 s tolerance covers the
        // time between reading now and scheduling. The epoch-millis call is exact, so its trigger
        // is compared with assertEquals.
        ANotificationManager.scheduleNotificationSecFromNow(600, "Your diner is open", null);
        ANotificationManager.scheduleNotificationMillisFromEpoch(now + 7200000, "Lunch rush!", "http://127.0.0.1/news");
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = notificationAlarms();
        assertEquals(2, scheduled.size());
        assertTrue(Math.abs(scheduled.get(0).getTriggerAtMs() - (now + 600000)) < 5000);
        assertEquals(now + 7200000, scheduled.get(1).getTriggerAtMs());
        fire(scheduled.get(0));
        fire(scheduled.get(1));

        assertEquals(2, shown().size());
        Notification open = shown().get(0), lunch = shown().get(1);
        // The order of getAllNotifications is not relied on: the notification whose when equals
        // the lunch time is taken as lunch, and the pair is swapped otherwise.
        if (lunch.when != now + 7200000) { open = shown().get(1); lunch = shown().get(0); }
        assertEquals("Your diner is open", shadowOf(open).getContentText().toString());
        // Without a URL the notification opens the expansion downloader activity; with one, the
        // saved intent carries the URL as its data string.
        assertEquals("com.google.android.vending.expansion.downloader_impl.DownloaderActivity",
                shadowOf(open.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Lunch rush!", shadowOf(lunch).getContentText().toString());
        assertEquals("http://127.0.0.1/news", shadowOf(lunch.contentIntent).getSavedIntent().getDataString());

        // While disabled, scheduling adds no alarm; the flag is static, so finally turns it back
        // on for the tests that follow.
        ANotificationManager.setEnabled(false);
        try {
            ANotificationManager.scheduleNotificationSecFromNow(600, "Your diner is open", null);
            assertEquals(0, notificationAlarms().size());
        } finally {
            ANotificationManager.setEnabled(true);
        }
    }

    @Test
    public void scheduledGameNotificationsAreCancelledAndShownOnesCleared() {
        createPlugin(AJTUtil.getProperties(app).get("BUILD_TYPE"));
        ANotificationManager.scheduleNotificationSecFromNow(60, "Your diner is open", null);
        ANotificationManager.scheduleNotificationSecFromNow(120, "Lunch rush!", null);
        // Only the first of the two alarms is fired, so one notification is shown and one alarm is
        // still scheduled when both kinds are cleared.
        fire(notificationAlarms().get(0));
        assertEquals(1, shown().size());

        // Scheduled and shown notifications are cleared separately: cancelling the alarms leaves
        // the shown notification in place until clearActiveNotifications.
        ANotificationManager.clearScheduledNotifications();
        assertEquals(0, notificationAlarms().size());
        ANotificationManager.clearActiveNotifications();
        assertEquals(0, shown().size());
    }

    @Test
    public void pushRegistrationReachesTheGame() throws Exception {
        GameEngine.clear();
        // The registration id exists only while it is set. The first plugin registers with it; the
        // second, created after the reset, gets SERVICE_NOT_AVAILABLE instead.
        GoogleCloudMessaging.setRegistrationId("gcm-id-1");
        try {
            createPlugin(AJTUtil.getProperties(app).get("BUILD_TYPE"));
        } finally {
            GoogleCloudMessaging.setRegistrationId(null);
        }
        assertEquals(Arrays.asList("Cocos2dANotificationManager.onRegistered(42, gcm-id-1)"), received());
        // The id from the successful registration is kept and returned after the callback.
        assertEquals("gcm-id-1", ANotificationManager.getRegistrationId());

        GameEngine.clear();
        createPlugin(AJTUtil.getProperties(app).get("BUILD_TYPE"));
        assertEquals(Arrays.asList("Cocos2dANotificationManager.onRegistrationError(42, SERVICE_NOT_AVAILABLE)"), received());
    }

    @Test
    public void amazonBuildRegistersThroughADM() throws Exception {
        ADM.setRegistrationId("adm-id-1");
        try {
            GameEngine.clear();
            createPlugin("amazon");
            // ADM registration completes in ADMHandler, so the service starts it triggered must be
            // run before the callback is recorded.
            runAdmHandler(app);
        } finally {
            ADM.setRegistrationId(null);
        }
        assertEquals(Arrays.asList("Cocos2dANotificationManager.onRegistered(42, adm-id-1)"), received());
    }

    @Test
    public void noRegistrationIdBeforeInitOrWithoutBuildType() throws Exception {
        // Both before any init and after an init with a null build type the id is an empty string,
        // not null, and no callback reaches the game.
        assertEquals("", ANotificationManager.getRegistrationId());
        GameEngine.clear();
        createPlugin(null);
        assertEquals("", ANotificationManager.getRegistrationId());
        assertEquals(Arrays.asList(), received());
    }

    @Test
    public void pushMessageInTheBackgroundIsShownAtItsTimeAndReachesTheGame() throws Exception {
        createPlugin("amazon");
        runAdmHandler(app);
        // Pausing and stopping the activity puts the app in the background, where a pushed message
        // is shown as a notification. The received() call just after drains the registration
        // callback, so only the message is compared.
        game.pause().stop();
        received();
        GameEngine.clear();
        // The time extra is epoch milliseconds as text and becomes the notification's when,
        // 1400000000000.
        push(app, "Come back, the diner is busy", "1400000000000");
        assertEquals(1, shown().size());
        assertEquals("Come back, the diner is busy", shadowOf(shown().get(0)).getContentText().toString());
        assertEquals(1400000000000L, shown().get(0).when);
        assertEquals(Arrays.asList("Cocos2dANotificationManager.onMessage(42, Come back, the diner is busy)"), received());
    }

    @Test
    public void gcmMessageWithTextIsShownAndOneWithoutIsNot() {
        createPlugin(null);
        // A GCM message with no text extra produces no notification.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shown().size());
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("text", "Free pie"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Free pie", shadowOf(shown().get(0)).getContentText().toString());
    }

    private void fireServerCheck() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Only alarms whose saved intent carries the message extra s3check are fired, which
            // leaves any notification alarms alone.
            if ("s3check".equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("message"))) fire(alarm);
        }
    }

    @Test
    public void serverCheckShowsTheExternalFileOnlyWhenAUrlIsGiven() throws Exception {
        createPlugin(null);
        // Without a URL, the check shows nothing.
        fireServerCheck();
        assertEquals(0, shown().size());

        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/notice.txt", exchange -> {
            byte[] body = "Double tips today".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Calling init again, now with a notice URL, lets the next check fetch the file.
            ANotificationManager.init(new Cocos2dPlatformEnvironment(), false, null, null, null,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/notice.txt");
            fireServerCheck();
            // The notice may appear after fire returns, so the test polls up to 50 times at 100
            // ms, 5 s in all, before asserting.
            for (int i = 0; i < 50 && shown().isEmpty(); i++) Thread.sleep(100);
            assertEquals("Double tips today", shadowOf(shown().get(0)).getContentText().toString());
        } finally {
            server.stop(0);
        }
    }
}
