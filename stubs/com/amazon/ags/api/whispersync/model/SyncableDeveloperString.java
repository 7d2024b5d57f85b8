/*
 * Stand-in for Amazon GameCircle's SyncableDeveloperString (GameCircle has no served package): a value the game merges itself: changed
 * on the device and in the cloud since the last synchronization, it is in conflict until the game
 * marks it resolved.
 */
package com.amazon.ags.api.whispersync.model;

import java.util.Map;
import java.util.Objects;

public class SyncableDeveloperString {
    private String mValue;
    private String mCloudValue;
    private boolean mChanged;
    private boolean mConflict;

    public String getValue() {
        return mValue;
    }

    public String getCloudValue() {
        return mCloudValue;
    }

    public void setValue(String value) {
        mValue = value;
        mChanged = true;
    }

    public boolean inConflict() {
        return mConflict;
    }

    public void markAsResolved() {
        mConflict = false;
    }

    /** Synchronizes with the cloud copy; answers SyncableString.UPLOADED, DOWNLOADED or 0. */
    public int sync(Map<String, String> cloud, String key) {
        String cloudValue = cloud.get(key);
        if (!Objects.equals(cloudValue, mCloudValue)) {
            mCloudValue = cloudValue;
            if (mChanged) {
                mConflict = true;
            } else {
                mValue = cloudValue;
            }
            return SyncableString.DOWNLOADED;
        }
        if (mChanged && !mConflict) {
            cloud.put(key, mValue);
            mCloudValue = mValue;
            mChanged = false;
            return SyncableString.UPLOADED;
        }
        return 0;
    }
}
