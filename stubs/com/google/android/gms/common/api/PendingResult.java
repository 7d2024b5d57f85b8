/*
 * Stand-in for Google Play services' PendingResult: hands the call's result to the callback on
 * the main looper, as the service does.
 */
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        PlayServices.post(() -> callback.onResult(mResult));
    }
}
