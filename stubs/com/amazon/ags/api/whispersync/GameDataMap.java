/*
 * Stand-in for Amazon GameCircle's GameDataMap (GameCircle has no served package): the device's game data, by key.
 */
package com.amazon.ags.api.whispersync;

import com.amazon.ags.api.whispersync.model.SyncableDeveloperString;
import com.amazon.ags.api.whispersync.model.SyncableString;

import java.util.HashMap;
import java.util.Map;

public class GameDataMap {
    final Map<String, SyncableDeveloperString> mDeveloperStrings = new HashMap<>();
    final Map<String, SyncableString> mLatestStrings = new HashMap<>();

    public SyncableDeveloperString getDeveloperString(String key) {
        return mDeveloperStrings.computeIfAbsent(key, k -> new SyncableDeveloperString());
    }

    public SyncableString getLatestString(String key) {
        return mLatestStrings.computeIfAbsent(key, k -> new SyncableString());
    }
}
