/*
 * Builds and initializes the ad network plugins from a string property map, sharing one platform
 * environment given at construction. Property values are read through small helpers that trim them
 * and treat a blank value as absent, with fallback keys and defaults layered on top. Video ads are
 * assembled in stages: each network builder returns a manager, or null when its properties are
 * missing. The non-null managers are collected in order, wrapped in a composite that is
 * initialized, and handed to VideoAds.init. The other factory methods either construct a plugin
 * and call its init before returning it, or pass their arguments to a static init.
 */
package com.nordanix.plugins.aads;

import android.text.TextUtils;

import com.nordanix.plugins.aads.chartboost.ChartboostGlu;
import com.nordanix.plugins.aads.facebook.FacebookAds;
import com.nordanix.plugins.aads.playhaven.PlayHaven2x;
import com.nordanix.plugins.aads.playhaven.PlayHavenGlu;
import com.nordanix.plugins.aads.sponsorpay.SponsorPay;
import com.nordanix.plugins.aads.trialpay.TrialPay;
import com.nordanix.plugins.aads.util.AdTimer;
import com.nordanix.plugins.aads.util.Common;
import com.nordanix.plugins.aads.util.SimpleAdTimer;
import com.nordanix.plugins.aads.util.StringUtils;
import com.nordanix.plugins.aads.video.AdColonyManager;
import com.nordanix.plugins.aads.video.CompositeVideoAdsManager;
import com.nordanix.plugins.aads.video.FlurryClipsManager;
import com.nordanix.plugins.aads.video.TapjoyVideoManager;
import com.nordanix.plugins.aads.video.VideoAds;
import com.nordanix.plugins.aads.video.VideoAdsManager;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AAdsFactory {

    private final AAdsPlatformEnvironment mPlatformEnvironment;

    public AAdsFactory(AAdsPlatformEnvironment platformEnvironment) {
        // Every plugin built here receives this environment, so a null one is rejected up front
        // rather than when a plugin first uses it.
        Common.require(platformEnvironment != null, "platformEnvironment == null");
        mPlatformEnvironment = platformEnvironment;
    }

    /**
     * Returns the trimmed value, or null when the key is absent or the value is empty after
     * trimming, so a value of only spaces counts as unset.
     */
    private static String getProperty(Map<String, String> properties, String key) {
        String val = properties.get(key);
        return val != null ? Strings.emptyToNull(val.trim()) : null;
    }

    /**
     * Consults fallbackKey only when the first lookup yields null, which includes a blank value
     * stored under key.
     */
    private static String getPropertyWithFallbackKey(Map<String, String> properties, String key, String fallbackKey) {
        String val = getProperty(properties, key);
        if (val == null) {
            val = getProperty(properties, fallbackKey);
        }
        return val;
    }

    private static String getPropertyWithDefault(Map<String, String> properties, String key, String defaultValue) {
        String val = getProperty(properties, key);
        return or(val, defaultValue);
    }

    /**
     * Returns v1 unless it is null; used to pick between a parsed value and a default.
     */
    private static <T> T or(T v1, T v2) {
        return v1 == null ? v2 : v1;
    }

    private static <T> void addIfNotNull(Collection<T> list, T value) {
        if (value != null) {
            list.add(value);
        }
    }
    
    /**
     * Returns null unless an app id is set under either the prefixed or the plain key and at least
     * one zone source is present.
     */
    private static VideoAdsManager createAdColonyManager(AAdsPlatformEnvironment platformEnvironment,
                                                         Map<String, String> properties, String customId) {
        String adColonyAppId             = getPropertyWithFallbackKey(properties, "AADS_ADCOLONY_APPID", "ADCOLONY_APPID");
        String adColonyAdZoneDefault     = getProperty(properties, "ADCOLONY_VIDEO_ZONE_IDS");
        String adColonyAdZoneMapping     = getProperty(properties, "AADS_ADCOLONY_ADZONE_MAPPING");
        // With the default '*;hc', once the '*' entry is pulled out below, 'hc' becomes the
        // catch-all reward.
        String adColonyRewardMapping     = getPropertyWithDefault(properties, "AADS_ADCOLONY_REWARD_MAPPING", "*;hc");

        final AdColonyManager manager;
        if ((adColonyAppId != null) && ((adColonyAdZoneDefault != null) || (adColonyAdZoneMapping != null))) {
            Map<String, String> adZoneMapping    = StringUtils.parseMap(adColonyAdZoneMapping, "\\|", ";");
            // The '*' entry is removed so it serves as the default zone instead of a placement;
            // when it is absent, ADCOLONY_VIDEO_ZONE_IDS supplies the default.
            String adZoneMappingStar             = adZoneMapping.remove("*");

            Map<String, String> rewardMapping    = StringUtils.parseMap(adColonyRewardMapping, "\\|", ";");
            // The same '*' extraction applies to rewards; the remaining entries stay as per-key
            // overrides.
            String rewardMappingStar             = rewardMapping.remove("*");

            manager = new AdColonyManager(platformEnvironment, adColonyAppId, or(adZoneMappingStar, adColonyAdZoneDefault),
                                          adZoneMapping, rewardMappingStar, rewardMapping, customId);
        } else {
            manager = null;
        }
        return manager;
    }

    /**
     * Without AADS_FLURRY_CLIPS_ADSPACE_MAPPING, builds a single default ad space from
     * FLURRY_CLIPS_ADSPACE with an 'hc' reward and no per-placement entries. With it, builds a
     * placement-to-ad-space table whose rewards come from AADS_FLURRY_CLIPS_ADSPACE_REWARDS.
     * Returns null only when neither the mapping nor the single ad space is set.
     */
    private static VideoAdsManager createFlurryClipsManager(AAdsPlatformEnvironment platformEnvironment,
                                                            Map<String, String> properties) {
        String adSpaceMappingProp       = getProperty(properties, "AADS_FLURRY_CLIPS_ADSPACE_MAPPING");
        final FlurryClipsManager manager;
        if (adSpaceMappingProp == null) {
            String adSpace = getProperty(properties, "FLURRY_CLIPS_ADSPACE");
            if (TextUtils.isEmpty(adSpace)) {
                manager = null;
            } else {
                String rewardAmountProp = getPropertyWithDefault(properties, "FLURRY_CLIPS_REWARD_AMOUNT", "1");
                // Throws NumberFormatException when the amount is not an integer; an unset amount
                // means 1.
                int    rewardAmount     = Integer.parseInt(rewardAmountProp);
                FlurryClipsManager.AdSpace defaultAdSpace =
                        new FlurryClipsManager.AdSpace(adSpace, rewardAmount, "hc");
                manager = new FlurryClipsManager(platformEnvironment, defaultAdSpace,
                                                 new HashMap<String, FlurryClipsManager.AdSpace>());
            }
        } else {
            String rewardsProp                     = getProperty(properties, "AADS_FLURRY_CLIPS_ADSPACE_REWARDS");
            Map<String, FlurryClipsManager.AdSpace> rewards = new HashMap<String, FlurryClipsManager.AdSpace>();
            if (rewardsProp != null) {
                // Each row holds three fields: ad space, reward item and amount. For example, the
                // fields x, hc, 5 yield AdSpace(x, 5, hc).
                for (String[] row : StringUtils.parseTable(rewardsProp, "\\|", ";", 3)) {
                    String adSpace = row[0];
                    String item   = row[1];
                    String amount = row[2];
                    // A row missing either the item or the amount gets reward 0 instead of
                    // failing; a non-numeric amount still throws.
                    int rewardAmount = ((!TextUtils.isEmpty(item)) && (!TextUtils.isEmpty(amount)))
                                    ? Integer.parseInt(amount) : 0;
                    rewards.put(adSpace, new FlurryClipsManager.AdSpace(adSpace, rewardAmount, item));
                }
            }

            Map<String, String> adSpaceMapping = StringUtils.parseMap(adSpaceMappingProp, "\\|", ";");
            // The '*' entry becomes the default ad space; without it the default is null.
            String defaultAdSpaceName          = adSpaceMapping.remove("*");
            FlurryClipsManager.AdSpace defaultAdSpace = createAdSpace(defaultAdSpaceName, rewards);

            Map<String, FlurryClipsManager.AdSpace> placementToAdSpace =
                    new HashMap<String, FlurryClipsManager.AdSpace>();
            for (Map.Entry<String, String> kv : adSpaceMapping.entrySet()) {
                placementToAdSpace.put(kv.getKey(), createAdSpace(kv.getValue(), rewards));
            }

            manager = new FlurryClipsManager(platformEnvironment, defaultAdSpace, placementToAdSpace);
        }
        return manager;
    }

    /**
     * Looks the name up in the reward table. A name with no reward row gets a zero reward with an
     * empty item, and a null name yields null.
     */
    private static FlurryClipsManager.AdSpace createAdSpace(String adSpace,
                                                            Map<String, FlurryClipsManager.AdSpace> rewards) {
        FlurryClipsManager.AdSpace space;
        if (adSpace != null) {
            space = rewards.get(adSpace);
            if (space == null) {
                space = new FlurryClipsManager.AdSpace(adSpace, 0, "");
            }
        } else {
            space = null;
        }
        return space;
    }

    /**
     * Enabled only when the property equals 'true' ignoring case; Locale.ENGLISH keeps the
     * lowercasing independent of the device locale. Any other value, or none, returns null.
     */
    private static VideoAdsManager createTapjoyVideoManager(AAdsPlatformEnvironment platformEnvironment,
                                                            Map<String, String> properties) {
        final VideoAdsManager manager;
        String tapjoyVideoAdsEnabledProp = getProperty(properties, "AADS_TAPJOY_VIDEO_ADS_ENABLED");
        if ((tapjoyVideoAdsEnabledProp != null)
            && tapjoyVideoAdsEnabledProp.toLowerCase(Locale.ENGLISH).equals("true")) {
            manager = new TapjoyVideoManager();
        } else {
            manager = null;
        }
        return manager;
    }
    
    /**
     * An empty list yields null rather than an empty composite. Otherwise every manager is added
     * in list order before init is called.
     */
    private static VideoAdsManager createVideoAdsManager(List<VideoAdsManager> videoAdsManagers) {
        final CompositeVideoAdsManager composite;
        if (videoAdsManagers.size() == 0) {
            composite = null;
        } else {
            composite = new CompositeVideoAdsManager();
            for (VideoAdsManager m : videoAdsManagers) {
                composite.add(m);
            }
            composite.init();
        }
        return composite;
    }

    public FacebookAds createFacebookAds(Map<String, String> properties) {
        return createFacebookAds(properties, null);
    }

    /**
     * Throws IllegalArgumentException when either the timeout or the placement mapping cannot be
     * parsed.
     */
    public FacebookAds createFacebookAds(Map<String, String> properties, String testDeviceId) {
        // Read raw, without the trimming that getProperty applies, so surrounding spaces reach
        // parseLong.
        String timeoutProperty = properties.get("AADS_FACEBOOK_INTERSTITIAL_TIMEOUT_SECONDS");
        long timeout;
        try {
            // The default passed is 20 * 60 = 1200 seconds; the timer below takes milliseconds, so
            // 1200 becomes 1,200,000.
            timeout = StringUtils.parseLong(timeoutProperty, 20 * 60);
        } catch (NumberFormatException e) {
            String m = String.format("Failed to parse long in property '%s', value '%s",
                                     "AADS_FACEBOOK_INTERSTITIAL_TIMEOUT_SECONDS", timeoutProperty);
            throw new IllegalArgumentException(m, e);
        }
        AdTimer timer = new SimpleAdTimer(timeout * 1000);

        String mapProperty = getProperty(properties, "AADS_FACEBOOK_INTERSTITIAL_PLACEMENT_MAPPING");
        Map<String, String> map;
        try {
            // The separator argument is '~~' here, where the other mappings in this class pass
            // '|'.
            map = StringUtils.parseMap(mapProperty, "~~", ";");
        } catch (RuntimeException e) {
            String m = String.format("Failed to parse map in property '%s', value '%s",
                                     "AADS_FACEBOOK_INTERSTITIAL_PLACEMENT_MAPPING", mapProperty);
            throw new IllegalArgumentException(m, e);
        }

        // The map's get method is passed as the placement lookup, and init runs before the
        // instance is returned.
        FacebookAds ret = new FacebookAds(mPlatformEnvironment, testDeviceId, map::get, timer);
        ret.init();
        return ret;
    }

    /**
     * Tapjoy placements are entered first and Facebook placements second, so a placement listed
     * under both ends up on Facebook. Without OFFER_WALL_ADVERTIZER, the offer wall defaults to
     * 'tapjoy'.
     */
    public Advertising createAdvertising(Map<String, String> properties, boolean debug) {
        String offerWallAdvertizer = properties.get("OFFER_WALL_ADVERTIZER");
        if (offerWallAdvertizer == null) {
            offerWallAdvertizer = "tapjoy";
        }
        Map<String, String> interstitials = new HashMap<String, String>();

        String tapjoyPlacements = properties.get("TAPJOY_SUPPORTED_PLACEMENTS");
        for (String placement : StringUtils.parseList(tapjoyPlacements)) {
            interstitials.put(placement, Advertising.PLUGIN_TAPJOY);
        }
        String facebookPlacements = properties.get("AADS_ADVERTISING_FACEBOOK_SUPPORTED_PLACEMENTS");
        for (String placement : StringUtils.parseList(facebookPlacements)) {
            interstitials.put(placement, Advertising.PLUGIN_FACEBOOK);
        }

        Advertising ret = new Advertising(mPlatformEnvironment, offerWallAdvertizer, interstitials);
        ret.init();
        return ret;
    }

    /**
     * Convenience form for a single offer wall: each argument is wrapped in a one-element list,
     * the offer wall id is fixed to 'hc', and debug is off.
     */
    public SponsorPay createSponsorPay(
        SponsorPay.Callbacks callbacks, String appId, String userId, String securityToken, String currencyName
    ) {
        List<String> offerWallIds = new ArrayList<String>();
        offerWallIds.add("hc");

        List<String> appIds = new ArrayList<String>();
        appIds.add(appId);

        List<String> securityTokens = new ArrayList<String>();
        securityTokens.add(securityToken);

        List<String> currencyNames = new ArrayList<String>();
        currencyNames.add(currencyName);

        return createSponsorPay(callbacks, offerWallIds, appIds, securityTokens, currencyNames, userId, false);
    }

    public SponsorPay createSponsorPay(
        SponsorPay.Callbacks callbacks,
        List<String> offerWallIds, List<String> appIds, List<String> securityTokens, List<String> currencyNames,
        String userId, boolean debug
    ) {
        SponsorPay ret = new SponsorPay(
            mPlatformEnvironment, callbacks, offerWallIds, appIds, securityTokens, currencyNames, userId, debug);
        ret.init();
        return ret;
    }

    public void createPlayHaven(PlayHaven2x.Callbacks callbacks, Map<String, String> properties, boolean debug) {
        String token   = properties.get("PLAYHAVEN_TOKEN");
        String secret  = properties.get("PLAYHAVEN_SECRET");
        // Ten-second timer, except that 'more_games' can always be shown regardless of the timer.
        AdTimer adTimer = new SimpleAdTimer(10 * 1000) {
            @Override
            public boolean canShow(String placement) {
                return TextUtils.equals(placement, "more_games") ? true : super.canShow(placement);
            }
        };
        PlayHavenGlu.init(mPlatformEnvironment, callbacks, token, secret, debug, adTimer);
    }

    /**
     * Requires a non-null offerWalls list. Managers join the composite in the order AdColony,
     * Flurry Clips, Tapjoy, and those whose properties are missing are left out. If none remain,
     * VideoAds.init receives null.
     */
    public void createVideoAds(VideoAds.Callbacks callbacks, Map<String, String> properties, boolean debug,
                               String adColonyCustomId, List<OfferWallData> offerWalls)
    {
        Common.require(offerWalls != null, "offerWalls == null");
        String videoAdsCurrencyIconMedium = getPropertyWithDefault(properties, "AADS_VIDEO_ADS_CURRENCY_ICON_MEDIUM",
                                                                                   "video_ads_glucredit_medium");
        String videoAdsCurrencyIconSmall  = getPropertyWithDefault(properties, "AADS_VIDEO_ADS_CURRENCY_ICON_SMALL",
                                                                               "video_ads_glucredit_small");

        List<VideoAdsManager> videoAdsManagers = new ArrayList<VideoAdsManager>();
        addIfNotNull(videoAdsManagers, createAdColonyManager(mPlatformEnvironment, properties, adColonyCustomId));
        addIfNotNull(videoAdsManagers, createFlurryClipsManager(mPlatformEnvironment, properties));
        addIfNotNull(videoAdsManagers, createTapjoyVideoManager(mPlatformEnvironment, properties));
        VideoAdsManager videoAds = createVideoAdsManager(videoAdsManagers);

        VideoAds.init(mPlatformEnvironment, callbacks, debug, videoAds, offerWalls,
                      videoAdsCurrencyIconMedium, videoAdsCurrencyIconSmall);
    }

    /**
     * Fails with IllegalStateException when the touchpoint or vic property is null or empty,
     * before any TrialPay object is created.
     */
    public TrialPay createTrialPay(TrialPay.Callbacks callbacks, Map<String, String> properties, boolean debug) {
        String touchpoint = properties.get("AADS_TRIALPAY_TOUCHPOINT");
        String vic = properties.get("AADS_TRIALPAY_VIC");
        Preconditions.checkState(!TextUtils.isEmpty(touchpoint), "AADS_TRIALPAY_TOUCHPOINT is not set");
        Preconditions.checkState(!TextUtils.isEmpty(vic), "AADS_TRIALPAY_VIC is not set");

        TrialPay ret = new TrialPay(mPlatformEnvironment, callbacks, touchpoint, vic);
        ret.init();
        return ret;
    }

    public void createChartboost(String appId, String appSecret) {
        // The app id and secret pass through unchecked to the static Chartboost init.
        ChartboostGlu.init(mPlatformEnvironment, appId, appSecret);
    }

}
