/*
 * Stand-in for Amazon GameCircle's RequestResponse (GameCircle has no served package): a response, failed when it has an error.
 */
package com.amazon.ags.api;

public class RequestResponse {
    private final ErrorCode mError;

    public RequestResponse(ErrorCode error) {
        mError = error;
    }

    public boolean isError() {
        return mError != null;
    }

    public ErrorCode getError() {
        return mError;
    }
}
