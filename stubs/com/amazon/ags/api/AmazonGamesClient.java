/*
 * Stand-in for Amazon GameCircle's AmazonGamesClient (GameCircle has no served package): signs in when a player is set in
 * GameCircleServer, and hands out the service's clients.
 */
package com.amazon.ags.api;

import android.app.Activity;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.profiles.ProfilesClient;
import com.amazon.ags.api.whispersync.WhispersyncClient;

import java.util.EnumSet;

public class AmazonGamesClient {
    private final Activity mActivity;

    private AmazonGamesClient(Activity activity) {
        mActivity = activity;
    }

    /**
     * The features set is ignored here, so every client is handed out whatever was asked for,
     * while GameCircle itself sets up only the requested features.
     */
    public static void initialize(final Activity activity, final AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features) {
        GameCircleServer.post(() -> {
            if (GameCircleServer.player == null) {
                callback.onServiceNotReady(AmazonGamesStatus.CANNOT_AUTHORIZE);
            } else {
                callback.onServiceReady(new AmazonGamesClient(activity));
            }
        });
    }

    public static WhispersyncClient getWhispersyncClient() {
        return GameCircleServer.whispersync;
    }

    /** The stand-in holds nothing to release. */
    public static void release() {
    }

    public AchievementsClient getAchievementsClient() {
        return new AchievementsClient(mActivity);
    }

    public LeaderboardsClient getLeaderboardsClient() {
        return new LeaderboardsClient(mActivity);
    }

    public ProfilesClient getProfilesClient() {
        return new ProfilesClient();
    }

    public void setPopUpLocation(PopUpLocation location) {
        GameCircleServer.popUpLocation = location;
    }
}
