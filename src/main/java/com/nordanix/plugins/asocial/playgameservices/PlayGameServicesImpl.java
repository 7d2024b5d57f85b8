/*
 * Connects a game to Google Play Games services for sign-in, leaderboards, achievements, Plus
 * friends and sharing, real-time multiplayer rooms, and gifts and wishes sent as game requests.
 * setPlatformEnvironmentAndCallbacks must run first, because nearly every method reaches the
 * current activity or the callbacks handler through those static fields. Init then builds the wait
 * dialog and the containers and hands the activity to BaseGameImpl.onCreate. Most calls only start
 * an API request or a system screen. ResultCallback objects, listeners and onActivityResult later
 * store the results in the maps, lists and queues held here, tell the game through
 * PlayGameServicesCallbacks, and the game reads the stored data back through the index- or
 * ID-based getters.
 */
package com.nordanix.plugins.asocial.playgameservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.Toast;

import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.Achievement;
import com.nordanix.plugins.asocial.basegameutils.BaseGameImpl;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.GameRequestBuffer;
import com.google.android.gms.games.request.OnRequestReceivedListener;
import com.google.android.gms.games.request.Requests;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Extends BaseGameImpl, which supplies mHelper, getApiClient, getGameHelper and the sign-in flow
 * that this class drives and overrides.
 */
public class PlayGameServicesImpl extends BaseGameImpl {

    /**
     * One logger per runtime class. The debug lines trace each entry point with its arguments.
     */
    private final XLogger mLog = XLoggerFactory.getXLogger(this.getClass());

    /**
     * Static, so it is shared by every instance. viewGiftingInbox sets it, and the next
     * onActivityResult that reaches its end clears it and reloads the inbound requests.
     */
    private static boolean mGiftingInboxOpened = false;
    /**
     * Holds the gifts from the last inbox load plus any added by mRequestListener, keyed by
     * request ID. The first inbox load or received gift creates it, so it stays null until then.
     */
    HashMap<String, GameRequest> mGiftsFromInbox;
    /**
     * Requests handed over at sign-in or picked in the gifting inbox screen, keyed by request ID,
     * waiting for acceptPendingRequest. Only updatePendingAcceptedRequest creates it, so it stays
     * null until the first non-null list arrives.
     */
    HashMap<String, GameRequest> mPendingAcceptedRequest;
    /**
     * Wishes keyed by request ID, filled by mLoadRequestsCallback and mRequestListener. It stays
     * null until one of them first sees wishes.
     */
    HashMap<String, GameRequest> mWishesFromInbox;
    /**
     * Registered in onSignInSucceeded. Between full reloads it adds live gift and wish requests to
     * the inbox maps, firing the matching callback only when a request ID is new.
     */
    private final OnRequestReceivedListener mRequestListener = new OnRequestReceivedListener() {

        // Only logs. A removed request stays in the maps until the next reload in
        // mLoadRequestsCallback replaces their contents.
        @Override
        public void onRequestRemoved(String requestId) {
            mLog.debug("PlayGameServicesImpl.onRequestRemoved()");
        }

        @Override
        public void onRequestReceived(GameRequest request) {
            mLog.debug("PlayGameServicesImpl.onRequestReceived()");
            // Requests whose sender has the current player's player ID are dropped, so a player's
            // own request never shows up as new. This needs a connected client to read the current
            // player.
            if (request.getSender().getPlayerId().equals(Games.Players.getCurrentPlayer(mHelper.getApiClient()).getPlayerId())){
                mLog.debug("PlayGameServicesImpl.onRequestReceived() - Will not be processing requests as senderId = myId!!!");
            }else{
                // Types other than gift and wish fall through both branches and are ignored.
                if (request.getType() == GameRequest.TYPE_GIFT){
                    if (mGiftsFromInbox == null){
                        mGiftsFromInbox = new HashMap<String, GameRequest>();
                    }
                    // The ID check makes repeated deliveries harmless. A request already in the
                    // map, whether from the listener or from the last inbox load, neither replaces
                    // the stored one nor fires onNewGiftsReceived again.
                    if (!mGiftsFromInbox.containsKey(request.getRequestId())){
                        mLog.debug("PlayGameServicesImpl.onRequestReceived(): New Gift received!!!");
                        mGiftsFromInbox.put(request.getRequestId(), request);
                        mCallbacksHandler.onNewGiftsReceived();
                    }
                }else if (request.getType() == GameRequest.TYPE_WISH){
                    if (mWishesFromInbox == null){
                        mWishesFromInbox = new HashMap<String, GameRequest>();
                    }
                    if (!mWishesFromInbox.containsKey(request.getRequestId())){
                        mLog.debug("PlayGameServicesImpl.onRequestReceived(): New Wish received!!!");
                        mWishesFromInbox.put(request.getRequestId(), request);
                        mCallbacksHandler.onNewWishesReceived();
                    }
                }
            }
        }
    };

    /**
     * Both static fields are shared by all instances. They must be set through
     * setPlatformEnvironmentAndCallbacks before Init or any callback runs, since almost every
     * method dereferences them with no null check.
     */
    protected static ASocialPlatformEnvironment mPlatformEnvironment;
    protected static PlayGameServicesCallbacks mCallbacksHandler;

    public static void setPlatformEnvironmentAndCallbacks( ASocialPlatformEnvironment pPlatformEnvironment, PlayGameServicesCallbacks pCallbackHandler )
    {
        PlayGameServicesImpl.mPlatformEnvironment = pPlatformEnvironment;
        PlayGameServicesImpl.mCallbacksHandler = pCallbackHandler;
    }

    /**
     * The object whose Init ran last; Init does its work once per object.
     */
    private static PlayGameServicesImpl instance = null;
    /**
     * Static, so each Init that runs its block replaces it for all instances. SetWaitDialogDisplay
     * uses whichever dialog is current.
     */
    private static ProgressDialog progressDialog = null;

    /**
     * Only the first call on an object does anything; later calls on it return without touching
     * the activity or the API client.
     */
    public void Init(int pFlags){
        mLog.debug("PlayGameServicesImpl.onCreate()");

        // Only do init code if we are not already initialized
        if (instance != this){
            // Prevent the screen from automatically turning off
            mPlatformEnvironment.getCurrentActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // The dialog is bound to the activity that is current at this moment. The user can't
            // cancel it, and later show and dismiss calls reuse it.
            progressDialog = new ProgressDialog(mPlatformEnvironment.getCurrentActivity());
            progressDialog.setMessage("Please Wait...");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            // The instance check compares against this static field. A second call on the same
            // object returns early, but a call on this object runs the block again if another
            // object's Init ran in between.
            instance = this;
        // Initialize any other class elements here
        mFriendsList = new ArrayList<Person>();
        // These containers and mFriendsList start empty here, so LoadTopScores, LoadAchievements
        // and the friends getters need Init first. The semaphore gets a single permit so that at
        // most one achievement load is outstanding.
        mRequestedLeaderboardIDs = new HashMap<String, String>();
        mLeaderBoardsMap = new HashMap<String, ArrayList<RetrievedLeaderboard>>();
        mLoadAchievementsSemaphore = new Semaphore(1);
        // Create the Google Api Client with access to the Play Game services
            super.onCreate(pFlags, mPlatformEnvironment.getCurrentActivity(), ASocial.DEBUG);
        }
    }

    /**
     * Each of the four lifecycle overrides here only logs and then calls the BaseGameImpl version
     * unchanged.
     */
    @Override
    protected void onStart() {
        mLog.debug("PlayGameServicesImpl.onStart()");
        super.onStart();
    }

    @Override
    protected void onResume() {
        mLog.debug("PlayGameServicesImpl.OnResume()");
        super.onResume();
    }

    @Override
    protected void onStop() {
        mLog.debug("PlayGameServicesImpl.onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mLog.debug("PlayGameServicesImpl.onDestroy()");
        super.onDestroy();
    }

    /**
     * Shows or hides the "Please Wait..." dialog built in Init.
     */
    public void SetWaitDialogDisplay(final boolean showDialog){
        mLog.debug("PlayGameServicesImpl.SetWaitDialogDisplay(" + showDialog + ")");
        // Dialog calls are posted to the current activity's UI thread, so this can be called from
        // any thread, and shows and dismisses take effect in posting order. progressDialog must
        // already exist, which Init ensures.
        mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (showDialog){
                    progressDialog.show();
                }else{
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Handles every activity result the game forwards. The reconnect check runs first for all
     * request codes, then the switch routes results from screens this class opened. The two send
     * codes return early, and every other path ends at the gifting-inbox reload check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLog.debug("PlayGameServicesImpl.onActivityResult(" + requestCode + ", " + resultCode + "," + data + ")");
        // 10001: the games client has to reconnect
        if (resultCode == 10001){
            mCallbacksHandler.onDisconnectedFromPGS();
            // SignIn reads this flag and reconnects the client instead of starting a
            // user-initiated sign-in. In this branch super.onActivityResult is skipped, so the
            // base class never sees the result.
            mRequiredReconnect = true;
            super.setSignInCancelledToMax();
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
        switch (requestCode){
            // Players picked to play with; auto-matched players fill the rest
            case ASocial.RC_SELECT_PLAYERS:
                if (resultCode == Activity.RESULT_OK && data != null){
                    // Missing extras read as 0. With min 1 and max 3, auto-match criteria for 1 to
                    // 3 players are built with exclusive bit mask 0. With min 0 the criteria are
                    // null, and only the picked player IDs are invited.
                    int minAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
                    int maxAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);
                    CreateMatch(minAutoMatchPlayers > 0 ? RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, 0) : null,
                            data.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS));
                }
                break;

            // Invitation picked in the invitation inbox
            case ASocial.RC_CHOOSE_MATCH:
                if (resultCode == Activity.RESULT_OK && data != null){
                    // The invitation extra is expected whenever the result is OK. Its ID is used
                    // to join that room.
                    Invitation invitation = data.getParcelableExtra(Multiplayer.EXTRA_INVITATION);
                    acceptInviteToRoom(invitation.getInvitationId());
                }
                break;

            // Gifting inbox
            case ASocial.RC_SHOW_INBOX:
                if (resultCode == Activity.RESULT_OK && data != null){
                    // The requests chosen in the inbox screen are merged into
                    // mPendingAcceptedRequest, where the game can list them and call
                    // acceptPendingRequest. The break inside the branch skips the failure log.
                    updatePendingAcceptedRequest(Games.Requests.getGameRequestsFromInboxResponse(data));
                    break;
                }
                mLog.debug("Failed to process inbox result: resultCode = " + resultCode + ", data = " + (data == null ? "null" : "valid"));
                break;

            // Send gift; 10007 means sending the request failed
            case ASocial.RC_SEND_GIFT_CODE:
                // Any other result code is ignored. The return skips the reload check at the end,
                // so mGiftingInboxOpened stays set through a send screen.
                if (resultCode == 10007){
                    Toast.makeText(mPlatformEnvironment.getCurrentActivity(), "FAILED TO SEND GIFT!", Toast.LENGTH_LONG).show();
                }
                return;

            // Send wish; 10007 means sending the request failed
            case ASocial.RC_SEND_REQUEST_CODE:
                if (resultCode == 10007){
                    Toast.makeText(mPlatformEnvironment.getCurrentActivity(), "FAILED TO SEND REQUEST!", Toast.LENGTH_LONG).show();
                }
                return;

            default:
                break;
        }
        // Any result reaching this point, including results for unrelated request codes, clears
        // the flag and reloads the inbound requests, so the maps reflect what the inbox screen
        // changed.
        if (mGiftingInboxOpened){
            mGiftingInboxOpened = false;
            queryRequest();
        }
    }

    /**
     * After a reconnect-required result, this resets the base class's cancellation count,
     * reconnects the existing client and clears the flag so the next call takes the normal path.
     * Otherwise it starts the sign-in the user asked for.
     */
    public void SignIn(){
        mLog.debug("PlayGameServicesImpl.SignIn()");
        if (mRequiredReconnect){
            mLog.debug("PlayGameServicesImpl.SignIn() reconnecting...");
            super.resetSignInCancellations();
            mHelper.reconnectClient();
            mRequiredReconnect = false;
        }else{
            super.beginUserInitiatedSignIn();
        }
    }

    /**
     * Signs the player out; the game hears that it is disconnected.
     */
    public void signOut(){
        mLog.debug("PlayGameServicesImpl.signOut()");
        // onDisconnectedFromPGS is called as soon as the helper has been asked to sign out,
        // without waiting for any further result.
        mHelper.signOut();
        mCallbacksHandler.onDisconnectedFromPGS();
    }

    /**
     * Sets the inherited flag that a failure was reported. The update dialog is offered only when
     * the installed Play services need a newer version, and the failure reaches the game in every
     * case.
     */
    @Override
    public void onSignInFailed() {
        mLog.debug("PlayGameServicesImpl.onSignInFailed()");
        mHasSignInFailedAlreadyCalled = true;
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mPlatformEnvironment.getCurrentActivity()) == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            showUpdatePlayGameServicesPopup();
        }
        mCallbacksHandler.onConnectionFailedToPGS();
    }

    /**
     * Order matters here. The listener is registered first so requests delivered from then on are
     * seen, and the helper's requests are copied before clearRequests empties the helper's list,
     * so a later sign-in does not hand them over again. The game hears onConnectedToPGS last,
     * after the request and achievement loads have started but before they finish.
     */
    @Override
    public void onSignInSucceeded() {
        mLog.debug("PlayGameServicesImpl.onSignInSucceeded()");
        hasDisplayedWarning = false;

        // Register request listener
        Games.Requests.registerRequestListener(getApiClient(), mRequestListener);
        // Update mPendingAcceptedRequest with getGameHelper().getRequests()
        updatePendingAcceptedRequest(getGameHelper().getRequests());
        // Clear the requests held by the game helper
        getGameHelper().clearRequests();
        // Process pending/received requests
        queryRequest();
        LoadAchievements();
        mCallbacksHandler.onConnectedToPGS();
    }

    /**
     * Merges requests into mPendingAcceptedRequest by request ID. A null list changes nothing, the
     * map is created on first use, and an ID already present keeps its stored request, so merging
     * the same list twice adds nothing.
     */
    private void updatePendingAcceptedRequest(ArrayList<GameRequest> requests){
        mLog.debug("PlayGameServicesImpl.updatePendingAcceptedRequest(" + requests +")");
        if (requests != null){
            if (mPendingAcceptedRequest == null){
                mPendingAcceptedRequest = new HashMap<String, GameRequest>();
            }
            for (GameRequest request : requests){
                if (!mPendingAcceptedRequest.containsKey(request.getRequestId())){
                    mLog.debug("PlayGameServicesImpl.updatePendingAcceptedRequest() - Adding requestID = " + request.getRequestId());
                    mPendingAcceptedRequest.put(request.getRequestId(), request);
                }
            }
        }
    }

    /**
     * Set when an activity result reports that the client must reconnect. The next SignIn clears
     * it once it has asked for the reconnect.
     */
    private boolean mRequiredReconnect = false;

    /**
     * Each check guards the next, so before the helper or its client exist this returns false
     * instead of throwing.
     */
    public boolean isGoogleApiClientConnected(){
        return ((mHelper!=null) && (mHelper.getApiClient() != null) && (mHelper.getApiClient().isConnected()));
    }

    /**
     * Needs a connected client. The current player is fetched once for the log line and again for
     * the return value.
     */
    public String GetDisplayName() {
        mLog.debug("PlayGameServicesImpl.GetDisplayName() my participantID = " + Games.Players.getCurrentPlayer(mHelper.getApiClient()).getDisplayName());
        return Games.Players.getCurrentPlayer(mHelper.getApiClient()).getDisplayName();
    }

    public String GetCurrentPlayerID() {
        mLog.debug("PlayGameServicesImpl.GetCurrentPlayerID() my playerID = " + Games.Players.getCurrentPlayerId(mHelper.getApiClient()));
        return Games.Players.getCurrentPlayerId(mHelper.getApiClient());
    }

    public byte[] GetcloudSave(){
        // Cloud save is not supported on Play Game Services, so an empty array is returned
        return new byte[0];
    }

    public String getDescriptor() {
        return "";
    }

    /**
     * Maps a leaderboard ID, as read from a string resource, back to the resource name the game
     * passed in, so score callbacks can report the name the game knows. Filled by LoadTopScores
     * and PlayerCenteredScores.
     */
    private HashMap<String, String> mRequestedLeaderboardIDs;
    /**
     * The latest loaded score rows for each leaderboard ID. Each successful load replaces that
     * board's list, and the leaderboard getters index into it.
     */
    private HashMap<String, ArrayList<RetrievedLeaderboard>> mLeaderBoardsMap;

    /**
     * The name is resolved twice, once for the map key and once to replace the parameter. For a
     * name whose string resource holds ID X, the map gets X mapped to the name and the load runs
     * with X. An unknown name resolves to the empty string, which becomes both the key and the ID
     * loaded. The final true forces a fresh load instead of cached data.
     */
    public void LoadTopScores(String leaderboardId, int leaderboardTimeScope, int leaderboardCollection, int maxResults){
        mLog.debug("PlayGameServicesImpl.LoadTopScores(" + leaderboardId + ", " + leaderboardTimeScope + ", " + leaderboardCollection + ", " + maxResults + ")");
        mRequestedLeaderboardIDs.put(GetResourceIDFromStringID(leaderboardId), leaderboardId);
        leaderboardId = GetResourceIDFromStringID(leaderboardId);
        Games.Leaderboards.loadTopScores(mHelper.getApiClient(), leaderboardId, leaderboardTimeScope, leaderboardCollection,  maxResults, true).setResultCallback(onLeaderboardScoresLoadedCallBack);
    }

    /**
     * Same flow as LoadTopScores, but it loads scores around the current player's rank. The result
     * lands in the same callback and replaces the same per-board list.
     */
    public void PlayerCenteredScores(String leaderboardId, int leaderboardTimeScope, int leaderboardCollection, int maxResults){
        mLog.debug("PlayGameServicesImpl.LoadTopScores(" + leaderboardId + ", " + leaderboardTimeScope + ", " + leaderboardCollection + ", " + maxResults + ")");
        mRequestedLeaderboardIDs.put(GetResourceIDFromStringID(leaderboardId), leaderboardId);
        leaderboardId = GetResourceIDFromStringID(leaderboardId);
        Games.Leaderboards.loadPlayerCenteredScores(mHelper.getApiClient(), leaderboardId, leaderboardTimeScope, leaderboardCollection, maxResults, true).setResultCallback(onLeaderboardScoresLoadedCallBack);
    }

    /**
     * Shared by both score loads. On success, the board's list is emptied and refilled from the
     * score buffer, so only the last load for each board survives. The game is then told the
     * board's resource name and the time span of the board's first variant; on any other status,
     * only the status code is passed on.
     */
    ResultCallback<Leaderboards.LoadScoresResult> onLeaderboardScoresLoadedCallBack = new ResultCallback<Leaderboards.LoadScoresResult>() {
        @Override
        public void onResult(Leaderboards.LoadScoresResult result) {
            int statusCode = result.getStatus().getStatusCode();
            mLog.debug("PlayGameServicesImpl.onLeaderboardScoresLoaded(" + statusCode +")");
            if (statusCode == GamesStatusCodes.STATUS_OK){
                LeaderboardScoreBuffer scores = result.getScores();
                Leaderboard leaderboard = result.getLeaderboard();
                mLog.debug("PlayGameServicesImpl.onLeaderboardScoresLoaded() lb " + leaderboard.getLeaderboardId());
                ArrayList<RetrievedLeaderboard> entries =  mLeaderBoardsMap.get(leaderboard.getLeaderboardId());
                // Reusing the existing list keeps its map entry, and clear drops the previous
                // load's rows before the new ones are added.
                if (entries == null) entries = new ArrayList<RetrievedLeaderboard>();
                entries.clear();
                for (int i=0; i<scores.getCount(); i++) {
                    // GetResourceNameFromResourceTxt returns null for an ID no load requested, and
                    // the row then carries that null as its name.
                    entries.add(new RetrievedLeaderboard(GetResourceNameFromResourceTxt(leaderboard.getLeaderboardId()), leaderboard, scores.get(i)));
                }
                mLeaderBoardsMap.put(leaderboard.getLeaderboardId(), entries);
                LeaderboardVariant lbVariant = leaderboard.getVariants().get(0);
                mCallbacksHandler.onLeaderboardScoresRetrievalComplete(GetResourceNameFromResourceTxt(leaderboard.getLeaderboardId()), lbVariant.getTimeSpan());
                scores.close();
            }else{
                mCallbacksHandler.onLeaderboardScoresRetrievalFailed(statusCode);
            }
        }
    };

    /**
     * Resolves the resource name the same way the load did. The board must have loaded
     * successfully before this is called.
     */
    public int GetCountForRetrievedLeaderboards(String leaderboardId){
        mLog.debug("PlayGameServicesImpl.GetCountForRetrievedLeaderboards(" + leaderboardId + ")");
        leaderboardId = GetResourceIDFromStringID(leaderboardId);
        return mLeaderBoardsMap.get(leaderboardId).size();
    }

    /**
     * Returns one score row as seven fields joined by '|': ID, board name, sort order, score,
     * rank, player name and player ID, which gives six separators. The result is empty when the
     * board has no loaded list, and index must be below GetCountForRetrievedLeaderboards.
     */
    public String GetLeaderboardInfoForIndex(String leaderboardId, int index){
        mLog.debug("PlayGameServicesImpl.GetLeaderboardInfoForIndex( leaderboardid" + leaderboardId + ", " + index + ")");
        leaderboardId = GetResourceIDFromStringID(leaderboardId);
        ArrayList<RetrievedLeaderboard> multiScores = mLeaderBoardsMap.get(leaderboardId);
        String lbInfo = "";

        if (multiScores != null) {
            RetrievedLeaderboard entry = multiScores.get(index);
            lbInfo = entry.leaderboardId + "|";
            lbInfo += entry.leaderboardDisplayName + "|";
            lbInfo += entry.leaderboardSortOrder + "|";
            lbInfo += entry.leaderboardScore + "|";
            lbInfo += entry.leaderboardRank + "|";
            lbInfo += entry.playerDisplayName + "|";
            lbInfo +=  entry.playerId;
        }
        return lbInfo;
    }

    /**
     * Its single permit is taken by LoadAchievements and given back when the load finishes or
     * fails to start, so at most one achievement load is outstanding.
     */
    private Semaphore mLoadAchievementsSemaphore;

    // Flag to signal that we can post updated achievement progress (they have been loaded so far)
    private boolean mAchievementsLoaded;
    /**
     * Builds a fresh map from achievement ID to a PlayGameServicesAchievement wrapper and swaps it
     * in whole, then marks achievements as loaded, notifies the game and applies the queued
     * updates. On a failed status, the previous map and flag stay as they were. The finally
     * returns the permit on every path, including an exception, so a later LoadAchievements can
     * run.
     */
    ResultCallback<Achievements.LoadAchievementsResult> onAchievementsLoadedCallback = new ResultCallback<Achievements.LoadAchievementsResult>() {
        @Override
        public void onResult(Achievements.LoadAchievementsResult result) {
            try
            {
                int statusCode = result.getStatus().getStatusCode();
                if (statusCode == GamesStatusCodes.STATUS_OK){
                    AchievementBuffer resultGameAchievements = result.getAchievements();
                    mLog.debug("PlayGameServicesImpl.onAchievementsLoadedCallback() Success!!!");
                    Map<String, Achievement> loadedAchievementsMap = new HashMap<String, Achievement>();
                    for (int i=0; i<resultGameAchievements.getCount(); i++) {
                        loadedAchievementsMap.put(resultGameAchievements.get(i).getAchievementId(), new PlayGameServicesAchievement(mHelper.getApiClient(), resultGameAchievements.get(i)));
                    }
                    resultGameAchievements.close();
                    // The flag is set before processPendingAchievementUpdates runs, because that
                    // method drains the queue only when it is true.
                    mAchievementsLoaded = true;
                    mLoadedAchievements = loadedAchievementsMap;
                    // Send notification that we have loaded the achievements
                    mCallbacksHandler.onAchievementsRetrievalComplete();
                    processPendingAchievementUpdates();
                }else{
                    mLog.debug("PlayGameServicesImpl.onAchievementsLoadedCallback() Error while trying to LoadAchievements : ErrorCode = " + statusCode);
                }
            }
            finally
            {
                mLoadAchievementsSemaphore.release();
            }
        }
    };

    // Queue of achievement progress updates not yet applied
    private Queue<AchievementPendingUpdate> mAchievementPendingUpdate = new LinkedList<AchievementPendingUpdate>();

    // Latest achievements loaded from Google Play Services
    private Map<String, Achievement> mLoadedAchievements = new HashMap<String, Achievement>();

    /**
     * Once achievements have loaded, this drains the whole queue in arrival order; before that it
     * does nothing and updates wait. Each update is removed before lookup, so an ID missing from
     * mLoadedAchievements is logged and dropped, not retried. Two updates for one achievement are
     * both applied, the later one last.
     */
    private void processPendingAchievementUpdates() {
        if (mAchievementsLoaded) {
            while (!mAchievementPendingUpdate.isEmpty()) {
                AchievementPendingUpdate pending = mAchievementPendingUpdate.remove();
                Achievement achievement = mLoadedAchievements.get(pending.achievementId);
                if (achievement == null) {
                    mLog.error("Can't update unknown achievement " + pending.achievementId);
                } else {
                    achievement.updateProgress(pending.progressPercent);
                }
            }
        }
    }

    /**
     * Starts a forced load from the server unless one is already running. tryAcquire does not
     * wait, so a second call during a load only logs. If the load call itself throws, the permit
     * is handed back before rethrowing, because the callback that would release it was never
     * attached.
     */
    public void LoadAchievements(){
        mLog.debug("PlayGameServicesImpl.LoadAchievement()");
        if (mHelper.getApiClient() == null){
            return;
        }else{
            if (mLoadAchievementsSemaphore.tryAcquire()){
                try
                {
                    Games.Achievements.load(mHelper.getApiClient(), true).setResultCallback(onAchievementsLoadedCallback);
                }
                catch (RuntimeException re)
                {
                    mLoadAchievementsSemaphore.release();
                    throw re;
                }
                catch (Error e)
                {
                    mLoadAchievementsSemaphore.release();
                    throw e;
                }
            }else{
                mLog.error("Already loading achievements - ignore");
            }
        }
    }

    /**
     * Queues a progress update for the given achievement and applies it once the achievements are loaded.
     */
    public void UpdateAchievement(String name, float percent){
        mLog.debug("PlayGameServicesImpl.UpdateAchievement(" + name + "," + percent + ")");
        if (mHelper.getApiClient() == null){
            return;
        }
        else
        {
            // Add achievement to pending updates
            AchievementPendingUpdate update = new AchievementPendingUpdate(name, percent);
            // The name is used as the key into mLoadedAchievements, which is keyed by achievement
            // ID, so it must be the achievement ID itself. Because updates are queued, one made
            // before the first load is kept and applied from the load callback.
            mAchievementPendingUpdate.add(update);
            if (!mAchievementsLoaded) {
                // Until a load has succeeded, this starts one. While a load is running, the
                // semaphore turns this extra call away and the queued update waits for that load.
                LoadAchievements();
            }
            // This will now process only updates if we have achievements loaded
            processPendingAchievementUpdates();
        }
    }

    /**
     * Opens the screen listing all leaderboards. Its result comes back under RC_UNUSED, which none
     * of the switch cases in onActivityResult name.
     */
    public void onShowLeaderboardsRequested() {
        mLog.debug("PlayGameServicesImpl.onShowLeaderboardsRequested()");
        mPlatformEnvironment.getCurrentActivity().startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mHelper.getApiClient()), ASocial.RC_UNUSED);
    }

    public void onShowAchievementsRequested() {
        mLog.debug("PlayGameServicesImpl.onShowAchievementsRequested()");
        mPlatformEnvironment.getCurrentActivity().startActivityForResult(Games.Achievements.getAchievementsIntent(mHelper.getApiClient()), ASocial.RC_UNUSED);
    }

    //=============================================================================================
    //
    // Friends list implementation
    //
    private ArrayList<Person> mFriendsList = null;
    /**
     * Stops a second GetPeoplePlayingApp call from starting another load while one is outstanding.
     * The people callback clears it.
     */
    private boolean isPeopleRetrivalStarted = false;

    /**
     * Valid only after Init creates the list. It holds whatever the last people load stored and is
     * empty before that.
     */
    public int GetFriendsCount() {
        mLog.debug("PlayGameServicesImpl.GetFriendsCount()");
        return mFriendsList.size();
    }

    /**
     * Index must be below GetFriendsCount. Entries are Person objects read from the buffer held in
     * mPersonBuffer.
     */
    public String GetFriendsDisplayNameAtIndex(int index) {
        mLog.debug("PlayGameServicesImpl.GetFriendsDisplayNameAtIndex()");
        return mFriendsList.get(index).getDisplayName();
    }

    public String GetFriendsIDAtIndex(int index) {
        mLog.debug("PlayGameServicesImpl.GetFriendsIDAtIndex()");
        return mFriendsList.get(index).getId();
    }

    /**
     * Gives the formatted full name, or the empty string when the person has no name object.
     */
    public String GetFriendsNameAtIndex( int index) {
        mLog.debug("PlayGameServicesImpl.GetFriendsNameAtIndex()");
        String name = mFriendsList.get(index).getName() != null ? mFriendsList.get(index).getName().getFormatted() : "";
        return name;
    }

    /**
     * Returns true for any index without reading the list.
     */
    public boolean GetFriendsisHasAppAtIndex( int index) {
        mLog.debug("PlayGameServicesImpl.GetFriendsisHasAppAtIndex()");
        return true;
    }

    // Kept so that ClosePersonBuffer can release it later
    private PersonBuffer mPersonBuffer;
    /**
     * On a result with a buffer, the previous buffer is closed and the list is rebuilt from the
     * new one; with no buffer, the list is left as it was. Either way, without reading a status,
     * the game gets onPeopleLoaded with "success", the in-progress flag is cleared and the new
     * buffer, possibly null, is kept.
     */
    ResultCallback<People.LoadPeopleResult> onPeopleLoadedCallback = new ResultCallback<People.LoadPeopleResult>() {
        @Override
        public void onResult(People.LoadPeopleResult result) {
            PersonBuffer personBuffer = result.getPersonBuffer();
            String nextPageToken = result.getNextPageToken();
            mLog.debug("PlayGameServicesImpl.onPeopleLoaded(, buffercount = " + (personBuffer != null ? personBuffer.getCount() : 0 ) + ", " + nextPageToken);
            if (personBuffer != null){
                // Closing the previous buffer only once a new one has arrived releases the data
                // behind the old entries just before clear removes them from the list.
                ClosePersonBuffer();
                mFriendsList.clear();
                for (int i=0; i<personBuffer.getCount(); i++){
                    Person personResult = personBuffer.get(i);
                    mLog.debug("PlayGameServicesImpl.onPeopleLoaded() getDisplayName " + personResult.getDisplayName() + " NickName " + personResult.getNickname() + " FullName "+ personResult.getName());
                    if (personResult != null){
                        mFriendsList.add(personResult);
                    }
                }
            }
            mLog.debug("PlayGameServicesImpl.onPeopleLoaded() success, Count = " + mFriendsList.size());
            mCallbacksHandler.onPeopleLoaded("success");
            isPeopleRetrivalStarted = false;
            // Friends in mFriendsList are taken straight from this buffer, which stays open until
            // ClosePersonBuffer or the next load that brings a buffer.
            mPersonBuffer = personBuffer;
        }
    };

    /**
     * Needs Init and a client, since both are dereferenced here. The load starts only when the
     * client is connected and no people load is outstanding; otherwise the call does nothing.
     */
    public void GetPeoplePlayingApp() {
        if ((mHelper.getApiClient().isConnected()) && (!isPeopleRetrivalStarted)){
            mLog.debug("PlayGameServicesImpl.GetPeoplePlayingApp");
            isPeopleRetrivalStarted = true;
            Plus.PeopleApi.loadConnected(mHelper.getApiClient()).setResultCallback(onPeopleLoadedCallback);
        }
    }

    /**
     * Releases the held buffer. The reference and mFriendsList are left unchanged.
     */
    public void ClosePersonBuffer ()
    {
        mLog.debug("PlayGameServicesImpl.ClosePersonBuffer()");
        if(mPersonBuffer != null)
        {
            mPersonBuffer.close();
        }
    }

    /**
     * Builds a Plus share intent with an INSTALL_APP call-to-action, whose URL serves as both the
     * link and the deep-link ID, then sets the content URL and text. It starts with request code
     * 0, so its result goes to the default branch of onActivityResult.
     */
    public void InviteToInstallApp(String message, String callToActionUrl, String contentUrl) {
        Intent shareIntent = new PlusShare.Builder(mPlatformEnvironment.getCurrentActivity())
                .addCallToAction(
                    "INSTALL_APP",
                    Uri.parse(callToActionUrl),
                    callToActionUrl)
                .setContentUrl(Uri.parse(contentUrl))
                .setText(message)
                .getIntent();
        mPlatformEnvironment.getCurrentActivity().startActivityForResult(shareIntent, 0);
    }

    /**
     * Shares plain text with a content URL through the same Plus share flow, also with request
     * code 0.
     */
    public void ShareAPost(String message, String url) {
        Intent shareIntent = new PlusShare.Builder(mPlatformEnvironment.getCurrentActivity())
                .setType("text/plain")
                .setText(message)
                .setContentUrl(Uri.parse(url))
                .getIntent();

        mPlatformEnvironment.getCurrentActivity().startActivityForResult(shareIntent, 0);
    }
    //
    // Friends list END
    //=============================================================================================

    //=============================================================================================
    //
    // Real-time multiplayer implementation
    //
    private String mMPMessageDataPath = null;
    /**
     * Used only by CreateMatch. Joining through an invitation does not apply it.
     */
    private int mRoomVariant = RoomConfig.ROOM_VARIANT_DEFAULT;
    /**
     * The room the player is in, as the service last reported it; null outside a room.
     */
    private Room mRoom = null;
    /**
     * Messages received in the room, oldest first, until GetReceivedMessage takes them.
     */
    private final Queue<byte[]> mReceivedMessages = new ConcurrentLinkedQueue<byte[]>();

    /**
     * Tracks the current room from the service's callbacks. Creation, joining and connection each
     * set mRoom on success and clear it on any other status, and leaving always clears it. The
     * participant getters read the room from the latest callback.
     */
    private final RoomUpdateListener mRoomUpdateListener = new RoomUpdateListener() {
        @Override
        public void onRoomCreated(int statusCode, Room room) {
            mLog.debug("PlayGameServicesImpl.onRoomCreated(" + statusCode + ")");
            mRoom = statusCode == GamesStatusCodes.STATUS_OK ? room : null;
        }

        @Override
        public void onJoinedRoom(int statusCode, Room room) {
            mLog.debug("PlayGameServicesImpl.onJoinedRoom(" + statusCode + ")");
            mRoom = statusCode == GamesStatusCodes.STATUS_OK ? room : null;
        }

        @Override
        public void onRoomConnected(int statusCode, Room room) {
            mLog.debug("PlayGameServicesImpl.onRoomConnected(" + statusCode + ")");
            mRoom = statusCode == GamesStatusCodes.STATUS_OK ? room : null;
        }

        @Override
        public void onLeftRoom(int statusCode, String roomId) {
            mLog.debug("PlayGameServicesImpl.onLeftRoom(" + statusCode + ", " + roomId + ")");
            mRoom = null;
        }
    };

    /**
     * Queues each message; when the game set a data path, the latest message is also written there.
     */
    private final RealTimeMessageReceivedListener mMessageReceivedListener = new RealTimeMessageReceivedListener() {
        @Override
        public void onRealTimeMessageReceived(RealTimeMessage message) {
            mLog.debug("PlayGameServicesImpl.onRealTimeMessageReceived() from " + message.getSenderParticipantId());
            // The message is queued before the optional file write, so a failed write does not
            // keep it out of the queue.
            mReceivedMessages.add(message.getMessageData());
            if (mMPMessageDataPath != null){
                try {
                    // A new FileOutputStream truncates the file, so the file holds only the latest
                    // message's bytes. An I/O error is logged and reception continues.
                    FileOutputStream out = new FileOutputStream(mMPMessageDataPath);
                    out.write(message.getMessageData());
                    out.close();
                } catch (IOException e) {
                    mLog.error("PlayGameServicesImpl.onRealTimeMessageReceived() - error writing " + mMPMessageDataPath + ": " + e.toString());
                }
            }
        }
    };

    /**
     * Passing null stops messages from being written to a file.
     */
    public void SetMPMessageDataPath(String dataPath){
        mLog.debug("PlayGameServicesImpl.SetMPMessageDataPath(" + dataPath + ")");
        mMPMessageDataPath = dataPath;
    }

    /**
     * Takes effect on the next CreateMatch. Rooms already created keep their variant.
     */
    public void SetRoomVariant(int variant){
        mLog.debug("PlayGameServicesImpl.SetRoomVariant(" + variant + ")");
        mRoomVariant = variant;
    }

    public int GetRoomVariant(){
        return mRoomVariant;
    }

    /**
     * Creates a room of the invited players (null for none) and the auto-matched ones the criteria
     * ask for (null for none), in the room variant set.
     */
    public void CreateMatch(Bundle autoMatchCriteria, ArrayList<String> invitees){
        mLog.debug("PlayGameServicesImpl.CreateMatch(" + autoMatchCriteria + ", " + invitees + ")");
        RoomConfig.Builder builder = RoomConfig.builder(mRoomUpdateListener)
                .setMessageReceivedListener(mMessageReceivedListener)
                .setVariant(mRoomVariant);
        if (autoMatchCriteria != null){
            builder.setAutoMatchCriteria(autoMatchCriteria);
        }
        if (invitees != null){
            builder.addPlayersToInvite(invitees);
        }
        // Clearing the queue before requesting the room drops messages left from an earlier room,
        // so GetReceivedMessage returns only ones from this match. The room itself arrives later
        // through mRoomUpdateListener.
        mReceivedMessages.clear();
        Games.RealTimeMultiplayer.create(mHelper.getApiClient(), builder.build());
    }

    /**
     * Joins the invitation's room with the same listeners as CreateMatch and also empties the
     * message queue first. mRoomVariant is not set on this config.
     */
    public void acceptInviteToRoom(String invitationId){
        mLog.debug("PlayGameServicesImpl.acceptInviteToRoom(" + invitationId + ")");
        mReceivedMessages.clear();
        Games.RealTimeMultiplayer.join(mHelper.getApiClient(), RoomConfig.builder(mRoomUpdateListener)
                .setMessageReceivedListener(mMessageReceivedListener)
                .setInvitationIdToAccept(invitationId)
                .build());
    }

    /**
     * Shows the screen to pick players; the result comes back under 10000.
     */
    public void MPInvite(int minPlayers, int maxPlayers){
        mLog.debug("PlayGameServicesImpl.MPInvite(" + minPlayers + ", " + maxPlayers + ")");
        mPlatformEnvironment.getCurrentActivity().startActivityForResult(Games.RealTimeMultiplayer.getSelectOpponentsIntent(mHelper.getApiClient(), minPlayers, maxPlayers), ASocial.RC_SELECT_PLAYERS);
    }

    /**
     * Shows the invitation inbox; the picked invitation comes back under 10001.
     */
    public void OpenMPInvitesOverlay(){
        mLog.debug("PlayGameServicesImpl.OpenMPInvitesOverlay()");
        mPlatformEnvironment.getCurrentActivity().startActivityForResult(Games.Invitations.getInvitationInboxIntent(mHelper.getApiClient()), ASocial.RC_CHOOSE_MATCH);
    }

    /**
     * Sends to one participant of the current room, and only logs when there is no room. The
     * reliable flag picks between the two send calls, and neither call's result is read here.
     */
    public void SendMessage(byte[] message, String participantId, boolean reliable){
        mLog.debug("PlayGameServicesImpl.SendMessage(" + participantId + ", " + reliable + ")");
        if (mRoom == null){
            mLog.error("PlayGameServicesImpl.SendMessage() - not in a room");
        }else if (reliable){
            Games.RealTimeMultiplayer.sendReliableMessage(mHelper.getApiClient(), message, mRoom.getRoomId(), participantId);
        }else{
            Games.RealTimeMultiplayer.sendUnreliableMessage(mHelper.getApiClient(), message, mRoom.getRoomId(), participantId);
        }
    }

    /**
     * Sends the message to every other participant in the room.
     */
    public void SendMessage(byte[] message, boolean reliable){
        // Skips this player by comparing each participant ID in the room with GetParticipantID.
        // With four participants, three sends are made; with no room, none are.
        if (mRoom != null){
            String myParticipantId = GetParticipantID();
            for (String participantId : mRoom.getParticipantIds()){
                if (!participantId.equals(myParticipantId)){
                    SendMessage(message, participantId, reliable);
                }
            }
        }
    }

    /**
     * The oldest message not taken yet, or null.
     */
    public byte[] GetReceivedMessage(){
        // Removes the message it returns, so each received message comes back at most once.
        return mReceivedMessages.poll();
    }

    /**
     * Only asks the service to leave. mRoom stays set until onLeftRoom arrives, so the room
     * getters and SendMessage still see the room until then. With no room, nothing happens.
     */
    public void LeaveMatch(){
        mLog.debug("PlayGameServicesImpl.LeaveMatch()");
        if (mRoom != null){
            Games.RealTimeMultiplayer.leave(mHelper.getApiClient(), mRoomUpdateListener, mRoom.getRoomId());
        }
    }

    /**
     * Maps this player's player ID to their participant ID in the current room, or to the empty
     * string outside one.
     */
    public String GetParticipantID(){
        return GetParticipantsIdFromPlayerId(Games.Players.getCurrentPlayerId(mHelper.getApiClient()));
    }

    /**
     * Returns the empty string, never null, when there is no room or the player is not in it.
     */
    public String GetParticipantsIdFromPlayerId(String playerId){
        String participantId = mRoom != null ? mRoom.getParticipantId(playerId) : null;
        return participantId != null ? participantId : "";
    }

    public String GetRoomCreatorID(){
        return mRoom != null ? mRoom.getCreatorId() : "";
    }

    /**
     * Returns zero outside a room. The index-based getters below need an index below this count.
     */
    public int GetParticipantsCount(){
        return mRoom != null ? mRoom.getParticipantIds().size() : 0;
    }

    /**
     * The index must be below GetParticipantsCount.
     */
    private Participant GetParticipantAtIndex(int index){
        // Indexes the room's participant ID list and looks the participant up by that ID. mRoom
        // must be set, since it is read without a check.
        return mRoom.getParticipant(mRoom.getParticipantIds().get(index));
    }

    public String GetParticipantsIdAtIndex(int index){
        return GetParticipantAtIndex(index).getParticipantId();
    }

    public String GetParticipantsDisplayNameAtIndex(int index){
        return GetParticipantAtIndex(index).getDisplayName();
    }

    public String GetParticipantsHiResUriAtIndex(int index){
        Uri uri = GetParticipantAtIndex(index).getHiResImageUri();
        return uri != null ? uri.toString() : "";
    }

    public String GetParticipantsIconImageUriAtIndex(int index){
        Uri uri = GetParticipantAtIndex(index).getIconImageUri();
        return uri != null ? uri.toString() : "";
    }

    public int GetParticipantsStatusAtIndex(int index){
        return GetParticipantAtIndex(index).getStatus();
    }

    /**
     * True only when a result exists and its placing has been set. In the other cases,
     * GetParticipantsPlacingAtIndex gives PLACING_UNINITIALIZED.
     */
    public boolean GetParticipantsHasPlacingAtIndex(int index){
        ParticipantResult result = GetParticipantAtIndex(index).getResult();
        return result != null && result.getPlacing() != ParticipantResult.PLACING_UNINITIALIZED;
    }

    public int GetParticipantsPlacingAtIndex(int index){
        ParticipantResult result = GetParticipantAtIndex(index).getResult();
        return result != null ? result.getPlacing() : ParticipantResult.PLACING_UNINITIALIZED;
    }

    public boolean GetParticipantsHasResultAtIndex(int index){
        return GetParticipantAtIndex(index).getResult() != null;
    }

    /**
     * Returns MATCH_RESULT_UNINITIALIZED when the participant has no result.
     */
    public int GetParticipantsResultTypeAtIndex(int index){
        ParticipantResult result = GetParticipantAtIndex(index).getResult();
        return result != null ? result.getResult() : ParticipantResult.MATCH_RESULT_UNINITIALIZED;
    }

    public boolean IsParticipantAtIndexConnectedToRoom(int index){
        return GetParticipantAtIndex(index).isConnectedToRoom();
    }

    /**
     * Compares the participant's ID with the room's creator ID. mRoom must be set.
     */
    public boolean IsParticipantAtIndexTheRoomCreator(int index){
        return GetParticipantAtIndex(index).getParticipantId().equals(mRoom.getCreatorId());
    }
    //
    // Real-time multiplayer END
    //=============================================================================================

    public float GetAchievementProgress(String name){
        mLog.debug("PlayGameServicesImpl.GetAchievementProgress(" + name + ")");
        // Looks the achievement up by ID in the last loaded map. Before the first load, or for an
        // unknown ID, the result is 0.
        float percent = 0.0f;
        Achievement achievement = mLoadedAchievements.get(name);
        if (achievement != null) {
            mLog.debug("PlayGameServicesImpl.GetAchievementProgress() Progress =" + achievement.getProgress());
            percent = achievement.getProgress();
        } else{
            mLog.debug("PlayGameServicesImpl.GetAchievementProgress() " + name + " not found in the retrieved!!!");
        }
        return percent;
    }

    /**
     * Immediately reports a network error with zero codes and null data, so a caller waiting for a
     * load gets an answer. resolveConflict answers the same way.
     */
    public void loadFromCloud() {
        mCallbacksHandler.onCloudLoadNetworkError(0x00000000, 0, null);
    }

    public void resolveConflict(boolean keepLocal) {
        mCallbacksHandler.onCloudLoadNetworkError(0x00000000, 0, null);
    }

    public void saveToCloud(String base64SaveData, byte[] compressedData, int[] earningsAndLevels, int saveContentsVersion, int saveContentsId) {
        // Cloud save is not supported on Play Game Services
    }

    public byte[] getLocalCoverImage(){
        // Cloud save is not supported on Play Game Services, so there is no saved cover image
        return new byte[0];
    }

    /**
     * Returns a new empty array on every call, like getLocalCoverImage.
     */
    public byte[] getServerCoverImage(){
        return new byte[0];
    }

    /* Retrieve the gifts sent VIA the gifting inbox */
    public String[] getNewGiftRequestIds() {
        mLog.debug("PlayGameServicesImpl.getNewGiftRequestIds()");
        // Copies the current keys into a String array whose order follows the hash map and has no
        // set order. Before any gift has arrived, the result is an empty array.
        return mGiftsFromInbox == null ? new String[0] : Arrays.copyOf(mGiftsFromInbox.keySet().toArray(),mGiftsFromInbox.keySet().size(),String[].class);
    }
    public long getNewGiftCreationTimestampForRequestID(String requestID){
        mLog.debug("PlayGameServicesImpl.getNewGiftCreationTimestampForRequestID(" + requestID + ")" );
        // The ID must be one returned by getNewGiftRequestIds, and the map must exist. Each getter
        // in this group reads the stored request directly.
        return mGiftsFromInbox.get(requestID).getCreationTimestamp();
    }
    public long getNewGiftExpirationTimestampForRequestID(String requestID){
        mLog.debug("PlayGameServicesImpl.getNewGiftExpirationTimestampForRequestID(" + requestID + ")" );
        return mGiftsFromInbox.get(requestID).getExpirationTimestamp();
    }
    public String[] getNewGiftRequestPayloadForRequestID(String requestID){
        mLog.debug("PlayGameServicesImpl.getNewGiftRequestPayloadForRequestID(" + requestID + ")" );
        // Reads the payload bytes back as the String[] that sendGiftingRequest serialized. See
        // byteArrayToStringArray for the null and failure cases.
        return byteArrayToStringArray(mGiftsFromInbox.get(requestID).getData());
    }
    public String getNewGiftRequestRequestIdForRequestID(String requestID){
        mLog.debug("PlayGameServicesImpl.getNewGiftRequestRequestIdForRequestID(" + requestID + ")" );
        return mGiftsFromInbox.get(requestID).getRequestId();
    }
    public String getNewGiftRequestSenderDisplayNameForRequestID(String requestID){
        mLog.debug("PlayGameServicesImpl.getNewGiftRequestSenderDisplayNameForRequestID(" + requestID + ")" );
        return mGiftsFromInbox.get(requestID).getSender().getDisplayName();
    }
    public String getNewGiftRequestSenderPlayerIdForRequestID(String requestID){
        mLog.debug("PlayGameServicesImpl.getNewGiftRequestSenderPlayerIdForRequestID(" + requestID + ")" );
        return mGiftsFromInbox.get(requestID).getSender().getPlayerId();
    }
    public int getNewGiftTypeForRequestID(String requestID){
        mLog.debug("PlayGameServicesImpl.getNewGiftTypeForRequestID(" + requestID + ")" );
        return mGiftsFromInbox.get(requestID).getType();
    }
    public boolean getNewGiftisConsumedForRequestID(String requestID){
        mLog.debug("PlayGameServicesImpl.getNewGiftisConsumedForRequestID(" + requestID + ")" );
        // Checks whether the current player has consumed the request, which needs a connected
        // client to get the player ID.
        return mGiftsFromInbox.get(requestID).isConsumed(GetCurrentPlayerID());
    }

    /* Retrieve the wishes sent VIA the gifting inbox */
    public String[] getNewWishRequestIds() {
        mLog.debug("PlayGameServicesImpl.getNewWishRequestIds()");
        // Same as getNewGiftRequestIds, but over the wishes map. The wish getters below read it
        // the same way the gift getters read theirs.
        return mWishesFromInbox == null ? new String[0] : Arrays.copyOf(mWishesFromInbox.keySet().toArray(),mWishesFromInbox.keySet().size(),String[].class);
    }
    public long getNewWishCreationTimestampForRequestID(String requestID){
        mLog.debug("PlayGameServicesImpl.getNewWishCreationTimestampForRequestID(" + requestID + ")" );
        return mWishesFromInbox.get(requestID).getCreationTimestamp();
    }
    public long getNewWishExpirationTimestampForRequestID(String requestID){
        mLog.debug("PlayGameServicesImpl.getNewWishExpirationTimestampForRequestID(" + requestID + ")" );
        return mWishesFromInbox.get(requestID).getExpirationTimestamp();
    }
    public String[] getNewWishRequestPayloadForRequestID(String requestID){
        mLog.debug("PlayGameServicesImpl.getNewWishRequestPayloadForRequestID(" + requestID + ")" );
        return byteArrayToStringArray(mWishesFromInbox.get(requestID).getData());
    }
    public String getNewWishRequestRequestIdForRequestID(String requestID){
        mLog.debug("PlayGameServicesImpl.getNewWishRequestRequestIdForRequestID(" + requestID + ")" );
        return mWishesFromInbox.get(requestID).getRequestId();
    }
    public String getNewWishRequestSenderDisplayNameForRequestID(String requestID){
        mLog.debug("PlayGameServicesImpl.getNewWishRequestSenderDisplayNameForRequestID(" + requestID + ")" );
        return mWishesFromInbox.get(requestID).getSender().getDisplayName();
    }
    public String getNewWishRequestSenderPlayerIdForRequestID(String requestID){
        mLog.debug("PlayGameServicesImpl.getNewWishRequestSenderPlayerIdForRequestID(" + requestID + ")" );
        return mWishesFromInbox.get(requestID).getSender().getPlayerId();
    }
    public int getNewWishTypeForRequestID(String requestID){
        mLog.debug("PlayGameServicesImpl.getNewWishTypeForRequestID(" + requestID + ")" );
        return mWishesFromInbox.get(requestID).getType();
    }
    public boolean getNewWishisConsumedForRequestID(String requestID){
        mLog.debug("PlayGameServicesImpl.getNewWishisConsumedForRequestID(" + requestID + ")" );
        return mWishesFromInbox.get(requestID).isConsumed(GetCurrentPlayerID());
    }

    /* Retrieve pending accepted request through event */
    public String[] getPendingAcceptedRequestIds() {
        mLog.debug("PlayGameServicesImpl.getPendingAcceptedRequestIds()");
        // Keys of the requests waiting to be accepted. Each getter below takes one of these
        // request IDs, and the map must exist.
        return mPendingAcceptedRequest == null ? new String[0] : Arrays.copyOf(mPendingAcceptedRequest.keySet().toArray(),mPendingAcceptedRequest.keySet().size(),String[].class);
    }
    public long getPendingAcceptedRequestCreationTimestampForIndex(String requestID){
        mLog.debug("PlayGameServicesImpl.getPendingAcceptedRequestCreationTimestampForIndex(" + requestID + ")" );
        return mPendingAcceptedRequest.get(requestID).getCreationTimestamp();
    }
    public long getPendingAcceptedRequestExpirationTimestampForIndex(String requestID){
        mLog.debug("PlayGameServicesImpl.getPendingAcceptedRequestExpirationTimestampForIndex(" + requestID + ")" );
        return mPendingAcceptedRequest.get(requestID).getExpirationTimestamp();
    }
    public String[] getPendingAcceptedRequestPayloadForIndex(String requestID){
        mLog.debug("PlayGameServicesImpl.getPendingAcceptedRequestPayloadForIndex(" + requestID + ")" );
        return byteArrayToStringArray(mPendingAcceptedRequest.get(requestID).getData());
    }
    public String getPendingAcceptedRequestRequestIdForIndex(String requestID){
        mLog.debug("PlayGameServicesImpl.getPendingAcceptedRequestRequestIdForIndex(" + requestID + ")" );
        return mPendingAcceptedRequest.get(requestID).getRequestId();
    }
    public String getPendingAcceptedRequestSenderDisplayNameForIndex(String requestID){
        mLog.debug("PlayGameServicesImpl.getPendingAcceptedRequestSenderDisplayNameForIndex(" + requestID + ")" );
        return mPendingAcceptedRequest.get(requestID).getSender().getDisplayName();
    }
    public String getPendingAcceptedRequestSenderPlayerIdForIndex(String requestID){
        mLog.debug("PlayGameServicesImpl.getPendingAcceptedRequestSenderPlayerIdForIndex(" + requestID + ")" );
        return mPendingAcceptedRequest.get(requestID).getSender().getPlayerId();
    }
    public int getPendingAcceptedRequestTypeForIndex(String requestID){
        mLog.debug("PlayGameServicesImpl.getPendingAcceptedRequestTypeForIndex(" + requestID + ")" );
        return mPendingAcceptedRequest.get(requestID).getType();
    }
    public boolean getPendingAcceptedRequestisConsumedForIndex(String requestID){
        mLog.debug("PlayGameServicesImpl.getPendingAcceptedRequestisConsumedForIndex(" + requestID + ")" );
        return mPendingAcceptedRequest.get(requestID).isConsumed(GetCurrentPlayerID());
    }

    /**
     * Asks the service to accept the request and handles the outcome later. Each reported ID that
     * is still pending and succeeded is removed from the pending map and, if present, from the
     * gift and wish maps, and the game is told which list changed. Failed outcomes and IDs that
     * are not pending leave every map as it was.
     */
    public void acceptPendingRequest(String requestID){
        mLog.debug("PlayGameServicesImpl.acceptPendingRequest(" + requestID + ")" );
        Games.Requests.acceptRequest(mHelper.getApiClient(), requestID).setResultCallback(new ResultCallback<Requests.UpdateRequestsResult>() {
            @Override
            public void onResult(Requests.UpdateRequestsResult result) {
                for (String iterRequestID : result.getRequestIds()) {
                    // If we are actually processing a pending request
                    if (mPendingAcceptedRequest.containsKey(iterRequestID)){
                        if (result.getRequestOutcome(iterRequestID) == Requests.REQUEST_UPDATE_OUTCOME_SUCCESS){
                            mLog.debug("PlayGameServicesImpl.acceptPendingRequest() - Removing requestId = " + iterRequestID + " from mPendingAcceptedRequest");
                            mPendingAcceptedRequest.remove(iterRequestID);
                            if (mGiftsFromInbox != null && mGiftsFromInbox.containsKey(iterRequestID)){
                                mLog.debug("PlayGameServicesImpl.acceptPendingRequest() - Removing requestId = " + iterRequestID + " from mGiftsFromInbox");
                                mGiftsFromInbox.remove(iterRequestID);
                                mCallbacksHandler.onNewGiftsReceived();
                            }
                            if (mWishesFromInbox != null && mWishesFromInbox.containsKey(iterRequestID)){
                                mLog.debug("PlayGameServicesImpl.acceptPendingRequest() - Removing requestId = " + iterRequestID + " from mWishesFromInbox");
                                mWishesFromInbox.remove(iterRequestID);
                                mCallbacksHandler.onNewWishesReceived();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Looks up a string resource by name in the app's package and returns its value, such as the
     * leaderboard ID stored under the name the game uses. A missing name gives resource ID 0,
     * which is logged and turned into the empty string.
     */
    public String GetResourceIDFromStringID(String resourceName){
        mLog.debug("PlayGameServicesImpl.GetResourceIDFromStringID(" + resourceName + ")" );
        int ResourceID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(resourceName, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());
        String ResourceIDStr = "";
        if (ResourceID == 0){
            mLog.error("Unable to find resourceID for stringID = " + resourceName + " Will not be updating this achievement at this point.");
        }else{
            mLog.debug("Found ResourceID:" + ResourceID);
            ResourceIDStr = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(ResourceID);
            mLog.debug("ResourceIDStr:" + ResourceIDStr);
        }
        return ResourceIDStr;
    }

    /**
     * Reverses the mapping LoadTopScores stores. Returns null for an ID that no score load was
     * started for.
     */
    public String GetResourceNameFromResourceTxt(String resourceID){
        mLog.debug("PlayGameServicesImpl.GetResourceNameFromResourceTxt(" + resourceID + ")" );
        return mRequestedLeaderboardIDs.get(resourceID);
    }

    // Utility functions
    private void queryRequest() {
        // Loads inbound requests of every type, soonest to expire first. mLoadRequestsCallback
        // then replaces the gift and wish maps with the result.
        Games.Requests.loadRequests(getApiClient(), Requests.REQUEST_DIRECTION_INBOUND, GameRequest.TYPE_ALL, Requests.SORT_ORDER_EXPIRING_SOON_FIRST).setResultCallback(mLoadRequestsCallback);
    }

    // To process the gifting inbox and the pending accepted requests
    private final ResultCallback<Requests.LoadRequestsResult> mLoadRequestsCallback = new ResultCallback<Requests.LoadRequestsResult>() {
        @Override
        public void onResult(Requests.LoadRequestsResult result) {
            // For each type, a non-null buffer replaces the map's contents with frozen copies of
            // its requests. The game is notified only when the count changed, for example from 2
            // gifts before to 3 after. Listener-added entries missing from the load are dropped,
            // and a null buffer leaves that map as it was.
            GameRequestBuffer buffer = null;
            // Process the gifts
            try{
                buffer = result.getRequests(GameRequest.TYPE_GIFT);
                if (buffer != null){
                    mLog.debug("PlayGameServicesImpl.ResultCallback<Requests.LoadRequestsResult>.onResult(): Processing Gifts");
                    if (mGiftsFromInbox == null){
                        mGiftsFromInbox = new HashMap<String, GameRequest>();
                    }
                    // Counting before clear lets the check below compare the old size with the new
                    // one.
                    int sizeBefore = mGiftsFromInbox.size();
                    mGiftsFromInbox.clear();
                    for (int index=0; index<buffer.getCount(); index++){
                        if (!mGiftsFromInbox.containsKey(buffer.get(index).getRequestId())){
                            mLog.debug("PlayGameServicesImpl.ResultCallback<Requests.LoadRequestsResult>.onResult(): Adding Gift RequestID=" + buffer.get(index).getRequestId());
                            // freeze gives a copy that outlives the buffer, which the finally
                            // closes right after the loop.
                            mGiftsFromInbox.put(buffer.get(index).getRequestId(), buffer.get(index).freeze());
                        }
                    }
                    int sizeNow = mGiftsFromInbox.size();
                    // Notify only if the pending Gifts list changed
                    if (sizeBefore != sizeNow){
                        mCallbacksHandler.onNewGiftsReceived();
                    }
                }
            }finally{
                if (buffer != null){
                    buffer.close();
                }
            }
            // Process the wishes
            try{
                // The same variable is reused here; the finally above has already closed the gift
                // buffer.
                buffer = result.getRequests(GameRequest.TYPE_WISH);
                if (buffer != null){
                    mLog.debug("PlayGameServicesImpl.ResultCallback<Requests.LoadRequestsResult>.onResult(): Processing Wishes");
                    if (mWishesFromInbox == null){
                        mWishesFromInbox = new HashMap<String, GameRequest>();
                    }
                    int sizeBefore = mWishesFromInbox.size();
                    mWishesFromInbox.clear();
                    for (int index=0; index<buffer.getCount(); index++){
                        if (!mWishesFromInbox.containsKey(buffer.get(index).getRequestId())){
                            mLog.debug("PlayGameServicesImpl.ResultCallback<Requests.LoadRequestsResult>.onResult(): Adding Wish RequestID=" + buffer.get(index).getRequestId());
                            mWishesFromInbox.put(buffer.get(index).getRequestId(), buffer.get(index).freeze());
                        }
                    }
                    int sizeNow = mWishesFromInbox.size();
                    // Notify only if the pending Wishes list changed
                    if (sizeBefore != sizeNow){
                        mCallbacksHandler.onNewWishesReceived();
                    }
                }
            }finally{
                if (buffer != null){
                    buffer.close();
                }
            }
        }
    };

    /**
     * The flag is set once the screen has been started, and the next activity result that reaches
     * the end of onActivityResult reloads the requests. The screen's own result also arrives under
     * RC_SHOW_INBOX.
     */
    public void viewGiftingInbox(){
        mLog.debug("PlayGameServicesImpl.viewGiftingInbox()");
        mPlatformEnvironment.getCurrentActivity().startActivityForResult(Games.Requests.getInboxIntent(getApiClient()), ASocial.RC_SHOW_INBOX);
        mGiftingInboxOpened = true;
    }

    /**
     * Sends a gift or wish request through the system built-in UI.
     */
    public void sendGiftingRequest(int requestType, final String requestText, final String iconName, String[] payload, int expirationDuration){
        mLog.debug("PlayGameServicesImpl.sendGiftingRequest(" + requestType + ", " + requestText +", " + iconName + ", " + payload + ", " + expirationDuration);
        // The icon is a drawable looked up by name in the app package. Any exception while
        // decoding it is rethrown as IllegalStateException, so nothing is sent.
        Bitmap icon = null;
        try {
            icon = BitmapFactory.decodeResource(mPlatformEnvironment.getCurrentActivity().getResources(),
                    mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(iconName, "drawable", mPlatformEnvironment.getCurrentActivity().getPackageName()));
        }catch (Exception e){
            throw new IllegalStateException("Error decoding gifting image!!! Error:" + e.toString());
        }

        final Intent intent;
        int intentId = 0;
        // Only wish and gift types get a request code. Any other type returns here without sending
        // anything.
        switch (requestType){
            case GameRequest.TYPE_WISH:
                intentId = ASocial.RC_SEND_REQUEST_CODE;
                break;

            case GameRequest.TYPE_GIFT:
                intentId = ASocial.RC_SEND_GIFT_CODE;
                break;

            default:
                return;
        }

        final int intentCode = intentId;
        // The payload is Java-serialized as a String[], so byteArrayToStringArray can rebuild it
        // on the receiving side.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(payload);
            oos.flush();
            oos.close();

            mLog.debug("PlayGameServicesImpl.sendGiftingRequest() step-1");
            // The send intent is built on the calling thread and started on the UI thread. Its
            // result comes back to onActivityResult under the send code chosen above.
            intent = Games.Requests.getSendIntent(mHelper.getApiClient(), requestType, baos.toByteArray(), expirationDuration, icon, requestText);
            mLog.debug("PlayGameServicesImpl.sendGiftingRequest() step-2");
            mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPlatformEnvironment.getCurrentActivity().startActivityForResult(intent,intentCode);
                }
            });
            mLog.debug("PlayGameServicesImpl.sendGiftingRequest() step-3");

        } catch (IOException e) {
            // Nothing is sent when serialization fails, and the error is only logged.
            mLog.error("PlayGameServicesImpl.sendGiftingRequest() - I/O error converting payload string[] to byte[], error:" + e.toString());
        }
    }

    /**
     * Utility function to convert incoming byte[] to String array
     * @param data serialized String[] payload
     * @return the payload, an empty array for null input, or null if it can't be read
     */
    public String[] byteArrayToStringArray(byte[] data){
        if (data == null){
            mLog.error("PlayGameServicesImpl.byteArrayToStringArray()- payload byteArray is null!!!");
            return new String[0];
        }
        // Stays null if reading fails, and null is then what the method returns.
        String[] payload = null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            // resolveClass is overridden so that only the String[] and String classes can be
            // resolved. Any other class in the stream throws InvalidClassException, which the
            // catch below turns into a logged null result.
            ObjectInputStream ois = new ObjectInputStream(bis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Payloads come from other players; accept only string arrays
                    if (!String[].class.getName().equals(desc.getName()) && !String.class.getName().equals(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected payload class");
                    }
                    return super.resolveClass(desc);
                }
            };
            Object obj = ois.readObject();
            // The read object is copied into a String[]. A serialized null array reads back as
            // null, and the length access then throws, which also ends in a null result.
            payload = Arrays.copyOf((Object[])obj, ((Object[])obj).length, String[].class);
            ois.close();
        } catch (Exception e) {
            mLog.error("Error converting byte[] to string[]. Error:" + e.toString());
        }
        return payload;
    }

    /**
     * Both invitation hooks do nothing. Invitations are taken only through the invitation inbox
     * screen and the RC_CHOOSE_MATCH result.
     */
    @Override
    public void onInvitationReceived(Invitation invitation) {
    }

    @Override
    public void onInvitationRemoved(String invitationId) {
    }

    /**
     * Public. onSignInSucceeded sets it back to false.
     */
    public boolean hasDisplayedWarning = false;
    /**
     * Builds and shows, on the UI thread, a dialog that the back key cannot dismiss, using four
     * string resources found by name in the app package; a missing name makes getString throw. The
     * positive button opens the market details page for the Play services package, and the
     * negative button just cancels the dialog.
     */
    public void showUpdatePlayGameServicesPopup() {

        mLog.entry();

        mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Resources resource = mPlatformEnvironment.getCurrentActivity().getResources();
                String activityPackageName = mPlatformEnvironment.getCurrentActivity().getPackageName();

                AlertDialog.Builder builder;
                AlertDialog alert;
                builder = new AlertDialog.Builder(new ContextThemeWrapper(mPlatformEnvironment.getCurrentActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK));
                builder.setTitle(resource.getString(resource.getIdentifier("google_play_services_out_of_date_title", "string", activityPackageName)))
                        .setMessage(resource.getString(resource.getIdentifier("google_play_services_out_of_date_message", "string", activityPackageName)))
                        .setCancelable(false)
                        .setPositiveButton(resource.getString(resource.getIdentifier("google_play_services_out_of_date_prompt_button_yes", "string", activityPackageName)),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog,
                                    @SuppressWarnings("unused") final int id) {
                                        Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                                                .setData(Uri.parse("market://details?id=com.google.android.gms"));
                                        mPlatformEnvironment.getCurrentActivity().startActivity(goToMarket);
                                    }
                                })
                        .setNegativeButton(resource.getString(resource.getIdentifier("google_play_services_out_of_date_prompt_button_no", "string", activityPackageName)),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog,
                                    @SuppressWarnings("unused") final int id) {
                                        dialog.cancel();
                                    }
                                });

                alert = builder.create();
                alert.show();
            }
        });
    }

}
