/*
 * A one-argument function that, unlike java.util.function.Function, may throw checked exceptions.
 */
package com.nordanix.plugins.ainapppurchase.util;

public interface UnaryFunction<A, R> {

    R apply(A a) throws Exception;
}
