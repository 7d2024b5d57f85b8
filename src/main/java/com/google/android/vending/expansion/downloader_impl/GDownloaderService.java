/*
 * Configures the downloader library's service for this game. The licence public key is read from
 * the app's properties on every call, the salt is a fixed array returned as is, and retry alarms
 * are sent to GDownloaderAlarmReceiver, which starts this same service again.
 */
package com.google.android.vending.expansion.downloader_impl;

import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The service that downloads the game's expansion file: the downloader library's service with
 * the game's licence key (the setting APP_PUBLIC_KEY) and salt.
 */
public class GDownloaderService extends DownloaderService {

  private static final byte[] SALT = new byte[] { 7, 42, -12, -1, 54, 98, -100, -12, 43, 2, -8, -4, 9, 5,
      -106, -107, -33, 45, -1, 84 };

  @Override
  public String getPublicKey() {
    return Helpers.GetProperty(this, "APP_PUBLIC_KEY");
  }

  @Override
  public byte[] getSALT() {
    return SALT;
  }

  @Override
  public String getAlarmReceiverClassName() {
    return GDownloaderAlarmReceiver.class.getName();
  }
}
