/*
 * Static helpers for argument checks, rethrowing fatal errors and running code on Android's main
 * thread. runOnUIThreadBlocking builds on runOnUIThread, so when called on the UI thread it runs
 * the task inline and never ends up waiting on itself.
 */
package com.nordanix.plugins.aads.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import rx.exceptions.Exceptions;

public class Common {

    /**
     * Throws IllegalArgumentException with the message when the condition does not hold.
     */
    public static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void require(boolean condition) {
        // A null message gives an IllegalArgumentException with no detail.
        require(condition, null);
    }

    /**
     * Rethrows errors that must not be swallowed (VirtualMachineError, LinkageError, ...).
     */
    public static void throwIfFatal(Throwable error) {
        Exceptions.throwIfFatal(error);
    }

    /**
     * Runs at once on the UI thread, else posts to it.
     */
    public static void runOnUIThread(Runnable runnable) {
        // Compares loopers, so a background thread without a looper gets null here and takes the
        // post branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Runs on the UI thread and waits for it; what the runnable throws arrives as the cause of an
     * ExecutionException.
     */
    public static void runOnUIThreadBlocking(Runnable runnable) throws ExecutionException, InterruptedException {
        // A FutureTask with a null result turns the Runnable into something get can wait on, and
        // it keeps whatever the runnable throws.
        FutureTask<Void> task = new FutureTask<Void>(runnable, null);
        runOnUIThread(task);
        // Blocks the calling thread until the UI thread has run the task. An interrupt during the
        // wait throws InterruptedException, though the task may still run afterwards.
        task.get();
    }
}
