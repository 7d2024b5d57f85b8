/*
 * Forwards Facebook login, request, feed post, user info and friends list results to a Unity game
 * object through UnitySendMessage. Success, cancel and failure of one action share a single
 * receiving method. The leading word of the message tells them apart, and any detail follows after
 * "|".
 */
package com.nordanix.plugins.asocial.unity;

import com.nordanix.plugins.asocial.facebook.FacebookCallbacks;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;

public class UnityFacebookCallbacks implements FacebookCallbacks {
    private final String mGameObject;

    public UnityFacebookCallbacks(String gameObject) {
        super();

        mGameObject = gameObject;
    }

    @Override
    public void onFacebookLoginComplete(String result) {
        UnityPlayer.UnitySendMessage(mGameObject, "onFacebookLoginComplete", result);
    }

    @Override
    public void onFacebookRequestComplete() {
        // All request outcomes go to onFacebookRequestComplete as "success", "cancelled", or
        // "failed|" followed by the exception's toString text.
        UnityPlayer.UnitySendMessage(mGameObject, "onFacebookRequestComplete", "success");
    }

    @Override
    public void onFacebookRequestCancelled() {
        UnityPlayer.UnitySendMessage(mGameObject, "onFacebookRequestComplete", "cancelled");
    }

    @Override
    public void onFacebookRequestFailed(Exception ex) {
        UnityPlayer.UnitySendMessage(mGameObject, "onFacebookRequestComplete", "failed|" + ex.toString());
    }

    @Override
    public void onFacebookPostFeedComplete(String result) {
        // Feed posts follow the same pattern, with the result appended after "success|".
        UnityPlayer.UnitySendMessage(mGameObject, "onFacebookPostFeedComplete", "success|" + result);
    }

    @Override
    public void onFacebookPostFeedCancelled() {
        UnityPlayer.UnitySendMessage(mGameObject, "onFacebookPostFeedComplete", "cancelled");
    }

    @Override
    public void onFacebookPostFeedFailed(Exception ex) {
        UnityPlayer.UnitySendMessage(mGameObject, "onFacebookPostFeedComplete", "failed|" + ex.toString());
    }

    @Override
    public void onUserInfoRetrievalSuccess() {
        UnityPlayer.UnitySendMessage(mGameObject, "onUserInfoRetrievalSuccess", "");
    }

    @Override
    public void onUserInfoRetrievalFailed(String error) {
        UnityPlayer.UnitySendMessage(mGameObject, "onUserInfoRetrievalFailed", error);
    }

    @Override
    public void onFriendsListRetrieved(JSONArray friends, String authResponseJSON) {
        // The friends array is written out as JSON text, and the auth response follows after "|".
        UnityPlayer.UnitySendMessage(mGameObject, "onFriendsListRetrieved", friends.toString() + "|" + authResponseJSON);
    }
}
