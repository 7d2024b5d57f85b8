/*
 * Stand-in for Amazon GameCircle's AGResponseHandle (GameCircle has no served package): hands a request's response to the callback on the
 * main looper.
 */
package com.amazon.ags.api;

public class AGResponseHandle<T> {
    private final T mResponse;

    public AGResponseHandle(T response) {
        mResponse = response;
    }

    public void setCallback(final AGResponseCallback<T> callback) {
        GameCircleServer.post(() -> callback.onComplete(mResponse));
    }
}
