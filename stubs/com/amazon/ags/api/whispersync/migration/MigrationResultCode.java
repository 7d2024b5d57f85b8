/*
 * Stand-in for Amazon GameCircle's MigrationResultCode (GameCircle has no served package).
 */
package com.amazon.ags.api.whispersync.migration;

public enum MigrationResultCode {
    SUCCESS, NO_DATA
}
