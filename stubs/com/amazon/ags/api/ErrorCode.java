/*
 * Stand-in for Amazon GameCircle's ErrorCode (GameCircle has no served package): why a request failed.
 */
package com.amazon.ags.api;

public enum ErrorCode {
    DATA_VALIDATION_ERROR
}
