/*
 * Delivers an alarm intent straight to the notification receiver and checks that it posts the
 * message under the id carried in the extras, with a tap action that opens the launcher activity.
 */
package com.lormetro.pfgamelibsx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;


import com.lormetro.dinerdashx.GameNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PFNotificationTest {

    @Test
    public void broadcastPostsNotificationThatOpensTheLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        // The action string is arbitrary; only the message and id extras are checked.
        Intent alarm = new Intent("1").putExtra("notificationMessage", "Your diner is open").putExtra("notificationID", 10003);
        new GameNotification().onReceive(app, alarm);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(10003);
        assertEquals("Your diner is open", shadowOf(n).getContentText().toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // Resolving the saved tap intent through the package manager shows that it lands on the
        // downloader activity.
        assertEquals("com.google.android.vending.expansion.downloader_impl.DownloaderActivity",
                app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
    }
}
