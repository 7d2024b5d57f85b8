/*
 * Stand-in for the APK expansion downloader library (outside code, no served package): what the
 * download service reports to the screen. The states are this library version's numbers (it has
 * no Wi-Fi states, so those from 10 on are the public library's minus 2).
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    int STATE_IDLE = 1;
    int STATE_FETCHING_URL = 2;
    int STATE_CONNECTING = 3;
    int STATE_DOWNLOADING = 4;
    int STATE_COMPLETED = 5;
    int STATE_PAUSED_BY_REQUEST = 7;
    int STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION = 8;
    int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 9;
    int STATE_PAUSED_ROAMING = 10;
    int STATE_PAUSED_SDCARD_UNAVAILABLE = 12;
    int STATE_FAILED_UNLICENSED = 13;
    int STATE_FAILED_FETCHING_URL = 14;
    int STATE_FAILED_CANCELED = 16;
    int STATE_FAILED = 17;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
