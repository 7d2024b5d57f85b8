/*
 * Stand-in for the APK expansion downloader library (outside code, no served package): the
 * requests the screen sends to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    void requestPauseDownload();

    void requestContinueDownload();

    /** 1: download over cellular networks too. */
    void setDownloadFlags(int flags);

    /** The client's messenger, to which the service reports its state. */
    void onClientUpdated(Messenger clientMessenger);
}
