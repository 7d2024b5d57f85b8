/*
 * Plugs AdColony into the VideoAdsManager flow. initCore configures the SDK with every known zone
 * and registers for rewards, preloadCore reports whether a placement's zone has a video ready, and
 * showCore plays it. AdColony's callbacks are turned into the base class's started, finished,
 * failed and reward reports. The placement being played is kept in mShowing from showCore until
 * the attempt-finished callback, since the callbacks name only the ad and not the placement.
 */
package com.nordanix.plugins.aads.video;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.SimpleReward;
import com.nordanix.plugins.aads.util.Common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Allows showing video ads from AdColony. A placement plays in its own zone, else in the default
 * zone; the reward of a watched video is handed out as the placement's item, else the default
 * item.
 */
public class AdColonyManager extends VideoAdsManager implements AdColonyAdListener, AdColonyV4VCListener {
  /**
   * Source name passed with every report and every reward.
   */
  private static final String SOURCE = "adcolony";

  private final AAdsPlatformEnvironment mPlatformEnvironment;
  private final String mAppId;
  private final String mDefaultZone;
  private final Map<String, String> mZones;
  private final String mDefaultRewardItem;
  private final Map<String, String> mRewardItems;
  private final String mCustomId;

  /**
   * Placement of the video being shown, or null when none is.
   */
  private String mShowing;

  public AdColonyManager(AAdsPlatformEnvironment platformEnvironment, String appId, String defaultZone,
                         Map<String, String> zoneMapping, String defaultRewardItem,
                         Map<String, String> rewardMapping, String customId) {
    // The logger comes from a static method because no instance member may be used before the
    // super call.
    super(getLogger());

    // Only the environment and appId are required; the default zone, reward item and custom id may
    // be null.
    Common.require(platformEnvironment != null, "platformEnvironment == null");
    Common.require(appId != null, "appId == null");

    mPlatformEnvironment = platformEnvironment;
    mAppId = appId;
    mDefaultZone = defaultZone;
    // Copied, so later changes to the caller's maps do not reach this object; both maps must be
    // non-null.
    mZones = new HashMap<String, String>(zoneMapping);
    mDefaultRewardItem = defaultRewardItem;
    mRewardItems = new HashMap<String, String>(rewardMapping);
    mCustomId = customId;
  }

  private static XLogger getLogger() {
    return XLoggerFactory.getXLogger(AdColonyManager.class);
  }

  // Public methods

  @Override
  public void onAdColonyAdStarted(AdColonyAd ad) {
    onVideoStarted(SOURCE, mShowing);
  }

  @Override
  public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
    // Read and cleared before reporting, so no placement counts as showing afterwards, whatever
    // the result.
    String placement = mShowing;
    mShowing = null;
    if (ad.shown()) {
      onVideoFinished(SOURCE, placement, true);
    } else {
      onVideoFailed(SOURCE, placement, new Exception("Video not shown"));
    }
  }

  @Override
  public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
    // Only a successful reward arriving while a placement is being shown is handed out; the item
    // comes from that placement's mapping, else the default item.
    if (reward.success() && mShowing != null) {
      String item = mRewardItems.get(mShowing);
      onVideoRewardReceived(new SimpleReward(SOURCE, reward.getAmount(), item != null ? item : mDefaultRewardItem));
    }
  }

  // Protected methods

  @Override
  protected void initCore() {
    // A set, so a zone used by several placements is configured only once.
    Set<String> zones = new HashSet<String>(mZones.values());
    if (mDefaultZone != null) {
      zones.add(mDefaultZone);
    }
    // Uses the current activity, so an activity must be on screen when init runs.
    AdColony.configure(mPlatformEnvironment.getCurrentActivity(), "", mAppId, zones.toArray(new String[zones.size()]));
    if (mCustomId != null) {
      AdColony.setCustomID(mCustomId);
    }
    AdColony.addV4VCListener(this);
  }

  @Override
  protected void destroyCore() {
    AdColony.removeV4VCListener(this);
  }

  @Override
  protected void preloadCore(String placement) {
    String zone = getZone(placement);
    // Only the status "active" counts as a ready video; any other status reports a failure that
    // names the zone.
    if ("active".equals(AdColony.statusForZone(zone))) {
      onVideoPreloaded(SOURCE, placement);
    } else {
      onVideoFailed(SOURCE, placement, new Exception("No video in zone " + zone));
    }
  }

  @Override
  protected void showCore(String placement) {
    // Set before show so that the start and reward callbacks can name the placement.
    mShowing = placement;
    new AdColonyV4VCAd(getZone(placement)).withListener(this).show();
  }

  // Private methods

  private String getZone(String placement) {
    String zone = mZones.get(placement);
    // With mapping {level_end=z1} and default z0, "level_end" plays in z1 and "menu" in z0;
    // without a default, an unmapped placement gets null.
    return zone != null ? zone : mDefaultZone;
  }
}
