/*
 * Stand-in for the APK expansion downloader library (outside code, no served package): what the
 * download service reports to the screen. The states are this library version's numbers (it has
 * no Wi-Fi states, so those from 10 on are the public library's minus 2).
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    int STATE_PAUSED_BY_REQUEST = 7;
    int STATE_FAILED_UNLICENSED = 13;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
