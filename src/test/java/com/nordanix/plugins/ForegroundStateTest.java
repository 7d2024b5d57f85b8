package com.nordanix.plugins;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ForegroundStateTest {

    @Test
    public void foregroundWhileAnActivityIsStartedAndBackgroundWhenAllStopped() {
        // Each test has its own Application: register with this one.
        ReflectionHelpers.setStaticField(ForegroundState.class, "instance", null);

        // The launcher starts the game and finishes; the game registers as it starts.
        ActivityController<Activity> launcher = Robolectric.buildActivity(Activity.class).setup();
        launcher.pause();
        ActivityController<Cocos2dxActivity> game = Robolectric.buildActivity(Cocos2dxActivity.class).create();
        ForegroundState.init(RuntimeEnvironment.getApplication());
        game.start().resume();
        launcher.stop().destroy();
        assertTrue(ForegroundState.get().isForeground());

        game.pause().stop();
        assertTrue(ForegroundState.get().isBackground());
    }
}
