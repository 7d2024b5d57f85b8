/*
 * Stand-in for the cocos2d-x engine's helper (the engine is not part of this repository):
 * the current activity, and one "GL" thread that runs posted runnables in posting order.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.view.WindowManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxHelper {

    private static final ExecutorService sGLThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    private static Activity sActivity;

    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static Activity getContext() {
        return sActivity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static WindowManager getWindowManager() {
        return sActivity.getWindowManager();
    }

    /**
     * Runs on a plain daemon thread without a GL context, unlike cocos2d-x, which queues it on its
     * GL render thread.
     */
    public static void runOnGLThread(Runnable runnable) {
        sGLThread.execute(runnable);
    }
}
