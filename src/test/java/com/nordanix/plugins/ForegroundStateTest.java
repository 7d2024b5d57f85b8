/*
 * Plays out the launcher handing over to the game and checks that an incoming push message is
 * shown as a notification only once the game is no longer in the foreground. The lifecycle calls
 * follow the system's hand-over order, so the foreground tracking sees the same sequence it would
 * see on a device.
 */
package com.nordanix.plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.vending.expansion.downloader_impl.DownloaderActivity;
import com.lormetro.dinerdashx.DinerDashX;
import com.nordanix.plugins.anotificationmanager.ANotificationManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ForegroundStateTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pushMessageIsPostedOnlyOnceTheGameStartedThroughTheLauncherIsStopped() throws Exception {
        // The launcher starts the game and finishes: the system pauses it, brings the game up, then stops it.
        ActivityController<DownloaderActivity> launcher = Robolectric.buildActivity(DownloaderActivity.class).setup();
        Intent next = null;
        // The launcher starts the game asynchronously, so this polls up to 500 times at 10 ms,
        // about five seconds, idling the main looper each time.
        for (int i = 0; i < 500 && next == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(launcher.get()).getNextStartedActivity();
        }
        launcher.pause();
        // Building the game from the launcher's own intent keeps whatever extras the launcher
        // passed.
        ActivityController<DinerDashX> game = Robolectric.buildActivity(DinerDashX.class, next).setup();
        launcher.stop().destroy();

        // While the game is resumed the push is dropped, so nothing is posted.
        assertEquals(0, pushAndCountPosted());
        game.pause().stop();
        // The count covers all notifications posted so far, so 1 means only the push after the
        // stop was posted.
        assertEquals(1, pushAndCountPosted());
    }

    private int pushAndCountPosted() {
        // Pushes through the notification plugin's test helper, then counts what the notification
        // manager holds.
        ANotificationManagerTest.push(app, "Come back, the diner is busy", "0");
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }
}
