package com.lormetro.dinerdashx;

import android.app.Activity;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.GameEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the program under Robolectric and prints what it shows and
 * what the engine stand-in received. Until the launcher is in the build, it starts the engine's
 * activity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() {
        Activity activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        System.out.println("Started " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
        for (String line : GameEngine.received()) {
            System.out.println("engine: " + line);
        }
    }
}
