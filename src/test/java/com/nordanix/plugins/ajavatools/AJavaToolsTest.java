/*
 * Checks, under Robolectric, two things. AJavaTools reads the advertising id and the opt-out flag
 * from AdvertisingIdClient each time they are asked for. Cocos2dAJavaToolsCallbacks forwards web
 * view and alert events to the native game, and EngineRecord records those calls in the order they
 * were sent.
 */
package com.nordanix.plugins.ajavatools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.nordanix.plugins.Cocos2dPlatformEnvironment;

import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.EngineRecord;
import org.cocos2dx.lib.GameEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AJavaToolsTest {

    @Test
    public void advertisingIdAndOptOutFlagComeFromTheService() {
        Robolectric.buildActivity(Cocos2dxActivity.class).setup();
        AJavaTools.init(new Cocos2dPlatformEnvironment(), new Cocos2dAJavaToolsCallbacks(), false);
        // No info has been set on the client yet, so the id is null and the flag false; the
        // asserts after setInfo show the values are fetched per call, not captured by init.
        assertNull(AJavaTools.getAdvertisingId());
        assertFalse(AJavaTools.getAdvertisingIdOptOutFlag());

        AdvertisingIdClient.setAdvertisingIdInfo(new AdvertisingIdClient.Info("ad-id-1", true));
        try {
            assertEquals("ad-id-1", AJavaTools.getAdvertisingId());
            assertTrue(AJavaTools.getAdvertisingIdOptOutFlag());
        } finally {
            // The client's info is static and outlives the test, so it is reset here even when an
            // assert above fails.
            AdvertisingIdClient.setAdvertisingIdInfo(null);
        }
    }

    @Test
    public void webViewAndAlertEventsReachTheGameOnTheGLThread() throws Exception {
        Robolectric.buildActivity(Cocos2dxActivity.class).setup();
        // Clears the engine calls of earlier tests so the list compared below holds only these two
        // events, in the order they were sent.
        GameEngine.clear();
        AJavaToolsCallbacks callbacks = new Cocos2dAJavaToolsCallbacks();
        callbacks.onWebViewEvent("http://127.0.0.1/close");
        callbacks.onAlertEvent("onRateAlert", "Later");
        assertEquals(Arrays.asList("Cocos2dAJavaToolsCallbacks.nativeOnWebViewEvent(http://127.0.0.1/close)",
                "Cocos2dAJavaToolsCallbacks.nativeOnAlertEvent(onRateAlert, Later)"), EngineRecord.received());
    }
}
