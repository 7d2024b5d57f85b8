/*
 * Video callbacks in which every method does nothing, shared through the single INSTANCE; the
 * private constructor prevents creating other instances.
 */
package com.nordanix.plugins.aads.video;

import com.nordanix.plugins.aads.Reward;

/**
  * No-op video ads manager callbacks.
  *
  */
public class EmptyCallbacks implements VideoAdsManager.Callbacks {
  /**
   * Can be passed wherever a non-null Callbacks is needed but the events should be ignored.
   */
  public static final VideoAdsManager.Callbacks INSTANCE = new EmptyCallbacks();

  private EmptyCallbacks() {
  }

  @Override
  public void onVideoPreloaded(String source, String placement) {
  }

  @Override
  public void onVideoStarted(String source, String placement) {
  }

  @Override
  public void onVideoFailed(String source, String placement, Throwable error) {
  }

  @Override
  public void onVideoFinished(String source, String placement, boolean watched) {
  }

  @Override
  public void onVideoRewardReceived(Reward reward) {
  }

  @Override
  public void onVideoClicked(String source, String placement) {
  }
}
