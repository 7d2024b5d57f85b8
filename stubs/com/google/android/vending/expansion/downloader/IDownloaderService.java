/*
 * Stand-in for the APK expansion downloader library (outside code, no served package): the
 * requests the screen sends to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /** Download flag: download over cellular networks too. */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    /** FLAGS_DOWNLOAD_OVER_CELLULAR or none. */
    void setDownloadFlags(int flags);

    /** The client's messenger, to which the service reports its state. */
    void onClientUpdated(Messenger clientMessenger);
}
