/*
 * Bridges Play Games connection events and Android lifecycle calls between a Cocos2d-x game and
 * PlayGameServicesGlu. It serves as the platform environment and also as the callback sink that it
 * hands to PlayGameServicesGlu in its constructor. Lifecycle calls are forwarded to static methods
 * there. Connect, connection-failure and disconnect events are reposted onto the Cocos2d-x GL
 * thread and passed to native code with the handle received at construction. Every other callback
 * is accepted and dropped.
 */
package com.nordanix.plugins.asocial.playgameservices;

import android.app.Activity;
import android.content.Intent;

import com.nordanix.plugins.Cocos2dPlatformEnvironment;
import com.nordanix.plugins.Plugin;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class Cocos2dAPlayGameServices implements Plugin, ASocialPlatformEnvironment, PlayGameServicesCallbacks {

    Cocos2dPlatformEnvironment mPlatformEnvironment;
    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    /**
     * Handle given at construction and passed back unchanged on each of the three native calls;
     * this class never reads it.
     */
    private final long mNativeCallbacks;

    public Cocos2dAPlayGameServices(Cocos2dPlatformEnvironment env, boolean debug, long callbacks) {
        super();

        mNativeCallbacks = callbacks;

        mPlatformEnvironment = env;

        // Passes this object both as the environment and as the callbacks. The new instance is not
        // kept here, so later calls go through static methods of PlayGameServicesGlu.
        new PlayGameServicesGlu(this, this);
    }

    @Override
    public void onConnectedToPGS() {
        // The event is reposted with Cocos2dxHelper.runOnGLThread, so the native listener runs on
        // the game's GL thread rather than on the thread that delivered the event.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onConnected(mNativeCallbacks);
            }
        });
    }

    @Override
    public void onConnectionFailedToPGS() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {

                onConnectionFailed(mNativeCallbacks);
            }
        });
    }

    @Override
    public void onDisconnectedFromPGS() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {

                onDisconnected(mNativeCallbacks);
            }
        });
    }

    @Override
    public void destroy() {
        // Teardown is forwarded to the static OnDestroy, since this object holds nothing else to
        // release.
        PlayGameServicesGlu.OnDestroy();
    }

    @Override
    public Activity getCurrentActivity() {
        return mPlatformEnvironment.getCurrentActivity();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The activity argument is dropped, and only the request code, result code and data are
        // forwarded.
        PlayGameServicesGlu.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pause is not forwarded, unlike resume and stop.
     */
    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {
        PlayGameServicesGlu.onResume();
    }

    @Override
    public void onStop() {
        PlayGameServicesGlu.onStop();
    }

    /**
     * This handler and all the ones below are empty, so native code hears only about connection
     * state.
     */
    @Override
    public void onAchievementsRetrievalComplete() {

    }

    @Override
    public void onLeaderboardScoresRetrievalComplete(String aLeaderboardId, int aTimeSpan) {

    }

    @Override
    public void onLeaderboardScoresRetrievalFailed(int aResultType) {

    }

    @Override
    public void onNewGiftsReceived() {

    }

    @Override
    public void onNewWishesReceived() {

    }

    @Override
    public void onWishAccepted(byte[] aWishIds, String aServerId) {

    }

    @Override
    public void onGiftAccepted(byte[] aGiftData, String aServerId) {

    }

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

    }

    @Override
    public void onQuestCompleted(String questId, String questName, String questDescription, String questIconUrl) {

    }

    @Override
    public void onQuestRewardClaimed() {

    }

    @Override
    public void onQuestRewardPreviouslyClaimed() {

    }

    @Override
    public void onQuestsLoaded(int statusCode) {

    }

    /**
     * Implemented in native code, and each receives the handle stored at construction.
     */
    private native void onConnected(long callbacks);
    private native void onConnectionFailed(long callbacks);
    private native void onDisconnected(long callbacks);
}
