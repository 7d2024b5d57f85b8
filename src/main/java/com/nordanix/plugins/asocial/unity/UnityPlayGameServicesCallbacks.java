/*
 * Forwards Play Games events to a Unity game object via UnitySendMessage, each under its own
 * method name with a single string argument. Events with several values are joined with "|". Wish
 * and gift payloads arrive as Java-serialized string arrays. byteArrayToStringArray reads them and
 * accepts only string and array classes, and stringArrayToString joins the result, so an
 * unreadable payload reaches Unity as an empty string. Cloud save events are not forwarded.
 */
package com.nordanix.plugins.asocial.unity;

import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesCallbacks;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class UnityPlayGameServicesCallbacks implements PlayGameServicesCallbacks {
    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    /**
     * Name of the receiving object, fixed at construction.
     */
    private final String gameObject;

    public UnityPlayGameServicesCallbacks(String gameObject) {
        this.gameObject = gameObject;
    }

    @Override
    public void onConnectedToPGS() {
        UnityPlayer.UnitySendMessage(gameObject, "onConnectedToPGS", "");
    }

    @Override
    public void onConnectionFailedToPGS() {
        UnityPlayer.UnitySendMessage(gameObject, "onConnectionFailedToPGS", "");
    }

    @Override
    public void onDisconnectedFromPGS() {
        UnityPlayer.UnitySendMessage(gameObject, "onDisconnectedFromPGS", "");
    }

    @Override
    public void onAchievementsRetrievalComplete() {
        UnityPlayer.UnitySendMessage(gameObject, "onAchievementsRetrievalComplete", "");
    }

    @Override
    public void onLeaderboardScoresRetrievalComplete(String aLeaderboardId, int aTimeSpan) {
        // use a separator to separate both parameters
        UnityPlayer.UnitySendMessage(gameObject, "onLeaderboardScoresRetrievalComplete", aLeaderboardId + "|" + aTimeSpan);
    }

    @Override
    public void onLeaderboardScoresRetrievalFailed(int aResultType) {
        UnityPlayer.UnitySendMessage(gameObject, "onLeaderboardScoresRetrievalFailed", aResultType + "");
    }

    @Override
    public void onNewGiftsReceived() {
        // Unity looks up the receiver by its exact name, so this event and the next are delivered
        // to OnNewGiftsReceived and OnNewWishesReceived, with a capital O.
        UnityPlayer.UnitySendMessage(gameObject, "OnNewGiftsReceived", "");
    }

    @Override
    public void onNewWishesReceived() {
        UnityPlayer.UnitySendMessage(gameObject, "OnNewWishesReceived", "");
    }

    /**
     * Joins with "|" and no trailing separator, e.g. {"a","b","c"} gives "a|b|c"; an empty array
     * gives "", a null element "null", and a null array, from a payload that cannot be read, also
     * gives "".
     */
    public String stringArrayToString(String[] stringArray) {
        StringBuilder result = new StringBuilder();
        if (stringArray == null) {
            return "";
        }
        int index = 0;
        // Iterate through the array
        for (String element : stringArray) {
            result.append(element);
            // Append a separator ("|") if it's not the last element
            if (index < stringArray.length - 1) {
                result.append("|");
            }
            index++;
        }
        return result.toString();
    }

    /**
     * Reads a Java-serialized array with ObjectInputStream and returns it as a String[]. It
     * returns null when anything fails, including a null or malformed byte array, and logs the
     * failure instead of throwing it.
     */
    public String[] byteArrayToStringArray(byte[] Bytes) {
        String[] result = null;
        try {
            // Deserialize the byte array back into a string list
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Bytes);
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // received payloads may only hold arrays of strings
                    String name = desc.getName();
                    // Only the two array class names and String may be resolved. Any other class
                    // named in the stream stops the read with InvalidClassException before that
                    // class is resolved.
                    if (!name.equals("[Ljava.lang.Object;") && !name.equals("[Ljava.lang.String;")
                            && !name.equals("java.lang.String")) {
                        throw new InvalidClassException(name, "Unexpected class in payload");
                    }
                    return super.resolveClass(desc);
                }
            };
            // A top-level object that is not an array, such as a lone String, fails this cast with
            // ClassCastException, which the catch below turns into null.
            Object[] objects = (Object[]) objectInputStream.readObject();
            // Copying into String[] throws ArrayStoreException if any element is not a String,
            // such as a nested array; null elements are copied as null.
            result = Arrays.copyOf(objects, objects.length, String[].class);
            objectInputStream.close();

        } catch (Exception e) {
            mLog.error("Error converting byte[] to string[]", e);
        }
        return result;
    }

    @Override
    public void onWishAccepted(byte[] aWishIds, String aServerId) {
        // The server id is not sent, and wish ids {"w1","w2"} arrive as "w1|w2".
        UnityPlayer.UnitySendMessage(gameObject, "onWishAccepted", "" + stringArrayToString(byteArrayToStringArray(aWishIds)));
    }

    @Override
    public void onGiftAccepted(byte[] aGiftData, String aServerId) {
        UnityPlayer.UnitySendMessage(gameObject, "onGiftAccepted", "" + stringArrayToString(byteArrayToStringArray(aGiftData)));
    }

    /**
     * This cloud save event and the five below it are received but not forwarded to Unity.
     */
    @Override
    public void onCloudLoadSuccess(int statusCode, int stateKey, byte[] data) {

    }

    @Override
    public void onCloudLoadSuccessPostConflictResolution(int statusCode, int stateKey, byte[] data) {

    }

    @Override
    public void onCloudLoadNetworkError(int statusCode, int stateKey, byte[] data) {

    }

    @Override
    public void onCloudPushSuccess(int statusCode, int stateKey, byte[] data) {

    }

    @Override
    public void onCloudConflict(int statusCode, String key, String localContents, String serverContents) {

    }

    @Override
    public void onCloudReconnectRequired(int statusCode, int stateKey, byte[] data) {

    }

    @Override
    public void onPeopleLoaded(String people) {
        // Concatenating with an empty string sends a null people value as "null".
        UnityPlayer.UnitySendMessage(gameObject, "onPeopleLoaded", "" + people);
    }

    @Override
    public void onQuestCompleted(String questId, String questName, String questDescription, String questIconUrl) {
        // Four fields joined in order: id, name, description, icon URL.
        UnityPlayer.UnitySendMessage(gameObject, "onQuestCompleted", questId + "|" + questName + "|" + questDescription + "|" + questIconUrl);
    }

    @Override
    public void onQuestRewardClaimed() {
        UnityPlayer.UnitySendMessage(gameObject, "onQuestRewardClaimed", "");
    }

    @Override
    public void onQuestRewardPreviouslyClaimed() {
        UnityPlayer.UnitySendMessage(gameObject, "onQuestRewardPreviouslyClaimed", "");
    }

    @Override
    public void onQuestsLoaded(int statusCode) {
        // The status code is sent as its decimal text.
        UnityPlayer.UnitySendMessage(gameObject, "onQuestsLoaded", String.valueOf(statusCode));
    }
}
