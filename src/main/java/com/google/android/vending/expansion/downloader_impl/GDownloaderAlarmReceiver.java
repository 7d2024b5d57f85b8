/*
 * Restarts the expansion-file download when the download service's retry alarm fires. The alarm's
 * intent carries the pending intent, which is passed with GDownloaderService as the service to
 * start.
 */
package com.google.android.vending.expansion.downloader_impl;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;

/**
 * Receives the download service's retry alarm and starts the download again.
 */
public class GDownloaderAlarmReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      // A NameNotFoundException is logged and not rethrown, so the receiver returns normally and
      // no restart happens for this alarm.
      DownloaderClientMarshaller.startDownloadServiceIfRequired(context,
          (PendingIntent) intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT),
          GDownloaderService.class);
    } catch (PackageManager.NameNotFoundException e) {
      Helpers.Log.e("GDownloaderAlarmReceiver", e.toString());
    }
  }
}
