/*
 * Stand-in for Amazon Device Messaging (the ADM library comes from no registry): registration
 * answers, by the REGISTRATION broadcast the app's ADMMessageReceiver gets, the id a test set, or
 * the error the service gives when it cannot be reached.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

public class ADM {

    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";

    private static String sServiceId;
    private static String sRegistrationId;
    private final Context mContext;

    public ADM(Context context) {
        mContext = context;
    }

    /** Tests only: the id the service gives from now on (null: the service cannot be reached). */
    public static void setRegistrationId(String id) {
        sServiceId = id;
        sRegistrationId = null;
    }

    public boolean isSupported() {
        // Always true here, whereas the real library reports whether the device supports ADM.
        return true;
    }

    /** The id of the last successful registration, or null. */
    public String getRegistrationId() {
        return sRegistrationId;
    }

    public void startRegister() {
        sRegistrationId = sServiceId;
        Intent intent = new Intent(ACTION_REGISTRATION).addCategory(mContext.getPackageName()).setPackage(mContext.getPackageName());
        if (sServiceId == null) {
            intent.putExtra("error", "SERVICE_NOT_AVAILABLE");
        } else {
            intent.putExtra("registration_id", sServiceId);
        }
        mContext.sendBroadcast(intent);
    }
}
