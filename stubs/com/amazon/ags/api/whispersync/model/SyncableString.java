/*
 * Stand-in for Amazon GameCircle's SyncableString (GameCircle has no served package): a value where the latest one wins (a change made on
 * the device is the latest).
 */
package com.amazon.ags.api.whispersync.model;

import java.util.Map;

public class SyncableString {
    /** What a synchronization did, as sync answers it. */
    public static final int UPLOADED = 1;
    public static final int DOWNLOADED = 2;

    private String mValue;
    private boolean mChanged;

    public String getValue() {
        return mValue;
    }

    public void set(String value) {
        mValue = value;
        mChanged = true;
    }

    /** Synchronizes with the cloud copy; answers UPLOADED, DOWNLOADED or 0. */
    public int sync(Map<String, String> cloud, String key) {
        if (mChanged) {
            cloud.put(key, mValue);
            mChanged = false;
            return UPLOADED;
        }
        String cloudValue = cloud.get(key);
        if (cloudValue != null && !cloudValue.equals(mValue)) {
            mValue = cloudValue;
            return DOWNLOADED;
        }
        return 0;
    }
}
