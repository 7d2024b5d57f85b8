/*
 * Bridges Flurry's listener events, which are keyed by ad space name, to the placement-keyed
 * callbacks of VideoAdsManager. Each placement maps to an AdSpace, falling back to a default, and
 * has one AdSpaceState that records whether its current video was watched. mAdSpaceToPlacement
 * remembers which placement last fetched or displayed each space, so listener events can be routed
 * back to that placement. preloadCore fetches and showCore displays through FlurryAds into a
 * FrameLayout that initCore creates, so init must run first. Completing the video marks it as
 * watched and may grant a reward; closing the ad reports finished with that flag and then clears
 * it.
 */
package com.nordanix.plugins.aads.video;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.SimpleReward;
import com.nordanix.plugins.aads.util.Common;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Allows showing video ads from Flurry.
 * 
 */
public class FlurryClipsManager extends VideoAdsManager implements FlurryAdListener {
  /**
   * Reported as the source on every callback this manager raises.
   */
  private static final String SOURCE = "flurry";

  private final XLogger mLog = getLogger();

  private final AAdsPlatformEnvironment mPlatformEnvironment;
  /**
   * May be null. In that case a placement without an explicit mapping fails with "No mapping".
   */
  private final AdSpace mDefaultAdSpace;
  /**
   * Copied in the constructor, so later changes to the caller's map do not affect lookups.
   */
  private final Map<String, AdSpace> mPlacementToAdSpace;
  /**
   * One state per placement, created lazily by findStateByPlacement.
   */
  private final Map<String, AdSpaceState> mPlacementToState;
  /**
   * The placement that last fetched or displayed each ad space.
   */
  private final Map<String, String> mAdSpaceToPlacement;

  /**
   * Created in initCore and passed to Flurry for both fetching and displaying ads; it is null
   * before init.
   */
  private ViewGroup mViewGroup;

  public FlurryClipsManager(AAdsPlatformEnvironment platformEnvironment,
                            AdSpace defaultAdSpace,
                            Map<String, AdSpace> placementToAdSpace) {
    super(getLogger());

    Common.require(platformEnvironment != null, "platformEnvironment == null");
    Common.require(placementToAdSpace != null, "placementToAdSpace == null");

    mPlatformEnvironment = platformEnvironment;
    mDefaultAdSpace = defaultAdSpace;
    mPlacementToAdSpace = new HashMap<String, AdSpace>(placementToAdSpace);
    mPlacementToState = new HashMap<String, AdSpaceState>();
    mAdSpaceToPlacement = new HashMap<String, String>();
  }

  private static XLogger getLogger() {
    return XLoggerFactory.getXLogger(FlurryClipsManager.class);
  }

  // Public methods

  @Override
  public boolean shouldDisplayAd(String adSpace, FlurryAdType type) {
    // Accepts every ad Flurry offers, for any space and any type.
    return true;
  }

  @Override
  public void onAdClosed(String adSpace) {
    mLog.entry(adSpace);

    // The local state keeps watched after resetState stores a cleared copy, so finished reports
    // whether completion arrived before the close.
    AdSpaceState state = findStateByAdSpace(adSpace);
    if (state != null) {
      resetState(state);

      onVideoFinished(SOURCE, state.placement, state.watched);
    }
  }

  @Override
  public void onApplicationExit(String adSpace) {
    mLog.entry(adSpace);
  }

  @Override
  public void onRendered(String adSpace) {
    mLog.entry(adSpace);
  }

  @Override
  public void onRenderFailed(String adSpace) {
    mLog.warn("onRenderFailed({})", adSpace);

    AdSpaceState state = findStateByAdSpace(adSpace);
    if (state != null) {
      resetState(state);

      // Flurry gives no cause for the failure, so the callback name is wrapped as the error.
      onVideoFailed(SOURCE, state.placement, new Exception("onRenderFailed"));
    }
  }

  @Override
  public void spaceDidReceiveAd(String adSpace) {
    mLog.entry(adSpace);

    // Does not change any state; it only reports that the placement is ready to show.
    AdSpaceState state = findStateByAdSpace(adSpace);
    if (state != null) {
      onVideoPreloaded(SOURCE, state.placement);
    }
  }

  @Override
  public void spaceDidFailToReceiveAd(String adSpace) {
    mLog.warn("spaceDidFailToReceiveAd({})", adSpace);

    AdSpaceState state = findStateByAdSpace(adSpace);
    if (state != null) {
      resetState(state);

      onVideoFailed(SOURCE, state.placement, new Exception("spaceDidFailToReceiveAd"));
    }
  }

  @Override
  public void onAdClicked(String adSpace) {
    mLog.entry(adSpace);
  }

  @Override
  public void onAdOpened(String adSpace) {
    mLog.entry(adSpace);

    AdSpaceState state = findStateByAdSpace(adSpace);
    if (state != null) {
      onVideoStarted(SOURCE, state.placement);
    }
  }

  @Override
  public void onVideoCompleted(String adSpace) {
    mLog.entry(adSpace);

    AdSpaceState state = findStateByAdSpace(adSpace);
    if (state != null) {
      // Stores watched = true so that the later onAdClosed reports the video as watched. A reward
      // is raised only when an item is set and the amount is positive; an amount of 0 grants
      // nothing.
      state = updateState(state.watched(true));
      if ((state.adSpace.rewardItem != null) && (state.adSpace.rewardAmount > 0)) {
        onVideoRewardReceived(new SimpleReward(SOURCE,
                                               state.adSpace.rewardAmount,
                                               state.adSpace.rewardItem));
      }
    }
  }

  // Protected methods

  @Override
  protected void initCore() {
    FlurryAds.setAdListener(this);
    // Uses the activity that is current at init time as the layout's context.
    mViewGroup = new FrameLayout(mPlatformEnvironment.getCurrentActivity());
  }

  @Override
  protected void destroyCore() {
    // After clearing, late listener events find no state and are only logged.
    mPlacementToState.clear();
    mAdSpaceToPlacement.clear();

    if (mViewGroup != null) {
      // Detaches the container from any parent it was placed in.
      ViewManager parent = (ViewManager)mViewGroup.getParent();
      if (parent != null) {
        parent.removeView(mViewGroup);
      }
    }

    FlurryAds.setAdListener(null);
  }

  @Override
  protected void preloadCore(String placement) {
    // A null placement becomes "", so it can still key the maps and appear in the message.
    placement = Strings.nullToEmpty(placement);

    AdSpaceState state = findStateByPlacement(placement);

    // Null only when the placement has no mapping and there is no default ad space.
    if (state == null) {
      onVideoFailed(SOURCE, placement, new IllegalStateException(String.format("No mapping for placement '%s'", placement)));
    } else {
      try {
        state = updateState(state);
        // Makes this placement the owner of the space; if two placements share a space, the later
        // request receives the space's events.
        mAdSpaceToPlacement.put(state.adSpace.adSpace, placement);

        Context context = mPlatformEnvironment.getCurrentActivity();

        // The outcome arrives later through spaceDidReceiveAd or spaceDidFailToReceiveAd.
        FlurryAds.fetchAd(context, state.adSpace.adSpace, mViewGroup, FlurryAdSize.FULLSCREEN);
      } catch (RuntimeException e) {
        // The state is read again from the map and its watched flag is cleared before the failure
        // is reported.
        state = findStateByPlacement(placement);

        resetState(state);

        onVideoFailed(SOURCE, placement, e);
      }
    }
  }

  @Override
  protected void showCore(String placement) {
    placement = Strings.nullToEmpty(placement);

    AdSpaceState state = findStateByPlacement(placement);

    if (state == null) {
      onVideoFailed(SOURCE, placement, new IllegalStateException(String.format("No mapping for placement '%s'", placement)));
    } else {
      try {
        state = updateState(state);
        mAdSpaceToPlacement.put(state.adSpace.adSpace, placement);
        // Progress is reported back through the listener methods above, which are routed by the
        // ownership recorded just before this call.
        FlurryAds.displayAd(mPlatformEnvironment.getCurrentActivity(), state.adSpace.adSpace, mViewGroup);
       } catch (RuntimeException e) {
        state = findStateByPlacement(placement);

        resetState(state);

        onVideoFailed(SOURCE, placement, e);
      }
    }
  }

  // Private methods

  private AdSpaceState findStateByPlacement(String placement) {
    // A state is created and stored on first use for any placement that resolves to an ad space.
    AdSpaceState ret = mPlacementToState.get(placement);
    if (ret == null) {
      AdSpace adSpace = getAdSpace(placement);
      if (adSpace == null) {
        ret = null;
      } else {
        ret = updateState(new AdSpaceState(adSpace, placement, false));
      }
    }

    return ret;
  }

  /**
   * Flurry reports events by ad space, so this takes the placement that last fetched or displayed
   * that space; placements sharing one space each get the answers to their own requests. Returns
   * null and logs when no placement has used the space yet.
   */
  private AdSpaceState findStateByAdSpace(String adSpace) {
    AdSpaceState ret = mPlacementToState.get(mAdSpaceToPlacement.get(adSpace));

    if (ret == null) {
      mLog.error("Did not find ad space {}", adSpace);
    }

    return ret;
  }

  /**
   * An explicit mapping wins; otherwise the default is used, which may be null.
   */
  private AdSpace getAdSpace(String placement) {
    AdSpace ret = mPlacementToAdSpace.get(placement);
    if (ret == null) {
      ret = mDefaultAdSpace;
    }

    return ret;
  }

  /**
   * Only the watched flag is cleared; the placement's entry and ad space mapping stay, so the next
   * request reuses them.
   */
  private void resetState(AdSpaceState state) {
    state = state.watched(false);
    updateState(state);
  }

  /**
   * Keyed by placement, replacing any earlier state for that placement.
   */
  private AdSpaceState updateState(AdSpaceState state) {
    mPlacementToState.put(state.placement, state);

    return state;
  }

  // Inner classes

  public static class AdSpace {
    /**
     * The Flurry ad space name, used both for requests and to match listener events.
     */
    public final String adSpace;
    /**
     * A reward is raised only when this is greater than 0 and rewardItem is non-null.
     */
    public final int rewardAmount;
    public final String rewardItem;

    public AdSpace(String adSpace, int rewardAmount, String rewardItem) {
      this.adSpace = adSpace;
      this.rewardAmount = rewardAmount;
      this.rewardItem = rewardItem;
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(getClass())
          .add("adSpace", adSpace)
          .add("rewardAmount", rewardAmount)
          .add("rewardItem", rewardItem)
          .toString();
    }
  }

  /**
   * Immutable; changes produce a new instance that updateState stores in place of the old one.
   */
  private static class AdSpaceState {
    public final AdSpace adSpace;
    public final String placement;
    public final boolean watched;

    public AdSpaceState(AdSpace adSpace, String placement, boolean watched) {
      this.adSpace = adSpace;
      this.placement = placement;
      this.watched = watched;
    }

    /**
     * Returns this when the flag is unchanged, and otherwise a copy with the new value.
     */
    public AdSpaceState watched(boolean watched) {
      if (watched == this.watched) {
        return this;
      } else {
        return new AdSpaceState(adSpace, placement, watched);
      }
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(getClass())
          .add("adSpace", adSpace)
          .add("placement", placement)
          .add("watched", watched)
          .toString();
    }
  }
}
