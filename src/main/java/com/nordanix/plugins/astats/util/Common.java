/*
 * Static helpers: require throws IllegalArgumentException when its condition is false, and
 * emptyToNull turns empty strings into null.
 */
package com.nordanix.plugins.astats.util;

/**
 * Argument checks and string helpers.
 */
public class Common {

    public static void require(boolean condition) {
        // Passes a null message, so the exception carries no text.
        require(condition, null);
    }

    /**
     * @throws IllegalArgumentException with the message when the condition is false
     */
    public static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static String emptyToNull(String s) {
        // A null or empty string comes back as null; any other string, even one of only spaces, is
        // returned unchanged.
        return s == null || s.isEmpty() ? null : s;
    }
}
