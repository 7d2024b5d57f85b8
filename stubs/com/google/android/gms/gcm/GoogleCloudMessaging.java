/*
 * Stand-in for Google Cloud Messaging (play-services-gcm, not served): registration answers the
 * id a test set, and otherwise fails as the service does when it cannot be reached.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

    private static String sRegistrationId;

    public static GoogleCloudMessaging getInstance(Context context) {
        // In this stub every call gives a new object, while GoogleCloudMessaging.getInstance hands
        // back one shared instance.
        return new GoogleCloudMessaging();
    }

    /** Tests only: the id the service gives from now on (null: the service cannot be reached). */
    public static void setRegistrationId(String id) {
        sRegistrationId = id;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IllegalArgumentException("No senderIds");
        }
        if (sRegistrationId == null) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return sRegistrationId;
    }
}
