/*
 * Stand-in for Amazon GameCircle's MigrationCallback (GameCircle has no served package): receives the game data saved in the older form.
 */
package com.amazon.ags.api.whispersync.migration;

public interface MigrationCallback {
    void onComplete(MigrationResultCode resultCode, byte[] interimGameData);
}
