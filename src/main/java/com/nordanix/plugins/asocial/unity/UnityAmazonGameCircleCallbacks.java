/*
 * Forwards Amazon GameCircle events to a Unity game object through UnityPlayer.UnitySendMessage,
 * using the event name as the receiving method name. Each Unity message carries one string, so
 * booleans and numbers are turned into text by concatenating them with an empty string. Events
 * with several values join them with "|", and the receiving script splits them apart.
 */
package com.nordanix.plugins.asocial.unity;

import com.nordanix.plugins.asocial.amazon.AmazonGameCircleCallbacks;
import com.unity3d.player.UnityPlayer;

public class UnityAmazonGameCircleCallbacks implements AmazonGameCircleCallbacks {
    /**
     * Name of the Unity game object that receives every message, fixed at construction.
     */
    private final String mGameObject;

    public UnityAmazonGameCircleCallbacks(String gameObject) {
        super();
        mGameObject = gameObject;
    }

    @Override
    public void onAmazonGamesClientServiceReady(boolean isReady) {
        // The boolean becomes "true" or "false".
        UnityPlayer.UnitySendMessage(mGameObject, "onAmazonGamesClientServiceReady", isReady + "");
    }

    @Override
    public void onDataLoaded() {
        UnityPlayer.UnitySendMessage(mGameObject, "onDataLoaded", "");
    }

    @Override
    public void onConflict(String key, String data) {
        // Only the data reaches Unity; the key argument is not part of the message.
        UnityPlayer.UnitySendMessage(mGameObject, "onConflict", data);
    }

    @Override
    public void onMigrationDataRetrieved() {
        UnityPlayer.UnitySendMessage(mGameObject, "onMigrationDataRetrieved", "");
    }

    @Override
    public void onDataUploadedToCloud() {
        UnityPlayer.UnitySendMessage(mGameObject, "onDataUploadedToCloud", "");
    }

    @Override
    public void onGetPlayerNameComplete(String aPlayerAlias) {
        UnityPlayer.UnitySendMessage(mGameObject, "onGetPlayerNameComplete", aPlayerAlias);
    }

    @Override
    public void onSubmitScoreComplete(String aLeaderboardId) {
        UnityPlayer.UnitySendMessage(mGameObject, "onSubmitScoreComplete", aLeaderboardId);
    }

    /**
     * Leaderboard "lb1" with score 1500 arrives as "lb1|1500", and the rank event below follows
     * the same shape.
     */
    @Override
    public void onGetLBScoreComplete(String aLeaderboardId, long aScore) {
        // use a separator to separate both parameters
        UnityPlayer.UnitySendMessage(mGameObject, "onGetLBScoreComplete",
                aLeaderboardId + "|" +
                        aScore + "");
    }

    @Override
    public void onGetLBRankComplete(String aLeaderboardId, long aRank) {
        // use a separator to separate both parameters
        UnityPlayer.UnitySendMessage(mGameObject, "onGetLBRankComplete",
                aLeaderboardId + "|" +
                        aRank + "");
    }

    /**
     * Three values in a fixed order: id, display name, then sort order as a number, e.g. "lb1|Top
     * Scores|1".
     */
    @Override
    public void onLeaderboardRetrievedSuccessfully(String aLeaderboardId, String aDisplayName, int aSortOrder) {
        // use a separator to separate all parameters
        UnityPlayer.UnitySendMessage(mGameObject, "onLeaderboardRetrievedSuccessfully",
                aLeaderboardId + "|" +
                        aDisplayName + "|" +
                        aSortOrder + "");
    }

    /**
     * The retrieve action comes first, then the leaderboard id.
     */
    @Override
    public void onLeaderboardRetrievalFailed(String aRetrieveAction, String aLeaderboardId) {
        // use a separator to separate the Retrieve Action and LeaderboardId
        UnityPlayer.UnitySendMessage(mGameObject, "onLeaderboardRetrievalFailed",
                aRetrieveAction + "|" +
                        aLeaderboardId + "");
    }

    @Override
    public void onUpdateProgressComplete(String aAchievementId) {
        UnityPlayer.UnitySendMessage(mGameObject, "onUpdateProgressComplete", aAchievementId);
    }

    @Override
    public void onAchievementUnlockedComplete(boolean aIsRecentlyUnlocked) {
        // Sent as "true" or "false", like the hidden event below.
        UnityPlayer.UnitySendMessage(mGameObject, "onAchievementUnlockedComplete", aIsRecentlyUnlocked + "");
    }

    @Override
    public void onAchievementHiddenComplete(boolean aIsRecentlyHidden) {
        UnityPlayer.UnitySendMessage(mGameObject, "onAchievementHiddenComplete", aIsRecentlyHidden + "");
    }

    /**
     * The float prints in Java's default form, so 0.25f becomes "0.25".
     */
    @Override
    public void onGetAchivementPercentileComplete(float aPercentile) {
        UnityPlayer.UnitySendMessage(mGameObject, "onGetAchivementPercentileComplete", aPercentile + "");
    }
}
