/*
 * Checks that the install referrer receiver passes the referrer broadcast on to every receiver
 * class named in the application's meta-data and skips names that do not resolve to a class.
 */
package com.nordanix.plugins.AUnityInstaller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GluInstallReferrerBroadcastReceiverTest {

    /**
     * Static because the receiver under test creates its own SdkReceiver from the class name, so
     * the test never holds that instance.
     */
    static final List<String> received = new ArrayList<>();

    /**
     * Public and static with the default constructor, so it can be created from its name alone.
     */
    public static class SdkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent.getStringExtra("referrer"));
        }
    }

    @Test
    public void referrerReachesEachNamedReceiverAndSkipsUnknownNames() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        // Each meta-data value names a receiver class; the second names a class that does not
        // exist.
        metaData.putString("com.nordanix.plugins.installreferrer.sdk", SdkReceiver.class.getName());
        metaData.putString("com.nordanix.plugins.installreferrer.gone", "com.example.NoSuchReceiver");
        // Writes the meta-data into the application info of the package info that the shadow
        // package manager hands out.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        // The list is static and outlives each test, so it is emptied first.
        received.clear();
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test");
        new GluInstallReferrerBroadcastReceiver().onReceive(app, referrer);
        assertEquals(List.of("utm_source=test"), received);
    }
}
