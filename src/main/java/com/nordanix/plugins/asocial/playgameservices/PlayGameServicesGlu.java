/*
 * Bridges a host game to Play Games Services through static calls that forward to a single
 * PlayGameServicesImpl handle. The constructor stores the platform environment and callbacks, and
 * Init then creates the handle. Almost every other call first checks that the handle exists, and
 * usually also that its API client is connected. If a check fails, the call either does nothing or
 * returns a neutral value such as 0, "", false, null or an empty array. Achievement and
 * leaderboard names are looked up as Android string resource names, and the resource value is sent
 * as the service ID. When the player is signed out, an AlertDialog prompt offers sign-in, and that
 * prompt is limited by a flag the handle owns.
 */
package com.nordanix.plugins.asocial.playgameservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * All state is static: mPlatformEnvironment and pgsHandle are shared by every caller, so one
 * constructed instance configures the whole facade. Most methods run on the calling thread; only
 * Init, SignIn, SignOut and DisplaySignInMessage hop to the UI thread.
 */
public class PlayGameServicesGlu
{
    //create logger
    private static final XLogger sLog = XLoggerFactory.getXLogger(PlayGameServicesGlu.class);
    
    //constants
    private final static String SHAREDPREF_KEY_PGS_LOGIN = "GGS_AutoLogin";
    
    //declare instance of platformEnvironment
    private static ASocialPlatformEnvironment mPlatformEnvironment;
    
    //declare instance of the Extension
    private static PlayGameServicesImpl pgsHandle = null;
    
    /**
     * Must run before Init, IsPlayGameServicesAvailable, GetStringUsingResourceName or any dialog
     * call, because each of those dereferences mPlatformEnvironment without a null check.
     * Constructing a second instance overwrites the environment for every static method.
     */
    public PlayGameServicesGlu(ASocialPlatformEnvironment platformEnvironment,
            PlayGameServicesCallbacks callbacks)
    {
        sLog.debug("GoogleGameServicesGlu.PlayGameServicesGlu()");
        mPlatformEnvironment = platformEnvironment;
        // Hands the environment and callbacks to PlayGameServicesImpl through a static setter, so
        // this happens before Init has created any handle instance.
        PlayGameServicesImpl.setPlatformEnvironmentAndCallbacks(platformEnvironment, callbacks);
    }

    /**
     * Each call builds a fresh handle and replaces the earlier one, so calling Init twice drops
     * the first handle without any lifecycle call on it.
     */
    public static void Init(final int clientsToUse)
    {
        sLog.debug("GoogleGameServicesGlu.Init()");
        
        // The field is assigned on the caller's thread before the posted Init below has run. So
        // for a short time the null checks elsewhere pass while the handle's own Init has not
        // executed yet.
        pgsHandle = new PlayGameServicesImpl();

        // runOnUiThread runs the Runnable at once if the caller is already on the UI thread;
        // otherwise it queues it, so Init may return before pgsHandle.Init does.
        mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // clientsToUse is forwarded unchanged; this class gives it no meaning of its own.
                pgsHandle.Init(clientsToUse);
            }
        });
    }
    
    /**
     * Only a null check, with no connection check, so the path can be set before the player signs
     * in; it is ignored before Init.
     */
    public static void SetMPMessageDataPath(String dataPath)
    {
        sLog.debug("PlayGameServicesGlu.SetMPMessageDataPath(" + dataPath + ")");
        
        if (pgsHandle != null)
        {
            pgsHandle.SetMPMessageDataPath(dataPath);
        }
    }

    /**
     * The lifecycle forwarders onStart, onStop and onResume only check for a handle. The host can
     * call them from its activity callbacks before Init, and they then do nothing.
     */
    public static void onStart()
    {
        sLog.debug("PlayGameServicesGlu.onStart()");
        
        if (pgsHandle != null)
        {
            pgsHandle.onStart();
        }
    }

    public static void onStop()
    {
        sLog.debug("PlayGameServicesGlu.onStop()");
        
        if (pgsHandle != null)
        {
            pgsHandle.onStop();
        }
    }

    public static void onResume()
    {
        sLog.debug("PlayGameServicesGlu.onResume()");
        
        if (pgsHandle != null)
        {
            pgsHandle.onResume();
        }
    }

    /**
     * Every activity result is forwarded with its request and response codes unchanged; any
     * filtering by request code is left to the handle.
     */
    public static void onActivityResult(int request, int response, Intent data)
    {
        sLog.debug("PlayGameServicesGlu.onActivityResult(" + request + ", " +
                response + "," + data + ")");
        
        if (pgsHandle != null)
        {
            pgsHandle.onActivityResult(request, response, data);
        }
    }

    /**
     * Forwarded even while signed out, since only the handle's existence is checked.
     */
    public static void SetWaitDialogDisplay(boolean showDialog)
    {
        sLog.debug("PlayGameServicesGlu.SetWaitDialogDisplay(" + showDialog + ")");
        
        if (pgsHandle != null)
        {
            pgsHandle.SetWaitDialogDisplay(showDialog);
        }
    }

    /**
     * Returns the status code from GooglePlayServicesUtil, which is ConnectionResult.SUCCESS (0)
     * when Play services are usable. It needs only the platform environment, not Init, so it can
     * be checked before creating the handle.
     */
    public static int IsPlayGameServicesAvailable()
    {
        sLog.debug("PlayGameServicesGlu.IsPlayGameServicesAvailable()");
        
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(mPlatformEnvironment.getCurrentActivity());
    }
    
    /**
     * Does nothing before Init. Otherwise the sign-in call and the preference write both run on
     * the UI thread, in that order.
     */
    public static void SignIn()
    {
        sLog.debug("GoogleGameServicesGlu.SignIn()");

        if (pgsHandle != null)
        {
            mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    pgsHandle.SignIn();
                    
                    // Opens the private "asocial" preferences file and sets the GGS_AutoLogin flag
                    // to true as soon as pgsHandle.SignIn() returns, not when a connection is
                    // confirmed. commit() writes synchronously, and its boolean result is
                    // discarded.
                    SharedPreferences sprefs = mPlatformEnvironment.getCurrentActivity().getSharedPreferences("asocial", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sprefs.edit();
                    editor.putBoolean(SHAREDPREF_KEY_PGS_LOGIN, true);
                    editor.commit();
                }
            });
        }
    }

    /**
     * Mirrors SignIn in reverse order: the GGS_AutoLogin flag is cleared to false before the
     * handle's signOut runs, so the stored flag changes even if signOut throws.
     */
    public static void SignOut()
    {
        sLog.debug("GoogleGameServicesGlu.SignOut()");

        if (pgsHandle != null)
        {
            mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    SharedPreferences sprefs = mPlatformEnvironment.getCurrentActivity().getSharedPreferences("asocial", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sprefs.edit();
                    editor.putBoolean(SHAREDPREF_KEY_PGS_LOGIN, false);
                    editor.commit();
                    
                    pgsHandle.signOut();
                }
            });
        }
    }

    /**
     * Ignored while disconnected; no error is logged, so a variant set before sign-in is lost and
     * must be set again afterwards.
     */
    public static void SetRoomVariant(int variant)
    {
        sLog.debug("GoogleGameServicesGlu.SetRoomVariant(" + variant + ")");
        
        if ((pgsHandle != null) && (pgsHandle.isGoogleApiClientConnected()))
        {
            pgsHandle.SetRoomVariant(variant);
        }
    }

    public static int GetRoomVariant()
    {
        sLog.debug("GoogleGameServicesGlu.GetRoomVariant()");
        
        // Returns 0 when there is no handle or no connection, so callers cannot tell variant 0
        // apart from "not available".
        return (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) ? pgsHandle.GetRoomVariant() : 0;
    }

    public static String GetCurrentPlayerID()
    {
        sLog.debug("GoogleGameServicesGlu.GetCurrentPlayerID()");
        
        // An empty string means no handle or no connection, not a player without an ID.
        return (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) ? pgsHandle.GetCurrentPlayerID() : "";
    }

    /**
     * Only issues the request when connected. All four arguments pass through unchanged, so their
     * valid ranges are whatever the handle accepts.
     */
    public static void LoadTopScores(String leaderBoardID, int leaderboardTimeSpan, int leaderboardCollection, int maxResults)
    {
        sLog.debug("PlayGameServicesGlu.LoadTopScores(" + leaderBoardID +
                ", " + leaderboardTimeSpan + ", " +
                leaderboardCollection + ", " + maxResults + ")");
        
        if ((pgsHandle != null) && (pgsHandle.isGoogleApiClientConnected()))
        {
            pgsHandle.LoadTopScores(leaderBoardID, leaderboardTimeSpan, leaderboardCollection, maxResults);
        }
    }

    /**
     * Same guard and pass-through as LoadTopScores; nothing is returned here.
     */
    public static void PlayerCenteredScores(String leaderBoardID, int leaderboardTimeSpan, int leaderboardCollection, int maxResults)
    {
        sLog.debug("PlayGameServicesGlu.PlayerCenteredScores(" + leaderBoardID +
                ", " + leaderboardTimeSpan + ", " +
                leaderboardCollection + ", " + maxResults + ")");
        
        if ((pgsHandle != null) && (pgsHandle.isGoogleApiClientConnected()))
        {
            pgsHandle.PlayerCenteredScores(leaderBoardID, leaderboardTimeSpan, leaderboardCollection, maxResults);
        }
    }

    /**
     * Falls back to 0 when disconnected, so a loop bounded by this count runs zero times instead
     * of reaching the handle.
     */
    public static int GetCountForRetrievedLeaderboards(String leaderboardID)
    {
        sLog.debug("PlayGameServicesGlu.GetCountForRetrievedLeaderboards(" + leaderboardID + ")");
        
        return (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) ? pgsHandle.GetCountForRetrievedLeaderboards(leaderboardID) : 0;
    }

    /**
     * Returns "" when disconnected, whatever dataIndex is passed.
     */
    public static String GetLeaderboardInfoForIndex(String leaderboardID, int dataIndex)
    {
        sLog.debug("PlayGameServicesGlu.GetLeaderboardInfoForIndex(" + leaderboardID + ", " + dataIndex + ")");
        
        return (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) ? pgsHandle.GetLeaderboardInfoForIndex(leaderboardID, dataIndex) : "";
    }

    /**
     * The friend getters each require a connection and fall back to 0, "" or false. With no
     * connection GetFriendsCount is 0, so an index loop over friends never calls the index
     * getters.
     */
    public static int GetFriendsCount()
    {
        sLog.debug("GoogleGameServicesGlu.GetFriendsCount");
        
        return (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) ? pgsHandle.GetFriendsCount() : 0;
    }

    public static String GetFriendsIDAtIndex(int index)
    {
        sLog.debug("GoogleGameServicesGlu.GetFriendsIDAtIndex");
        
        return (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) ? pgsHandle.GetFriendsIDAtIndex(index) : "";
    }

    public static String GetFriendsDisplayNameAtIndex(int index)
    {
        sLog.debug("GoogleGameServicesGlu.GetFriendsDisplayNameAtIndex");
        
        return (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) ? pgsHandle.GetFriendsDisplayNameAtIndex(index) : "";
    }

    public static String GetFriendsNameAtIndex(int index)
    {
        sLog.debug("GoogleGameServicesGlu.GetFriendsNameAtIndex");
        
        return (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) ? pgsHandle.GetFriendsNameAtIndex(index) : "";
    }

    public static boolean GetFriendsisHasAppAtIndex(int index)
    {
        sLog.debug("GoogleGameServicesGlu.GetFriendsisHasAppAtIndex");
        
        return (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) ? pgsHandle.GetFriendsisHasAppAtIndex(index) : false;
    }

    /**
     * Only a connected handle is asked; otherwise the call is dropped without logging.
     */
    public static void GetPeoplePlayingApp()
    {
        sLog.debug("GoogleGameServicesGlu.GetPeoplePlayingApp");
        
        if ((pgsHandle != null) && (pgsHandle.isGoogleApiClientConnected()))
        {
            pgsHandle.GetPeoplePlayingApp();
        }
    }

    /**
     * Also requires a connection, so ClosePersonBuffer does nothing after a disconnect, and the
     * handle is not asked to close its buffer then.
     */
    public static void ClosePersonBuffer()
    {
        sLog.debug("GoogleGameServicesGlu.ClosePersonBuffer()");
        
        if ((pgsHandle != null) && (pgsHandle.isGoogleApiClientConnected()))
        {
            pgsHandle.ClosePersonBuffer();
        }
    }

    /**
     * RoomConfig.createAutoMatchCriteria takes the min and max number of other players plus an
     * exclusive role bitmask; passing 0 as the mask sets no role restriction. For example,
     * AutoMatch(1, 3) asks for one to three opponents.
     */
    public static void AutoMatch(int minAutoMatchPlayers, int maxAutoMatchPlayers)
    {
        sLog.debug("GoogleGameServicesGlu.AutoMatch()");
        
        if ((pgsHandle != null) && (pgsHandle.isGoogleApiClientConnected()))
        {
            pgsHandle.CreateMatch(
                    RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, 0), null);
        }
    }

    /**
     * Sends to the given participantID; it is dropped silently while disconnected, and neither
     * SendMessage overload logs.
     */
    public static void SendMessage(byte[] message, String participantID, boolean reliable)
    {
        if ((pgsHandle != null) && (pgsHandle.isGoogleApiClientConnected()))
        {
            pgsHandle.SendMessage(message, participantID, reliable);
        }
    }

    /**
     * Same as the overload above but without a participantID; the reliable flag is forwarded
     * unchanged.
     */
    public static void SendMessage(byte[] message, boolean reliable)
    {
        if ((pgsHandle != null) && (pgsHandle.isGoogleApiClientConnected()))
        {
            pgsHandle.SendMessage(message, reliable);
        }
    }

    /**
     * Checks only for a handle, not a connection, so messages the handle already holds can still
     * be read after a disconnect; null means there is no handle.
     */
    public static byte[] GetReceivedMessage()
    {
        return pgsHandle != null ? pgsHandle.GetReceivedMessage() : null;
    }

    public static void LeaveMatch()
    {
        if ((pgsHandle != null) && (pgsHandle.isGoogleApiClientConnected()))
        {
            pgsHandle.LeaveMatch();
        }
    }

    /**
     * useServerData is forwarded to the handle's resolveConflict; it is ignored while
     * disconnected.
     */
    public static void ResolveConflict(boolean useServerData)
    {
        sLog.debug("ResolveConflict()");
        
        if ((pgsHandle != null) && (pgsHandle.isGoogleApiClientConnected()))
        {
            pgsHandle.resolveConflict(useServerData);
        }
    }

    /**
     * Unlike isGoogleApiClientConnected, this version logs an error when called before Init; both
     * return false in that case.
     */
    public static boolean SignedIn()
    {
        sLog.debug("GoogleGameServicesGlu.SignedIn()");

        if (pgsHandle == null)
        {
            sLog.error("GoogleGameServicesGlu.SignedIn(), called before Init()");
            return false;
        }

        return pgsHandle.isGoogleApiClientConnected();
    }
    
    /**
     * The display name is "" both before Init and while signed out.
     */
    public static String GetDisplayName()
    {
        sLog.debug("PlayGameServicesGlu.GetDisplayName()");
        
        return (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) ? pgsHandle.GetDisplayName() : "";
    }
    
    public static String GetParticipantID()
    {
        sLog.debug("GoogleGameServicesGlu.GetParticipantID()");

        return (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) ? pgsHandle.GetParticipantID() : "";
    }

    /**
     * Maps a player ID to a participant ID only when connected, otherwise "".
     */
    public static String GetParticipantsIdFromPlayerId(String playerId)
    {
        sLog.debug("GoogleGameServicesGlu.GetParticipantsIdFromPlayerId()");

        return (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) ? pgsHandle.GetParticipantsIdFromPlayerId(playerId) : "";
    }
    
    /**
     * Requires a connection and returns 0 without one.
     */
    public static int GetParticipantsCount()
    {
        sLog.debug("PlayGameServicesGlu.GetParticipantsCount()");
        
        return (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) ? pgsHandle.GetParticipantsCount() : 0;
    }

    /**
     * The participant index getters from here to GetRoomCreatorID check only for a handle, not a
     * connection. While disconnected, GetParticipantsCount reports 0, yet
     * GetParticipantsIdAtIndex(0) still asks the handle.
     */
    public static String GetParticipantsIdAtIndex(int idx)
    {
        sLog.debug("PlayGameServicesGlu.GetParticipantsIdAtIndex()");
        
        return pgsHandle != null ? pgsHandle.GetParticipantsIdAtIndex(idx) : "";
    }

    public static String GetParticipantsDisplayNameAtIndex(int idx)
    {
        sLog.debug("PlayGameServicesGlu.GetParticipantsDisplayNameAtIndex()");
        
        return pgsHandle != null ? pgsHandle.GetParticipantsDisplayNameAtIndex(idx) : "";
    }
    
    public static String GetParticipantsHiResUriAtIndex(int idx)
    {
        sLog.debug("PlayGameServicesGlu.GetParticipantsHiResUriAtIndex()");
        
        return pgsHandle != null ? pgsHandle.GetParticipantsHiResUriAtIndex(idx) : "";
    }

    public static String GetParticipantsIconImageUriAtIndex(int idx)
    {
        sLog.debug("PlayGameServicesGlu.GetParticipantsIconImageUriAtIndex()");
        
        return pgsHandle != null ? pgsHandle.GetParticipantsIconImageUriAtIndex(idx) : "";
    }

    /**
     * Status, placing and result type default to 0, which callers cannot tell apart from a real 0
     * value.
     */
    public static int GetParticipantsStatusAtIndex(int idx)
    {
        sLog.debug("PlayGameServicesGlu.GetParticipantsStatusAtIndex()");
        
        return pgsHandle != null ? pgsHandle.GetParticipantsStatusAtIndex(idx) : 0;
    }

    public static int GetParticipantsPlacingAtIndex(int idx)
    {
        sLog.debug("PlayGameServicesGlu.GetParticipantsPlacingAtIndex()");
        
        return pgsHandle != null ? pgsHandle.GetParticipantsPlacingAtIndex(idx) : 0;
    }

    /**
     * The Has... and Is... getters default to false without a handle.
     */
    public static boolean GetParticipantsHasPlacingAtIndex(int idx)
    {
        sLog.debug("PlayGameServicesGlu.GetParticipantsHasPlacingAtIndex()");
        
        return pgsHandle != null ? pgsHandle.GetParticipantsHasPlacingAtIndex(idx) : false;
    }

    public static int GetParticipantsResultTypeAtIndex(int idx)
    {
        sLog.debug("PlayGameServicesGlu.GetParticipantsResultTypeAtIndex()");
        
        return pgsHandle != null ? pgsHandle.GetParticipantsResultTypeAtIndex(idx) : 0;
    }

    public static boolean GetParticipantsHasResultAtIndex(int idx)
    {
        sLog.debug("PlayGameServicesGlu.GetParticipantsHasResultAtIndex()");
        
        return pgsHandle != null ? pgsHandle.GetParticipantsHasResultAtIndex(idx) : false;
    }

    public static boolean IsParticipantAtIndexConnectedToRoom(int idx)
    {
        sLog.debug("PlayGameServicesGlu.IsParticipantAtIndexConnectedToRoom()");
        
        return pgsHandle != null ? pgsHandle.IsParticipantAtIndexConnectedToRoom(idx) : false;
    }

    public static boolean IsParticipantAtIndexTheRoomCreator(int idx)
    {
        sLog.debug("PlayGameServicesGlu.IsParticipantAtIndexTheRoomCreator()");
        
        return pgsHandle != null ? pgsHandle.IsParticipantAtIndexTheRoomCreator(idx) : false;
    }

    /**
     * Returns "" before Init; like the index getters, it does not check the connection.
     */
    public static String GetRoomCreatorID()
    {
        sLog.debug("PlayGameServicesGlu.GetRoomCreatorID()");

        return pgsHandle != null ? pgsHandle.GetRoomCreatorID() : "";
    }

    /**
     * minPeopleRequested and maxPeopleRequested are passed straight to the handle's MPInvite.
     */
    public static void MPInviteStart(int minPeopleRequested, int maxPeopleRequested)
    {
        sLog.debug("PlayGameServicesGlu.MPInviteStart(" + minPeopleRequested + ", " + maxPeopleRequested + ")");

        if ((pgsHandle != null) && (pgsHandle.isGoogleApiClientConnected()))
        {
            pgsHandle.MPInvite(minPeopleRequested, maxPeopleRequested);
        }
    }

    /**
     * Opens the invites overlay only while connected.
     */
    public static void ViewMPInvites()
    {
        if ((pgsHandle != null) && (pgsHandle.isGoogleApiClientConnected()))
        {
            pgsHandle.OpenMPInvitesOverlay();
        }
    }

    /**
     * Only forwards the destroy; pgsHandle stays set, so later calls still reach the same handle.
     */
    public static void OnDestroy()
    {
        if (pgsHandle != null)
        {
            pgsHandle.onDestroy();
        }
    }
    
    /**
     * There are three outcomes: before Init it only logs; when connected it resolves the ID and
     * updates progress; when disconnected it may show the sign-in prompt.
     */
    public static void UpdateAchievement(String achievementID, float percentComplete, boolean dontShowSignInPrompt)
    {
        sLog.debug("GoogleGameServicesGlu.UpdateAchievement(" + achievementID + "," + percentComplete + ")");

        if (pgsHandle == null)
        {
            sLog.error("GoogleGameServicesGlu.UpdateAchievement(), called before Init()");
        }
        else if (pgsHandle.isGoogleApiClientConnected())
        {
            //first, need to get the resource ID from Android
            int rID = mPlatformEnvironment
                    .getCurrentActivity()
                    .getResources()
                    .getIdentifier(
                            achievementID,
                            "string",
                            mPlatformEnvironment.getCurrentActivity().getPackageName());
            
            // getIdentifier returns 0 when no string resource has that name. For example, a
            // misspelled achievementID yields rID 0, and the update is skipped with only an error
            // log.
            if (rID == 0)
            {
                sLog.error("Unable to find resourceID for achievementID = "
                        + achievementID + " Will not be updating this achievement at this point.");
            }
            else
            {
                sLog.debug("Found ResourceID:" + rID);
                
                // The service receives the resource's value, not its name. A name that maps in the
                // app's strings to a Play Games achievement ID sends that ID string.
                String str = mPlatformEnvironment.getCurrentActivity().
                        getApplicationContext().getString(rID);
                
                sLog.debug("ResourceIDStr:" + str);

                pgsHandle.UpdateAchievement(str, percentComplete);
            }
        }
        else if(pgsHandle.hasDisplayedWarning == false && dontShowSignInPrompt == false)
        {
            // The flag is set before the dialog is posted and is shared by UpdateAchievement,
            // LoadAchievements, UnlockAchievement and SubmitScore. Nothing in this class clears
            // it, so after the first prompt from any of them, later disconnected calls stay
            // silent. Passing dontShowSignInPrompt as true skips the prompt and leaves the flag
            // unset.
            pgsHandle.hasDisplayedWarning = true;

            //display error
            DisplaySignInMessage(
                    GetStringUsingResourceName("achievements_not_available_title"), 
                    GetStringUsingResourceName("achievements_not_available_message"));
        }
    }

    /**
     * Has the same three outcomes as UpdateAchievement but needs no resource lookup, since no ID
     * is passed.
     */
    public static void LoadAchievements(boolean dontShowSignInPrompt)
    {
        sLog.debug("GoogleGameServicesGlu.LoadAchievement()");
        
        if (pgsHandle == null)
        {
            sLog.error("GoogleGameServicesGlu.LoadAchievement(), called before Init()");
        }
        else if (pgsHandle.isGoogleApiClientConnected())
        {
            pgsHandle.LoadAchievements();
        }
        else if(pgsHandle.hasDisplayedWarning == false && dontShowSignInPrompt == false)
        {
            // Consumes the same one-time warning flag as the other achievement and leaderboard
            // calls.
            pgsHandle.hasDisplayedWarning = true;

            //display error
            DisplaySignInMessage(GetStringUsingResourceName("achievements_not_available_title"), GetStringUsingResourceName("achievements_not_available_message"));
        }
    }
    
    /**
     * There is no connection check here, so the resource lookup and the handle query run even
     * while signed out. The result is 0.0f before Init or when the name has no string resource.
     */
    public static float GetAchievementProgress(String achievementID)
    {
        sLog.debug("GoogleGameServicesGlu.GetAchievementProgress(" + achievementID + ")");
     
        if (pgsHandle == null)
        {
            sLog.error("GoogleGameServicesGlu.GetAchievementProgress(), called before Init()");
            return 0.0f;
        }
        
        //first, need to get the resource ID from Android
        int rID = mPlatformEnvironment
                .getCurrentActivity()
                .getResources()
                .getIdentifier(
                        achievementID,
                        "string",
                        mPlatformEnvironment.getCurrentActivity().getPackageName());
        
        if (rID == 0)
        {
            sLog.error("Unable to find resourceID for achievementID = "
                    + achievementID + " Will not be updating this achievement at this point.");
        }
        else
        {
            sLog.debug("Found ResourceID:" + rID);
            
            String str = mPlatformEnvironment.getCurrentActivity().
                    getApplicationContext().getString(rID);
            
            sLog.debug("ResourceIDStr:" + str);

            // Only this branch returns the handle's value; every other path falls through to 0.0f
            // below.
            return pgsHandle.GetAchievementProgress(str);
        }
        
        return 0.0f;
    }
    
    /**
     * Unlike UpdateAchievement, this calls the Games API directly with the handle's client from
     * mHelper.getApiClient(), bypassing the handle's own methods. The debug log appears only on
     * the connected path.
     */
    public static void UnlockAchievement(String achievementID, boolean dontShowSignInPrompt)
    {
        if (pgsHandle == null)
        {
            sLog.error("GoogleGameServicesGlu.UnlockAchievement(), called before Init()");
        }
        else if(pgsHandle.isGoogleApiClientConnected())
        {
            sLog.debug("GoogleGameServicesGlu.UnlockAchievement(" + achievementID + ")");
            
            //first, need to get the resource ID from Android
            int rID = mPlatformEnvironment.getCurrentActivity().
                    getResources().getIdentifier(achievementID, "string", 
                            mPlatformEnvironment.getCurrentActivity().getPackageName());
            
            if (rID == 0)
            {
                sLog.error("Unable to find resourceID for achievementID = "
                        + achievementID + " Will not be updating this achievement at this point.");
            }
            else
            {
                sLog.debug("Found ResourceID:" + rID);
                
                String str = mPlatformEnvironment.getCurrentActivity().
                        getApplicationContext().getString(rID);
                
                sLog.debug("ResourceIDStr:" + str);

                // The unlock is issued and the method returns at once; no result is awaited here.
                Games.Achievements.unlock(pgsHandle.mHelper.getApiClient(), str);
            }
        }
        else if(pgsHandle.hasDisplayedWarning == false && dontShowSignInPrompt == false)
        {
            pgsHandle.hasDisplayedWarning = true;

            //display error
            DisplaySignInMessage(
                    GetStringUsingResourceName("achievements_not_available_title"), 
                    GetStringUsingResourceName("achievements_not_available_message"));
        }
    }
    
    /**
     * It follows the same three outcomes and the same resource-name lookup as UnlockAchievement,
     * but for a leaderboard.
     */
    public static void SubmitScore(String leaderboardID, int score, boolean dontShowSignInPrompt)
    {
        if (pgsHandle == null)
        {
            sLog.error("GoogleGameServicesGlu.SubmitScore(), called before Init()");
        }
        else if(pgsHandle.isGoogleApiClientConnected())
        {
            sLog.debug("GoogleGameServicesGlu.SubmitScore(" + leaderboardID + "," + score + ")");
            
            //first, need to get the resource ID from Android
            int rID = mPlatformEnvironment.getCurrentActivity().
                    getResources().getIdentifier(leaderboardID, "string", 
                            mPlatformEnvironment.getCurrentActivity().getPackageName());
            
            if (rID == 0)
            {
                sLog.error("Unable to find resourceID for leaderboardID = "
                        + leaderboardID + " Will not be updating this leaderboard at this point.");
            }
            else
            {
                sLog.debug("Found ResourceID:" + rID);
                
                String str = mPlatformEnvironment.getCurrentActivity().
                        getApplicationContext().getString(rID);
                
                sLog.debug("ResourceIDStr:" + str);

                // The int score is widened to the long that submitScore takes, so 1500 is
                // submitted as 1500L; no result is awaited.
                Games.Leaderboards.submitScore(
                        pgsHandle.mHelper.getApiClient(), str, score);
            }
        }
        else if(pgsHandle.hasDisplayedWarning == false && dontShowSignInPrompt == false)
        {
            // Shares the flag with the achievement calls: after a leaderboard prompt, a
            // disconnected achievement call will not prompt either, and the reverse also holds.
            pgsHandle.hasDisplayedWarning = true;
            
            //display error
            DisplaySignInMessage(
                    GetStringUsingResourceName("leaderboards_not_available_title"), 
                    GetStringUsingResourceName("leaderboards_not_available_message"));
        }
    }

    /**
     * message and webUrl are forwarded only when connected; otherwise the share is dropped without
     * logging.
     */
    public static void ShareAPost(String message, String webUrl)
    {
        sLog.debug("PlayGameServicesGlu.ShareAPost(" + message +
                ", " + webUrl + ")");
        
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            pgsHandle.ShareAPost(message, webUrl);
        }
    }

    /**
     * All three strings are forwarded unchanged, and only while connected.
     */
    public static void InviteToInstallApp(String message,
            String marketUrl, String webUrl)
    {
        sLog.debug("PlayGameServicesGlu.InviteToInstallApp(" + message +
                ", " + marketUrl + ", " + webUrl + ")");
        
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            pgsHandle.InviteToInstallApp(message, marketUrl, webUrl);
        }
    }

    public static boolean IsGooglePlusAppInstalled()
    {
        sLog.debug("PlayGameServicesGlu.IsGooglePlusAppInstalled()");
        
        return true;
    }

    /**
     * Before Init it only logs. With a connection it asks the handle to show achievements, and
     * without one it falls to the prompt.
     */
    public static void onShowAchievementsRequested()
    {
        sLog.debug("GoogleGameServicesGlu.onShowAchievementsRequested()");
        
        // This path ignores hasDisplayedWarning and shows the prompt every time.
        if (pgsHandle == null)
        {
            sLog.error("GoogleGameServicesGlu.onShowAchievementsRequested(), called before Init()");
        }
        else if(pgsHandle.isGoogleApiClientConnected())
        {
            pgsHandle.onShowAchievementsRequested();
        }
        else
        {
            //display error
            DisplaySignInMessage(GetStringUsingResourceName("achievements_not_available_title"), GetStringUsingResourceName("achievements_not_available_message"));
        }
    }
    
    /**
     * The branches mirror onShowAchievementsRequested, using the leaderboard strings.
     */
    public static void onShowLeaderboardsRequested()
    {
        sLog.debug("GoogleGameServicesGlu.onShowLeaderboardsRequested()");

        // Same as the achievements overlay: it prompts on every disconnected call.
        if (pgsHandle == null)
        {
            sLog.error("GoogleGameServicesGlu.onShowLeaderboardsRequested(), called before Init()");
        }
        else if(pgsHandle.isGoogleApiClientConnected())
        {
            pgsHandle.onShowLeaderboardsRequested();
        }
        else
        {
            //display error
            DisplaySignInMessage(GetStringUsingResourceName("leaderboards_not_available_title"), GetStringUsingResourceName("leaderboards_not_available_message"));
        }
    }
    
    /**
     * Shows the prompt with the gPlus_signedIn title and message, whatever the current connection
     * state.
     */
    public static void DisplaySignInMessage()
    {
        sLog.debug("GoogleGameServicesGlu.DisplaySignInMessage()");

        DisplaySignInMessage(
                GetStringUsingResourceName("gPlus_signedIn_title"), 
                GetStringUsingResourceName("gPlus_signedIn_message"));
    }
    
    /**
     * The invitation ID is forwarded to acceptInviteToRoom only when connected.
     */
    public static void acceptInvitation(String invitationId)
    {
        sLog.debug("GoogleGameServicesGlu.acceptInvitation(" + invitationId + ")");

        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            pgsHandle.acceptInviteToRoom(invitationId);
        }
    }
    
    /**
     * The dialog must be built on the UI thread, so the whole construction is posted.
     * getCurrentActivity is read when the Runnable runs, so the dialog attaches to whichever
     * activity is current at that moment.
     */
    public static void DisplaySignInMessage(final String title, final String message)
    {
        sLog.debug("GoogleGameServicesGlu.DisplaySignInMessage(" + title + ", " + message + ")");
        
        mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(
                        mPlatformEnvironment.getCurrentActivity());
                
                myAlertDialog.setTitle(title);
                myAlertDialog.setMessage(message);
                
                //create the sign in button
                myAlertDialog.setPositiveButton(GetStringUsingResourceName("sign_in"),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1)
                            {
                                //sign in to Google Play Services
                                SignIn();
                            }
                        });
                
                //create the not now button
                myAlertDialog.setNegativeButton(
                        GetStringUsingResourceName("notification_prompt_button_no"),
                        new DialogInterface.OnClickListener()
                        {
                            // An empty handler is enough here, because AlertDialog dismisses
                            // itself after any button click.
                            @Override
                            public void onClick(DialogInterface arg0, int arg1)
                            {
                                //do nothing
                            }
                        });
                
                myAlertDialog.show();
            }
        });
    }
    
    /**
     * This is the silent counterpart of SignedIn: false before Init, with no error logged.
     */
    public static boolean isGoogleApiClientConnected()
    {
        return pgsHandle != null ? pgsHandle.isGoogleApiClientConnected() : false;
    }
    
    /**
     * Only a handle is required, so a load can be requested before the connection is up.
     */
    public static void loadFromCloud()
    {
        sLog.debug("GoogleGameServicesGlu.loadFromCloud()");
        
        if (pgsHandle != null)
        {
            pgsHandle.loadFromCloud();
        }
    }
    
    /**
     * Like loadFromCloud, this forwards whenever a handle exists, whether or not it is connected.
     */
    public static void saveToCloud(String description, byte[] data, int[] coverPixels, int coverWidth, int coverHeight)
    {
        // Logs only whether data and coverPixels are present, so the byte and pixel arrays
        // themselves never reach the log.
        sLog.entry(description, (data != null ? "<data>" : "null"), (coverPixels != null ? "<pixels>" : "null"), coverWidth, coverHeight);
        
        if (pgsHandle != null)
        {
            pgsHandle.saveToCloud(description, data, coverPixels, coverWidth, coverHeight);
        }
    }
    
    /**
     * Returns null rather than an empty array when there is no handle, so callers must null-check.
     */
    public static byte[] GetcloudSave()
    {
        return pgsHandle != null ? pgsHandle.GetcloudSave() : null;
    }

    /**
     * Also returns null, not "", before Init.
     */
    public static String GetDescriptor()
    {
        return pgsHandle != null ? pgsHandle.getDescriptor() : null;
    }

    /**
     * The gifting calls that follow all require a connected handle.
     */
    public static void viewGiftingInbox()
    {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            pgsHandle.viewGiftingInbox();
        }
    }
    
    public static void acceptPendingRequest(String requestID)
    {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            pgsHandle.acceptPendingRequest(requestID);
        }
    }
    
    /**
     * Type, description, icon file name, payload and lifeTime are forwarded unchanged; this class
     * does not check them.
     */
    public static void sendGiftingRequest(int type, String description, String iconFileName, 
                                            String[] payload, int lifeTime)
    {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            pgsHandle.sendGiftingRequest(type, description, 
                    iconFileName, payload, lifeTime);
        }
    }
    
    /**
     * Returns an empty array when disconnected, so callers can loop over it without a null check.
     * The getters that follow each take a requestID string and fall back to false, 0, "", an empty
     * array or 0L.
     */
    public static String[] getPendingAcceptedRequestIds()
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getPendingAcceptedRequestIds() : new String[0];
    }

    public static boolean getPendingAcceptedRequestisConsumedForIndex(String requestID)
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getPendingAcceptedRequestisConsumedForIndex(requestID) : false;
    }

    public static int getPendingAcceptedRequestTypeForIndex(String requestID)
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getPendingAcceptedRequestTypeForIndex(requestID) : 0;
    }

    public static String getPendingAcceptedRequestRequestIdForIndex(String requestID)
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getPendingAcceptedRequestRequestIdForIndex(requestID) : "";
    }

    public static String[] getPendingAcceptedRequestPayloadForIndex(String requestID)
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getPendingAcceptedRequestPayloadForIndex(requestID) : new String[0];
    }

    public static String getPendingAcceptedRequestSenderDisplayNameForIndex(String requestID)
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getPendingAcceptedRequestSenderDisplayNameForIndex(requestID) : "";
    }

    public static String getPendingAcceptedRequestSenderPlayerIdForIndex(String requestID)
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getPendingAcceptedRequestSenderPlayerIdForIndex(requestID) : "";
    }

    /**
     * Both timestamp getters return 0L when disconnected; this class gives the long value no unit.
     */
    public static long getPendingAcceptedRequestCreationTimestampForIndex(String requestID)
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getPendingAcceptedRequestCreationTimestampForIndex(requestID) : 0L;
    }

    public static long getPendingAcceptedRequestExpirationTimestampForIndex(String requestID)
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getPendingAcceptedRequestExpirationTimestampForIndex(requestID) : 0L;
    }

    /**
     * The new-gift getters use the same guard and defaults as the pending-accepted group above.
     */
    public static String[] getNewGiftRequestIds()
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getNewGiftRequestIds() : new String[0];
    }

    public static boolean getNewGiftisConsumedForRequestID(String requestID)
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getNewGiftisConsumedForRequestID(requestID) : false;
    }

    public static int getNewGiftTypeForRequestID(String requestID)
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getNewGiftTypeForRequestID(requestID) : 0;
    }

    public static String getNewGiftRequestRequestIdForRequestID(String requestID)
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getNewGiftRequestRequestIdForRequestID(requestID) : "";
    }

    public static String[] getNewGiftRequestPayloadForRequestID(String requestID)
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getNewGiftRequestPayloadForRequestID(requestID) : new String[0];
    }

    public static String getNewGiftRequestSenderDisplayNameForRequestID(String requestID)
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getNewGiftRequestSenderDisplayNameForRequestID(requestID) : "";
    }

    public static String getNewGiftRequestSenderPlayerIdForRequestID(String requestID)
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getNewGiftRequestSenderPlayerIdForRequestID(requestID) : "";
    }

    public static long getNewGiftCreationTimestampForRequestID(String requestID)
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getNewGiftCreationTimestampForRequestID(requestID) : 0L;
    }

    public static long getNewGiftExpirationTimestampForRequestID(String requestID)
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getNewGiftExpirationTimestampForRequestID(requestID) : 0L;
    }

    /**
     * The new-wish getters repeat the same pattern: empty array, false, 0, "" or 0L when
     * disconnected.
     */
    public static String[] getNewWishRequestIds()
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getNewWishRequestIds() : new String[0];
    }

    public static boolean getNewWishisConsumedForRequestID(String requestID)
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getNewWishisConsumedForRequestID(requestID) : false;
    }

    public static int getNewWishTypeForRequestID(String requestID)
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getNewWishTypeForRequestID(requestID) : 0;
    }

    public static String getNewWishRequestRequestIdForRequestID(String requestID)
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getNewWishRequestRequestIdForRequestID(requestID) : "";
    }

    public static String[] getNewWishRequestPayloadForRequestID(String requestID)
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getNewWishRequestPayloadForRequestID(requestID) : new String[0];
    }

    public static String getNewWishRequestSenderDisplayNameForRequestID(String requestID)
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getNewWishRequestSenderDisplayNameForRequestID(requestID) : "";
    }

    public static String getNewWishRequestSenderPlayerIdForRequestID(String requestID)
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getNewWishRequestSenderPlayerIdForRequestID(requestID) : "";
    }

    public static long getNewWishCreationTimestampForRequestID(String requestID)
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getNewWishCreationTimestampForRequestID(requestID) : 0L;
    }

    public static long getNewWishExpirationTimestampForRequestID(String requestID)
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getNewWishExpirationTimestampForRequestID(requestID) : 0L;
    }

    /**
     * Looks up a string resource by name in the current activity's package and returns "" when it
     * is absent. Callers such as the dialog code then show blank text instead of throwing. The
     * string is fetched twice, once for the debug log and once for the return value.
     */
    public static String GetStringUsingResourceName(String resourceName)
    {
        //first, need to get the resource ID from Android
        int rID = mPlatformEnvironment.getCurrentActivity().
                getResources().getIdentifier(resourceName, "string", 
                        mPlatformEnvironment.getCurrentActivity().getPackageName());
        
        // 0 is getIdentifier's not-found result. The error message is the same whatever the
        // resource is used for.
        if (rID == 0)
        {
            sLog.error("Unable to find resourceID for resourceName = "
                    + resourceName + " Will not be updating this leaderboard at this point.");
            return "";
        }
        else
        {
            sLog.debug("PlayGameServicesGlu.GetStringUsingResourceName(), Found String:" +
                    mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(rID));
            
            return mPlatformEnvironment.getCurrentActivity().
                    getApplicationContext().getString(rID);
        }
    }

    /**
     * LocalCoverImage and ServerCoverImage both return null without a connected handle, unlike
     * GetcloudSave, which needs only a handle.
     */
    public static byte[] LocalCoverImage()
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getLocalCoverImage() : null;
    }

    public static byte[] ServerCoverImage()
    {
        return pgsHandle != null && pgsHandle.isGoogleApiClientConnected() ? 
                pgsHandle.getServerCoverImage() : null;
    }
}
