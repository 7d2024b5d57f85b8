/*
 * Adapts UnaryFunction to a java.util.concurrent task and to a Guava future transformation.
 */
package com.nordanix.plugins.ainapppurchase.util;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;

import java.util.concurrent.Callable;

public class FunctionUtils {

    /**
     * A task that applies the function to the argument.
     */
    public static <A, R> Callable<R> toCallable(final UnaryFunction<A, R> function, final A argument) {
        // Nothing runs until call; an exception from the function is thrown from call.
        return () -> function.apply(argument);
    }

    /**
     * The function as a future transformation; a thrown exception fails the future.
     */
    public static <A, R> AsyncFunction<A, R> toAsyncFunction(final UnaryFunction<A, R> function) {
        // The function runs on the thread that applies the transformation, and its result is
        // wrapped in a future that is already done.
        return a -> Futures.immediateFuture(function.apply(a));
    }
}
