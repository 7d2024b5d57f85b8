/*
 * The constructor registers this object as AmazonGameCircleGlu's listener, the plugin host's pause
 * and resume are passed on, and every callback method queues, on the GL thread, the private native
 * method of the same name. Those native methods take the handle as an extra first argument, which
 * is how the native side finds its own callback object. GameCircle's thread never waits for the
 * game, since each callback only posts a lambda.
 */
package com.nordanix.plugins.asocial.amazon;

import android.app.Activity;
import android.content.Intent;

import com.nordanix.plugins.Cocos2dPlatformEnvironment;
import com.nordanix.plugins.Plugin;
import com.nordanix.plugins.ajavatools.AJTUtil;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Bridges GameCircle to native Cocos2d code: starts AmazonGameCircleGlu with all its features
 * (the native game then calls the Glu's static methods), releases GameCircle while paused, and
 * hands every GameCircle event to the native side on the GL thread.
 */
public class Cocos2dAGameCircle implements Plugin, AmazonGameCircleCallbacks {

    /** Whispersync, achievements and leaderboards, the feature bits of AmazonGameCircleGlu.Init. */
    private static final int ALL_FEATURES = 0x1 | 0x2 | 0x4;

    /**
     * Opaque native handle, fixed at construction and passed back unchanged on every native call.
     */
    private final long mNativeCallbacks;

    public Cocos2dAGameCircle(boolean debug, long callbacks) {
        // Assigned before Init so that any callback, even one raised during Init, already sees the
        // handle.
        mNativeCallbacks = callbacks;

        // A run count of 0 or 1 is the first launch.
        AmazonGameCircleGlu.Init(new Cocos2dPlatformEnvironment(), this, ALL_FEATURES, AJTUtil.getRunCount() <= 1);
    }

    @Override
    public void destroy() {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onPause() {
        // true releases GameCircle while the app is paused; onResume passes false to take it up
        // again.
        AmazonGameCircleGlu.onPause(true);
    }

    @Override
    public void onResume() {
        AmazonGameCircleGlu.onPause(false);
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onAmazonGamesClientServiceReady(final boolean isReady) {
        // Inside the lambda the call with a long first argument resolves to the private native
        // overload, not back to this method, so there is no recursion; the handle is read when the
        // lambda runs.
        Cocos2dxHelper.runOnGLThread(() -> onAmazonGamesClientServiceReady(mNativeCallbacks, isReady));
    }

    @Override
    public void onDataLoaded() {
        Cocos2dxHelper.runOnGLThread(() -> onDataLoaded(mNativeCallbacks));
    }

    @Override
    public void onConflict(final String key, final String data) {
        // Conflicts reach the native side only when the GL thread runs this task, not before this
        // method returns.
        Cocos2dxHelper.runOnGLThread(() -> onConflict(mNativeCallbacks, key, data));
    }

    @Override
    public void onMigrationDataRetrieved() {
        Cocos2dxHelper.runOnGLThread(() -> onMigrationDataRetrieved(mNativeCallbacks));
    }

    @Override
    public void onDataUploadedToCloud() {
        Cocos2dxHelper.runOnGLThread(() -> onDataUploadedToCloud(mNativeCallbacks));
    }

    @Override
    public void onGetPlayerNameComplete(final String aPlayerAlias) {
        Cocos2dxHelper.runOnGLThread(() -> onGetPlayerNameComplete(mNativeCallbacks, aPlayerAlias));
    }

    @Override
    public void onSubmitScoreComplete(final String aLeaderboardId) {
        Cocos2dxHelper.runOnGLThread(() -> onSubmitScoreComplete(mNativeCallbacks, aLeaderboardId));
    }

    @Override
    public void onGetLBScoreComplete(final String aLeaderboardId, final long aScore) {
        Cocos2dxHelper.runOnGLThread(() -> onGetLBScoreComplete(mNativeCallbacks, aLeaderboardId, aScore));
    }

    @Override
    public void onGetLBRankComplete(final String aLeaderboardId, final long aRank) {
        Cocos2dxHelper.runOnGLThread(() -> onGetLBRankComplete(mNativeCallbacks, aLeaderboardId, aRank));
    }

    @Override
    public void onLeaderboardRetrievedSuccessfully(final String aLeaderboardId, final String aFilter, final int aScoreCount) {
        // All the event methods follow this pattern, differing only in the arguments copied into
        // the lambda.
        Cocos2dxHelper.runOnGLThread(() -> onLeaderboardRetrievedSuccessfully(mNativeCallbacks, aLeaderboardId, aFilter, aScoreCount));
    }

    @Override
    public void onLeaderboardRetrievalFailed(final String aRetrieveAction, final String aLeaderboardId) {
        Cocos2dxHelper.runOnGLThread(() -> onLeaderboardRetrievalFailed(mNativeCallbacks, aRetrieveAction, aLeaderboardId));
    }

    @Override
    public void onUpdateProgressComplete(final String aAchievementId) {
        Cocos2dxHelper.runOnGLThread(() -> onUpdateProgressComplete(mNativeCallbacks, aAchievementId));
    }

    @Override
    public void onAchievementUnlockedComplete(final boolean aIsRecentlyUnlocked) {
        Cocos2dxHelper.runOnGLThread(() -> onAchievementUnlockedComplete(mNativeCallbacks, aIsRecentlyUnlocked));
    }

    @Override
    public void onAchievementHiddenComplete(final boolean aIsRecentlyHidden) {
        Cocos2dxHelper.runOnGLThread(() -> onAchievementHiddenComplete(mNativeCallbacks, aIsRecentlyHidden));
    }

    @Override
    public void onGetAchivementPercentileComplete(final float aPercentile) {
        Cocos2dxHelper.runOnGLThread(() -> onGetAchivementPercentileComplete(mNativeCallbacks, aPercentile));
    }

    /**
     * Implemented in the native library; each receives the handle given to the constructor.
     */
    private native void onAmazonGamesClientServiceReady(long callbacks, boolean isReady);
    private native void onDataLoaded(long callbacks);
    private native void onConflict(long callbacks, String key, String data);
    private native void onMigrationDataRetrieved(long callbacks);
    private native void onDataUploadedToCloud(long callbacks);
    private native void onGetPlayerNameComplete(long callbacks, String playerAlias);
    private native void onSubmitScoreComplete(long callbacks, String leaderboardId);
    private native void onGetLBScoreComplete(long callbacks, String leaderboardId, long score);
    private native void onGetLBRankComplete(long callbacks, String leaderboardId, long rank);
    private native void onLeaderboardRetrievedSuccessfully(long callbacks, String leaderboardId, String filter, int scoreCount);
    private native void onLeaderboardRetrievalFailed(long callbacks, String retrieveAction, String leaderboardId);
    private native void onUpdateProgressComplete(long callbacks, String achievementId);
    private native void onAchievementUnlockedComplete(long callbacks, boolean isRecentlyUnlocked);
    private native void onAchievementHiddenComplete(long callbacks, boolean isRecentlyHidden);
    private native void onGetAchivementPercentileComplete(long callbacks, float percentile);
}
