/*
 * Stand-in for the APK expansion downloader library (outside code, no served package): starts the
 * download service and makes the client's end of its connection, which binds to the service and
 * hands the service's state reports to the client on the main thread.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {

    /** The intent extra that carries the PendingIntent which opens the download screen. */
    public static final String EXTRA_PENDING_INTENT = "EPI";

    /** startDownloadServiceIfRequired's answer when the expansion files are already there. */
    public static final int NO_DOWNLOAD_REQUIRED = 0;

    /** Service to client: the download state changed (arg1: the state). */
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

    /**
     * Starts the download service. No earlier download is on record, so the download locations
     * must first come from the licence check: answers 1 (licence check required).
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        context.startService(new Intent(context, serviceClass).putExtra(EXTRA_PENDING_INTENT, notificationClient));
        return 1;
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private boolean mBound;

            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Every message, whatever its what, goes on to the client as a state change
                    // using arg1. The library's client stub also handles progress and
                    // service-connected messages, and passes progress to onDownloadProgress, which
                    // this handler never calls.
                    client.onDownloadStateChanged(msg.arg1);
                }
            });

            private final ServiceConnection mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            @Override
            public Messenger getMessenger() {
                return mMessenger;
            }

            @Override
            public void connect(Context c) {
                if (!mBound) {
                    mBound = c.bindService(new Intent(c, serviceClass), mConnection, Context.BIND_DEBUG_UNBIND);
                }
            }

            @Override
            public void disconnect(Context c) {
                if (mBound) {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }
        };
    }
}
