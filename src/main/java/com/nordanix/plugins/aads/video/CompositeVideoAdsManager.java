/*
 * Tries a list of video ad managers in order for each placement, falling through to the next one
 * when a preload fails, and reports failure only after every manager has failed. Each placement's
 * position in the list is kept in mStates as an immutable PlacementState, where -1 means no
 * manager has been tried yet. preloadCore starts the walk, and showCore shows through the manager
 * at the current position. CallbacksImpl receives every child's events and either forwards them or
 * advances to the next child. Managers must be added before init, because initCore initializes and
 * registers with only the managers present at that time.
 */
package com.nordanix.plugins.aads.video;

import com.nordanix.plugins.aads.Reward;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Combines multiple video ad networks.
 * 
 */
public class CompositeVideoAdsManager extends VideoAdsManager {
  private final XLogger mLog = getLogger();
  /**
   * Managers are kept in priority order, and PlacementState.adIndex indexes into this list.
   */
  private final List<VideoAdsManager> mVideoAds = new ArrayList<VideoAdsManager>();
  /**
   * A single stateless forwarder is registered on every child, so all child events reach the same
   * handler.
   */
  private final Callbacks mCallbacks = new CallbacksImpl();

  /**
   * A placement that has no entry here is in its initial state (-1); resetState returns a
   * placement to that state by removing its entry.
   */
  private final Map<String, PlacementState> mStates = new HashMap<String, PlacementState>();

  public CompositeVideoAdsManager() {
    super(getLogger());
  }

  private static XLogger getLogger() {
    return XLoggerFactory.getXLogger(CompositeVideoAdsManager.class);
  }

  public void add(VideoAdsManager videoAds) {
    mVideoAds.add(videoAds);
  }

  // Protected methods

  @Override
  protected void initCore() {
    for (VideoAdsManager videoAds : mVideoAds) {
      videoAds.init();
      videoAds.addCallbacks(mCallbacks);
    }
  }

  @Override
  protected void destroyCore() {
    for (VideoAdsManager videoAds : mVideoAds) {
      if (mCallbacks != null) {
        videoAds.removeCallbacks(mCallbacks);
      }
      videoAds.destroy();
    }
  }

  @Override
  protected void preloadCore(String placement) {
    PlacementState state = getState(placement);

    // This should be the initial state
    Preconditions.checkState(state.adIndex == -1, "state.adIndex != -1");

    // The null source and error only surface when the list is empty: the index moves from -1 to 0,
    // and 0 >= size 0 reports failure immediately.
    preloadNextAd(null, placement, null);
  }

  @Override
  protected void showCore(String placement) {
    PlacementState state = getState(placement);

    // An ad must have been preloaded
    Preconditions.checkState(state.adIndex >= 0,
                             "video ad is not preloaded");

    // This is the manager last asked to preload; the code does not check that it actually reported
    // the ad as preloaded.
    VideoAdsManager videoAds = mVideoAds.get(state.adIndex);
    videoAds.show(placement);
  }

  // Private methods

  private void preloadNextAd(String source, String placement, Throwable error) {
    // The new index is stored before the child is called, so a failure the child reports
    // synchronously from preload advances from the correct position.
    PlacementState state = getState(placement).incAdIndex();
    updateState(state);

    // Example with two managers: the first attempt uses index 0; it fails, so index 1 is tried;
    // that fails too, index 2 >= 2 is reached, and the failure carries the source and error of
    // manager 1.
    if (state.adIndex >= mVideoAds.size()) {
      // No more video ads - ad not available
      mLog.debug("No video ads available");

      // Clearing the state lets a later preload pass the -1 precondition again.
      resetState(placement);

      onVideoFailed(source, placement, error);
    } else {
      // Try next ad
      final VideoAdsManager videoAds = mVideoAds.get(state.adIndex);
      videoAds.preload(placement);
    }
  }

  private void resetState(String placement) {
    mStates.remove(placement);
  }

  /**
   * Never returns null; a missing state is created at -1 and stored.
   */
  private PlacementState getState(String placement) {
    PlacementState ret = mStates.get(placement);
    if (ret == null) {
      ret = updateState(PlacementState.initial(placement));
    }

    return ret;
  }

  private PlacementState updateState(PlacementState state) {
    mStates.put(state.placement, state);

    return state;
  }


  // Inner classes

  private class CallbacksImpl implements Callbacks {
    @Override
    public void onVideoPreloaded(String source, String placement) {
      CompositeVideoAdsManager.this.onVideoPreloaded(source, placement);
    }

    @Override
    public void onVideoStarted(String source, String placement) {
      CompositeVideoAdsManager.this.onVideoStarted(source, placement);
    }

    @Override
    public void onVideoFailed(String source, String placement, Throwable error) {
      // A failure while showing is final and is not retried on another network. A failure during
      // preload moves on to the next manager.
      if (isShowing(placement)) {
        resetState(placement);
        CompositeVideoAdsManager.this.onVideoFailed(source, placement, error);
      } else {
        // Try next ad
        preloadNextAd(source, placement, error);
      }
    }

    @Override
    public void onVideoFinished(String source, String placement, boolean watched) {
      // Finishing clears the placement, so the next preload starts again from the first manager.
      resetState(placement);

      CompositeVideoAdsManager.this.onVideoFinished(source, placement, watched);
    }

    @Override
    public void onVideoRewardReceived(Reward reward) {
      CompositeVideoAdsManager.this.onVideoRewardReceived(reward);
    }

    @Override
    public void onVideoClicked(String source, String placement) {
      CompositeVideoAdsManager.this.onVideoClicked(source, placement);
    }
  }

  /**
   * Immutable cursor for one placement; every change produces a new instance, which must be stored
   * through updateState.
   */
  private static class PlacementState {
    public final String placement;
    public final int adIndex;

    private PlacementState(String placement, int adIndex) {
      this.placement = placement;
      this.adIndex = adIndex;
    }

    public static PlacementState initial(String placement) {
      return new PlacementState(placement, -1);
    }

    /**
     * Returns the same instance when the index is unchanged.
     */
    public PlacementState adIndex(int adIndex) {
      if (adIndex == this.adIndex) {
        return this;
      } else {
        return new PlacementState(placement, adIndex);
      }
    }

    public PlacementState incAdIndex() {
      return new PlacementState(placement, adIndex + 1);
    }

    @Override
    public String toString() {
      // omitNullValues drops the placement field from the output when it is null.
      return MoreObjects.toStringHelper(getClass())
          .omitNullValues()
          .add("placement", placement)
          .add("adIndex", adIndex)
          .toString();
    }
  }
}
