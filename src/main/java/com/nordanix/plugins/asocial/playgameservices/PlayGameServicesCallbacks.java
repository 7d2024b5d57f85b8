/*
 * Declares the events a Play Games integration reports to its listener: connection state,
 * achievement and leaderboard retrieval, gifts and wishes, cloud save loads, pushes and conflicts,
 * and loaded people and quests. The implementations shown forward some of these to a game engine
 * and leave the rest empty.
 */
package com.nordanix.plugins.asocial.playgameservices;

public interface PlayGameServicesCallbacks {

    void onConnectedToPGS();
    void onConnectionFailedToPGS();
    void onDisconnectedFromPGS();

    void onAchievementsRetrievalComplete();
    void onLeaderboardScoresRetrievalComplete(String aLeaderboardId, int aTimeSpan);
    void onLeaderboardScoresRetrievalFailed(int aResultType);

    void onNewGiftsReceived();
    void onNewWishesReceived();

    /**
     * Wish ids and gift data arrive as raw bytes, which the Unity implementation reads as a
     * serialized string array.
     */
    void onWishAccepted(byte[] aWishIds, String aServerId);
    void onGiftAccepted(byte[] aGiftData, String aServerId);

    void onCloudLoadSuccess(int statusCode, int stateKey, byte[] data);
    void onCloudLoadSuccessPostConflictResolution(int statusCode, int stateKey, byte[] data);
    void onCloudLoadNetworkError(int statusCode, int stateKey, byte[] data);
    void onCloudPushSuccess(int statusCode, int stateKey, byte[] data);
    void onCloudConflict(int statusCode, String key, String localContents, String serverContents);
    void onCloudReconnectRequired(int statusCode, int stateKey, byte[] data);

    void onPeopleLoaded(String people);

    void onQuestCompleted(String questId, String questName, String questDescription, String questIconUrl);
    void onQuestRewardClaimed();
    void onQuestRewardPreviouslyClaimed();
    void onQuestsLoaded(int statusCode);

}
