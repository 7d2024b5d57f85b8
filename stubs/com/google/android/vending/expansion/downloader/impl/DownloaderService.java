/*
 * Stand-in for the APK expansion downloader library's download service (outside code, no served
 * package). It fetches the download locations through the licence check; the licence server's
 * stand-in refuses every request, so the download ends in "failed, unlicensed" and nothing is
 * fetched. It reports its state to the client whose messenger it was last given.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {

    private Messenger mClient;
    private int mState;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                // A continue request only starts the service again, and that reports the same
                // unlicensed failure. The library's service resumes the paused download instead.
                startService(new Intent(DownloaderService.this, DownloaderService.this.getClass()));
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                mClient = (Messenger) msg.obj;
                setState(mState);
                break;
            default:
                // MSG_SET_DOWNLOAD_FLAGS: nothing is downloading, so no network choice to change.
            }
        }
    });

    /** The app's licence key (base64) the licence server's answer is verified with. */
    public abstract String getPublicKey();

    /** The salt that obfuscates the cached licence answer. */
    public abstract byte[] getSALT();

    /** The receiver the retry alarm is sent to. */
    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The licence server answers with the download locations; its stand-in always refuses.
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void setState(int state) {
        mState = state;
        if (mClient != null && state != 0) {
            try {
                mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
            } catch (RemoteException e) {
                Helpers.Log.e("DownloaderService", e.toString());
            }
        }
    }
}
