package com.nordanix.plugins.AUnityInstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

/**
 * Listens for install referrer broadcasts and fans them out to the receivers registered in the manifest meta-data.
 */
public class GluInstallReferrerBroadcastReceiver extends BroadcastReceiver {

    /**
     * Prefix for the manifest meta-data entries.
     */
    public static final String INSTALL_REFERRER_PREFIX = "com.nordanix.plugins.installreferrer.";

    /**
     * Call the given broadcast receiver.
     *
     * @param receiverClass Broadcast receiver.
     * @param context       Context to call.
     * @param intent        Intent to call.
     * @throws ConstructorException If any errors happened while calling the receiver's default ctor.
     */
    private void callReceiver(final Class<?> receiverClass, final Context context, final Intent intent) throws ConstructorException {
        final BroadcastReceiver receiver;
        try {
            // getConstructor finds only a public no-argument constructor. A new receiver instance
            // is created for each broadcast.
            receiver = (BroadcastReceiver) receiverClass.getConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            throw new ConstructorException(String.format("%s's ctor is not found", receiverClass.getName()), e);
        } catch (InvocationTargetException e) {
            throw new ConstructorException(String.format("%s's ctor failed", receiverClass.getName()), e);
        } catch (InstantiationException e) {
            throw new ConstructorException(String.format("%s's ctor failed", receiverClass.getName()), e);
        } catch (IllegalAccessException e) {
            throw new ConstructorException(String.format("%s's ctor failed", receiverClass.getName()), e);
        }

        // Exceptions thrown by the target's onReceive are not caught. They propagate out of
        // onReceive below and skip the remaining receivers.
        receiver.onReceive(context, intent);
    }

    /**
     * Retrieve the install referrer classes from the current application's manifest entry.
     *
     * @param context Context to refer to.
     * @return Names of the install referrer classes that should receive the install referrer broadcast.
     */
    private Set<String> getInstallReferrers(final Context context) {
        // A HashSet removes duplicates, so a class listed under several keys is called once. Call
        // order is unspecified.
        final Set<String> ret = new HashSet<>();
        final ApplicationInfo applicationInfo;
        try {
            applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            final String msg = String.format("Failed to find package name: %s", context.getPackageName());
            logError(msg, e);
            // Looking up the app's own package is expected to succeed. A failure is logged and
            // rethrown unchecked, which aborts the whole broadcast.
            throw new IllegalStateException(msg, e);
        }

        final Bundle bundle = applicationInfo.metaData;
        // An application with no meta-data forwards the broadcast to no one.
        if (bundle == null) {
            return ret;
        }
        for (String key : bundle.keySet()) {
            // Only the prefix decides; the rest of the key is ignored, and the value is taken as
            // the receiver class name.
            if (key.startsWith(INSTALL_REFERRER_PREFIX)) {
                ret.add(bundle.getString(key));
            }
        }

        return ret;
    }

    /**
     * Logs a error message.
     *
     * @param message Message to log.
     */
    private void logError(final String message) {
        Log.e(getClass().getName(), message);
    }

    /**
     * Logs a error message. The error itself is not logged.
     *
     * @param message Message to include in log.
     * @param error   Error that caused the message.
     */
    private void logError(final String message, final Throwable error) {
        logError(message);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Set<String> receiverClasses = getInstallReferrers(context);

        for (String receiverClassName : receiverClasses) {
            final Class<?> receiverClass;
            try {
                receiverClass = Class.forName(receiverClassName);
            } catch (ClassNotFoundException e) {
                // Classes that aren't present are skipped silently.
                continue;
            }

            try {
                callReceiver(receiverClass, context, intent);
            } catch (ConstructorException e) {
                // A receiver that cannot be constructed is logged and skipped, and the rest are
                // still called.
                logError(String.format("Failed to instantiate %s", receiverClassName), e);
            }
        }
    }

    /**
     * Thrown when the default ctor for the install receiver fails.
     */
    private static class ConstructorException extends Exception {

        /**
         * Instantiates a new ConstructorException instance with the given message and the
         * given underlying cause.
         *
         * @param message Message to explain what error this is.
         * @param cause   Cause of this exception.
         */
        public ConstructorException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
