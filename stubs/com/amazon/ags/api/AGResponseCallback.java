/*
 * Stand-in for Amazon GameCircle's AGResponseCallback (GameCircle has no served package): receives a request's response.
 */
package com.amazon.ags.api;

public interface AGResponseCallback<T> {
    void onComplete(T result);
}
