/*
 * Lists the outcomes AmazonGameCircleGlu reports back: service readiness, Whispersync data events,
 * the player name, leaderboard submissions, scores, ranks and retrievals, and achievement changes.
 * Cocos2dAGameCircle implements every method by queuing the matching native call on the GL thread,
 * so each method here has a native counterpart with the same arguments plus a handle.
 */
package com.nordanix.plugins.asocial.amazon;

/**
 * Events raised by AmazonGameCircleGlu; implementations forward them to Cocos2d native code or to
 * Unity.
 */
public interface AmazonGameCircleCallbacks {

    void onAmazonGamesClientServiceReady(boolean isReady);

    void onDataLoaded();
    void onConflict(String key, String data);
    void onMigrationDataRetrieved();
    void onDataUploadedToCloud();

    void onGetPlayerNameComplete(String aPlayerAlias);

    void onSubmitScoreComplete(String aLeaderboardId);
    void onGetLBScoreComplete(String aLeaderboardId, long aScore);
    void onGetLBRankComplete(String aLeaderboardId, long aRank);
    /**
     * aScoreCount scores were loaded with the filter named aFilter; the Unity implementation
     * calls these two aDisplayName and aSortOrder.
     */
    void onLeaderboardRetrievedSuccessfully(String aLeaderboardId, String aFilter, int aScoreCount);
    void onLeaderboardRetrievalFailed(String aRetrieveAction, String aLeaderboardId);

    void onUpdateProgressComplete(String aAchievementId);
    void onAchievementUnlockedComplete(boolean aIsRecentlyUnlocked);
    void onAchievementHiddenComplete(boolean aIsRecentlyHidden);
    void onGetAchivementPercentileComplete(float aPercentile);
}
