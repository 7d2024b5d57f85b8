/*
 * Stand-in for Google Play services' advertising-id client (no such package is served): the
 * device has no advertising-id service unless a test's own call sets one; without one it fails
 * as the real client does when Play services is absent.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    private static Info sInfo;

    /** A test's hook: makes the service available with this id and flag; null takes it away. */
    public static void setAdvertisingIdInfo(Info info) {
        sInfo = info;
    }

    /**
     * Calling this on the main thread works in this stub, unlike Play services, which throws
     * IllegalStateException there.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        Info info = sInfo;
        if (info == null) {
            throw new IOException("Google Play services is not available");
        }
        return info;
    }

    public static final class Info {
        private final String mId;
        private final boolean mLimitAdTracking;

        public Info(String id, boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTracking = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTracking;
        }
    }
}
