/*
 * Main activity of the game, built on PFNativeActivity. Foreground tracking starts in onCreate.
 * The plugin suite is built on the first resume and torn down in onDestroy, and the PluginManager
 * singleton's presence tells later resumes that setup is already done. Activity results also go to
 * the Facebook plugin.
 */
package com.lormetro.dinerdashx;

import android.content.Intent;
import android.os.Bundle;

import com.lormetro.pfgamelibsx.PFGameActivity;
import com.lormetro.pfgamelibsx.PFNativeActivity;
import com.nordanix.plugins.ForegroundState;
import com.nordanix.plugins.PluginManager;
import com.nordanix.plugins.asocial.facebook.FacebookGlu;

/**
 * The game activity. Once it is up (resumed), it brings the plugin suite up as the game does at
 * start: the manager, then each plugin the game uses, the social one of the game's store.
 */
public class DinerDashX extends PFNativeActivity {

    /** Foreground tracking starts with the game's creation, so that the game's own start is seen. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ForegroundState.init(getApplication());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A manager that already exists means setup has run, so every later resume returns here
        // and the plugins are not created a second time.
        if (PluginManager.getInstance() != null) {
            return;
        }

        // init comes before getInstance, so the manager read next is the one the create calls
        // below work on; plugins are created in the order listed.
        PluginManager.init();
        PluginManager plugins = PluginManager.getInstance();
        plugins.createAnalytics();
        plugins.createAInAppPurchase(0);
        plugins.createAdvertising(0);
        plugins.createANotificationManager(0);
        plugins.createAdX();
        plugins.createAdjust();
        plugins.createNanigans();
        plugins.createCustomerSupport();
        // The store id comes from native code: an Amazon build gets GameCircle and every other
        // store gets Play Game Services.
        if (PFGameActivity.kStoreIdAmazon.equals(PFGameActivity.nativeGetAppStore())) {
            plugins.createAGameCircle(0);
        } else {
            plugins.createAPlayGameServices(0);
        }
    }

    /**
     * Facebook's permission screen answers the activity that started it (the login screen answers
     * PFFacebookLoginActivity): the answer goes on to the Facebook session.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FacebookGlu.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        PluginManager.destroy();
        super.onDestroy();
    }

    @Override
    protected String getDisplayNotificationStr() {
        // Fixed prefix string handed to the base class for this game's notifications.
        return "com.lormetro.dinerdashx.NOTIFICATION_";
    }
}
