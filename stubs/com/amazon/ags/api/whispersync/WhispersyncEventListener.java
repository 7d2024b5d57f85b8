/*
 * Stand-in for Amazon GameCircle's WhispersyncEventListener (GameCircle has no served package): hears Whispersync's events.
 */
package com.amazon.ags.api.whispersync;

public abstract class WhispersyncEventListener {
    public void onNewCloudData() {
    }

    public void onDataUploadedToCloud() {
    }

    public void onDiskWriteComplete() {
    }

    public void onFirstSynchronize() {
    }

    public void onThrottled() {
    }
}
