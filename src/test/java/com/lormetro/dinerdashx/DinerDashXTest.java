/*
 * Robolectric tests of the game activity. They check how many plugins the PluginManager holds
 * after setup, and that lifecycle calls reach the engine and the analytics SDK records. They also
 * check that a Facebook permission result is routed through the activity, and that a TrialPay
 * balance is paid out only once. The SDK and engine records are cleared before each scenario is
 * checked. tearDown pauses, stops and destroys the game, then asserts that no plugin manager
 * instance is left.
 */
package com.lormetro.dinerdashx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.AdX.tag.AdXConnect;
import com.lormetro.pfgamelibsx.PFFacebook;
import com.lormetro.pfgamelibsx.PFFacebookTest;
import com.kontagent.Kontagent;
import com.nordanix.plugins.PluginManager;
import com.trialpay.android.base.TrialpayManager;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.EngineRecord;
import org.cocos2dx.lib.GameEngine;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DinerDashXTest {

    /**
     * Set by each test; tearDown takes it through pause, stop and destroy.
     */
    private ActivityController<DinerDashX> game;

    @After
    public void tearDown() {
        game.pause().stop().destroy();
        // After destroy no PluginManager instance may remain, so the next test starts without one.
        assertNull(PluginManager.getInstance());
    }

    @Test
    public void gameBringsThePluginsUpAndForwardsTheLifecycle() throws Exception {
        GameEngine.clear();
        Kontagent.SENT.clear();
        AdXConnect.SENT.clear();
        game = Robolectric.buildActivity(DinerDashX.class).setup();

        // mPlugins is private, so reflection is used to read how many plugins were registered;
        // nine are expected.
        Field plugins = PluginManager.class.getDeclaredField("mPlugins");
        plugins.setAccessible(true);
        assertEquals(9, ((Collection<?>) plugins.get(PluginManager.getInstance())).size());
        assertTrue(EngineRecord.received().containsAll(List.of("Cocos2dxActivity.nativeInit()", "Cocos2dxActivity.nativeOnResume()",
                "Cocos2dANotificationManager.onRegistrationError(0, SERVICE_NOT_AVAILABLE)")));
        // Counted before pausing, so the test can check that resuming adds exactly one more
        // session start.
        long starts = count(Kontagent.SENT, "startSession");
        game.pause();
        // Pausing sends exactly one stopSession.
        assertEquals(1, count(Kontagent.SENT, "stopSession"));
        game.resume();
        assertEquals(starts + 1, count(Kontagent.SENT, "startSession"));
        // AD-X recorded one Launch event across setup, pause and resume.
        assertEquals(1, count(AdXConnect.SENT, "event Launch"));
        assertTrue(EngineRecord.received().contains("Cocos2dxActivity.nativeOnPause()"));
    }

    @Test
    public void facebookScreensAnswerTheGameActivity() throws Exception {
        game = Robolectric.buildActivity(DinerDashX.class).setup();
        // Cleared after setup, so only calls caused by the Facebook flow below are checked.
        GameEngine.clear();
        PFFacebookTest.login(Collections.emptyMap());
        PFFacebook.requestPublishPermissions(new String[] {"publish_actions"});
        // The result arrives at the game activity with request code 40000 and is expected to reach
        // the Facebook code, so the engine hears that the publish request succeeded.
        game.get().onActivityResult(40000, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EngineRecord.received().contains("PFFacebook.onRequestPublishPermissionsComplete([publish_actions], true, null)"));
    }

    @Test
    public void aTrialPayBalanceEarnedWhileTheGameWasClosedIsPaidOnceAtTheNextStart() throws Exception {
        // Added before the first setup, so the balance is already waiting when the game starts.
        TrialpayManager.getInstance(null).addBalance("placeholder-trialpay-touchpoint", 25);
        GameEngine.clear();
        game = Robolectric.buildActivity(DinerDashX.class).setup();
        assertEquals(List.of("Cocos2dAdvertising.onRewardReceived(0, trialpay, placeholder-trialpay-touchpoint, 25)"), rewards());

        // The game is restarted with a cleared engine record; no reward this time shows the
        // balance is paid only once.
        game.pause().stop().destroy();
        GameEngine.clear();
        game = Robolectric.buildActivity(DinerDashX.class).setup();
        assertEquals(List.of(), rewards());
    }

    private static List<String> rewards() throws InterruptedException {
        // Keeps only the reward calls from the engine record.
        return EngineRecord.received().stream().filter(s -> s.contains("onRewardReceived")).toList();
    }

    private static long count(List<String> sent, String prefix) {
        // Counts records that start with the prefix, so startSession matches whatever arguments
        // follow it.
        return sent.stream().filter(s -> s.startsWith(prefix)).count();
    }
}
