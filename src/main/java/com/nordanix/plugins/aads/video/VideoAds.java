package com.nordanix.plugins.aads.video;

import android.app.Activity;
import android.content.Intent;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.OfferWallData;
import com.nordanix.plugins.aads.util.Common;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Allows showing video ads. In initialization a video ads manager and a list of offer walls can be
 * provided.
 * If there is at most one video ads manager or offer wall in total,
 * invoking the {@link #launchScreen} method directly launches the first offer wall, or shows the
 * video when there is no offer wall.
 * If there are multiple video ad networks and/or offer wall networks, a separate screen to choose
 * a network is launched.
 * 
 */
public class VideoAds {
  public interface Callbacks extends VideoAdsManager.Callbacks {
    void onCloseVideoAds();
    void onLaunchingOfferWall(int offerWallIndex);
  }

  private static final XLogger sLog = XLoggerFactory.getXLogger(VideoAds.class);

  private static boolean sInitialized;
  private static AAdsPlatformEnvironment sPlatformEnvironment;
  private static Callbacks sCallbacks;
  private static VideoAdsManager sVideoAdsManager;
  private static List<OfferWallData> sOfferWalls;
  private static String sVideoAdsCurrencyIconMedium;
  private static String sVideoAdsCurrencyIconSmall;

  // Public static methods

  public static void init(AAdsPlatformEnvironment platformEnvironment,
                          Callbacks callbacks,
                          boolean debug,
                          VideoAdsManager videoAdsManager,
                          List<OfferWallData> offerWalls,
                          String videoAdsCurrencyIconMedium,
                          String videoAdsCurrencyIconSmall) {

    sLog.entry(platformEnvironment, callbacks, debug,
               videoAdsManager, offerWalls, videoAdsCurrencyIconMedium,
               videoAdsCurrencyIconSmall);

    // A second init is ignored, not applied, so destroy must come first to change settings.
    if (sInitialized) {
      sLog.warn("Already initialized - ignore");
    } else {
      reset();
  
      Common.require(platformEnvironment != null, "platformEnvironment == null");
      Common.require(callbacks != null, "callbacks == null");
  
      sPlatformEnvironment = platformEnvironment;
      sCallbacks = callbacks;
  
      sVideoAdsCurrencyIconMedium = videoAdsCurrencyIconMedium;
      sVideoAdsCurrencyIconSmall = videoAdsCurrencyIconSmall;

      sVideoAdsManager = videoAdsManager;
      if (sVideoAdsManager != null) {
        sVideoAdsManager.addCallbacks(sCallbacks);
      }
  
      // A copy is made; a null offer wall list causes an exception here, after the earlier fields
      // are already set but before the initialized flag is set.
      sOfferWalls = new ArrayList<OfferWallData>(offerWalls);
  
      sInitialized = true;
    }
  }

  public static void destroy() {
    sLog.entry();

    // The manager is torn down even when not initialized, because init may have set it and then
    // thrown before finishing.
    if (sVideoAdsManager != null) {
      sVideoAdsManager.removeCallbacks(sCallbacks);
      sVideoAdsManager.destroy();
      sVideoAdsManager = null;
    }

    if (!sInitialized) {
      sLog.debug("Not initialized - ignore");
    } else {
      reset();
    }
  }

  public static void launchScreen() {
    sLog.entry();

    assertInitialized();

    // One button for the video ads manager plus one per offer wall; with 0 or 1 buttons the
    // chooser screen is skipped and that one choice is taken directly.
    int buttonCount = 0;
    buttonCount += (getVideoAdsManager() == null) ? 0 : 1;
    buttonCount += sOfferWalls.size();
    if (buttonCount > 1) {
      Activity activity = sPlatformEnvironment.getCurrentActivity();

      Intent intent = new Intent(activity, VideoAdsActivity.class);

      ArrayList<String> offerWallIcons = new ArrayList<String>();
      for (OfferWallData offer : sOfferWalls) {
        offerWallIcons.add(offer.getIcon());
      }
      intent.putStringArrayListExtra(VideoAdsActivity.ARGUMENT_OFFERWALL_ICONS,
                                     offerWallIcons);
      intent.putExtra(VideoAdsActivity.ARGUMENT_CURRENCY_ICON_MEDIUM, sVideoAdsCurrencyIconMedium);
      intent.putExtra(VideoAdsActivity.ARGUMENT_CURRENCY_ICON_SMALL, sVideoAdsCurrencyIconSmall);

      activity.startActivity(intent);
    } else if (sOfferWalls.isEmpty()) {
      // With no offer wall the video is shown directly.
      doShow(null);
    } else {
      launchOfferWall(0);
    }
  }

  public static void preload() {
    sLog.entry();

    doPreload(null);
  }

  public static void preload(String placement) {
    sLog.entry(placement);

    doPreload(placement);
  }

  public static void show() {
    sLog.entry();

    doShow(null);
  }

  public static void show(String placement) {
    sLog.entry(placement);

    doShow(placement);
  }

  // Package protected static methods

  static VideoAdsManager getVideoAdsManager() {
    return sVideoAdsManager;
  }

  static Callbacks getCallbacks() {
    return sCallbacks;
  }

  static void launchOfferWall(int offerWallIndex) {
    // The listener is told before the wall launches; a bad index throws after this notification.
    getCallbacks().onLaunchingOfferWall(offerWallIndex);

    OfferWallData data = sOfferWalls.get(offerWallIndex);
    data.getOfferWall().launchOfferWall();
  }

  // Private static methods

  private static void doPreload(String placement) {
    assertInitialized();

    // Null and empty placements are both mapped to "default" before reaching the manager.
    if (placement == null || placement.length() == 0) {
      placement = "default";
    }

    // Without a manager, failure is reported through the callbacks with a null source instead of
    // throwing.
    if (getVideoAdsManager() == null) {
      getCallbacks().onVideoFailed(null, placement, new IllegalStateException("No video ads"));
    } else {
      getVideoAdsManager().preload(placement);
    }
  }

  private static void doShow(String placement) {
    assertInitialized();

    if (placement == null || placement.length() == 0) {
      placement = "default";
    }

    if (getVideoAdsManager() == null) {
      getCallbacks().onVideoFailed(null, placement, new IllegalStateException("No video ads"));
    } else {
      getVideoAdsManager().show(placement);
    }
  }

  private static void assertInitialized() {
    if (!sInitialized) {
      String m = String.format("%s is not initialized", VideoAds.class.getSimpleName());
      throw new IllegalStateException(m);
    }
  }

  /**
   * Clears everything except the offer wall list, which is replaced on the next init.
   */
  private static void reset() {
    sInitialized = false;
    sPlatformEnvironment = null;
    sCallbacks = null;
    sVideoAdsManager = null;

    sVideoAdsCurrencyIconMedium = null;
    sVideoAdsCurrencyIconSmall = null;
  }
}
