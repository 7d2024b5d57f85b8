/*
 * Adapts TapjoyGlu video ads to VideoAdsManager. initCore registers this object as TapjoyGlu's
 * callbacks, and every event is rebroadcast through the base class with the source "tapjoy". Two
 * flags track whether a preload or a show was requested. Preloaded, started, finished and failed
 * events pass only in the matching phase, and a failure or finish clears both flags. Clicks and
 * rewards are always forwarded.
 */
package com.nordanix.plugins.aads.video;

import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.tapjoy.TapjoyGlu;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Allows showing video ads from Tapjoy.
 * 
 */
public class TapjoyVideoManager extends VideoAdsManager implements VideoAdsManager.Callbacks {
  private static final String SOURCE = "tapjoy";

  /**
   * Set by preloadCore and cleared by showCore, by a failure or by a finish.
   */
  private boolean mPreloading;
  private boolean mShowing;

  public TapjoyVideoManager() {
    super(getLogger());
  }

  private static XLogger getLogger() {
    return XLoggerFactory.getXLogger(TapjoyVideoManager.class);
  }

  // Public methods

  @Override
  public void onVideoPreloaded(String source, String placement) {
    if (mPreloading) {
      // Replaces whatever source arrives with SOURCE.
      super.onVideoPreloaded(SOURCE, placement);
    }
  }

  @Override
  public void onVideoStarted(String source, String placement) {
    if (mShowing) {
      super.onVideoStarted(SOURCE, placement);
    }
  }

  @Override
  public void onVideoFailed(String source, String placement, Throwable error) {
    // A failure is accepted in either phase. The flags are cleared first, so a repeated failure is
    // dropped.
    if (mPreloading || mShowing) {
      mPreloading = false;
      mShowing = false;

      super.onVideoFailed(SOURCE, placement, error);
    }
  }

  @Override
  public void onVideoFinished(String source, String placement, boolean watched) {
    if (mShowing) {
      mPreloading = false;
      mShowing = false;

      super.onVideoFinished(SOURCE, placement, watched);
    }
  }

  @Override
  public void onVideoClicked(String source, String placement) {
    super.onVideoClicked(SOURCE, placement);
  }

  @Override
  public void onVideoRewardReceived(Reward reward) {
    super.onVideoRewardReceived(reward);
  }

  // Protected methods

  @Override
  protected void initCore() {
    TapjoyGlu.setVideoAdsCallbacks(this);
  }

  @Override
  protected void destroyCore() {
    TapjoyGlu.setVideoAdsCallbacks(null);
  }

  @Override
  protected void preloadCore(String placement) {
    mPreloading = true;
    TapjoyGlu.preloadVideoAd(placement);
  }

  @Override
  protected void showCore(String placement) {
    // Clearing mPreloading means a preloaded event that arrives late, after the show has started,
    // is ignored.
    mPreloading = false;
    mShowing = true;
    TapjoyGlu.showVideoAd(placement);
  }
}
