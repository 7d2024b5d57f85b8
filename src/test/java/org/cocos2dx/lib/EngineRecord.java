/*
 * Idles the Robolectric main looper, then waits for a latch countdown posted through
 * Cocos2dxHelper.runOnGLThread, and only then lists GameEngine.received(), so tests read a settled
 * record.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Reads the engine stand-in's record the way the tests need it. */
public final class EngineRecord {

    /** What the engine received, once the main thread and then the GL thread have run what was posted. */
    public static List<String> received() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        Cocos2dxHelper.runOnGLThread(done::countDown);
        // A marker that has not run within five seconds fails the test rather than yielding a
        // partial record.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return Arrays.asList(GameEngine.received());
    }
}
