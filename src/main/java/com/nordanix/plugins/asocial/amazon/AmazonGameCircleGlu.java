/*
 * Wraps Amazon GameCircle as a static facade for a game plugin. Init picks a feature set from a
 * bitmask and starts the games client; when the client reports ready, its callback caches the
 * achievements and leaderboards clients. Cloud saves live in one game data map under three keys: a
 * developer string, Base64 raw bytes, and a Base64 zip of the app's shared_prefs directory.
 * Whispersync events flow into handlePotentialGameDataConflicts, which reports a conflict, loads
 * new data, or completes a pending push. Achievement, leaderboard and profile requests are
 * asynchronous and report back through the AmazonGameCircleCallbacks stored by Init, which must
 * run before the calls that use the clients or the map.
 */
package com.nordanix.plugins.asocial.amazon;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Base64;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.GetAchievementResponse;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.leaderboards.GetPlayerScoreResponse;
import com.amazon.ags.api.leaderboards.GetScoresResponse;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.leaderboards.Score;
import com.amazon.ags.api.leaderboards.SubmitScoreResponse;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.profiles.Player;
import com.amazon.ags.api.profiles.RequestPlayerProfileResponse;
import com.amazon.ags.api.whispersync.GameDataMap;
import com.amazon.ags.api.whispersync.WhispersyncClient;
import com.amazon.ags.api.whispersync.WhispersyncEventListener;
import com.amazon.ags.api.whispersync.migration.MigrationCallback;
import com.amazon.ags.api.whispersync.migration.MigrationResultCode;
import com.amazon.ags.api.whispersync.model.SyncableDeveloperString;
import com.amazon.ags.api.whispersync.model.SyncableString;
import com.amazon.ags.constants.LeaderboardFilter;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class AmazonGameCircleGlu {
	private static final XLogger mLogger = XLoggerFactory.getXLogger(AmazonGameCircleGlu.class);
	/**
	 * Keys under which the developer string, the Base64 raw save bytes and the Base64 zip of
	 * shared_prefs are stored in the game data map.
	 */
	private static final String DEVELOPER_STRING_DATA = "DEV_STR";
	private static final String RAW_DATA = "RAW_DATA";
	private static final String SHARED_PREFS = "SHARED_PREFS";	

	/**
	 * Receives every asynchronous result; Init sets it before the client and listeners are
	 * registered.
	 */
	private static AmazonGameCircleCallbacks mCallbacks;
	/**
	 * Assigned only in onServiceReady; until then the achievement, leaderboard, profile and pop-up
	 * methods have no client to call.
	 */
	private static AmazonGamesClient agsClient;
	private static AchievementsClient acClient;
	private static LeaderboardsClient lbClient;
	private static ASocialPlatformEnvironment mPlatformEnvironment;
	/**
	 * Features requested when the games client is initialized, derived from the bitmask in Init.
	 */
	private static EnumSet<AmazonGamesFeature> myGameFeatures;
	
	// WhispersyncClient: This is the interface
	// to the WhisperSync cloud game data save service.
	private static WhispersyncClient whisperSyncClient;
	
	// GamedataMap This class is essentially a map of keys to objects

    private static GameDataMap mGameDataMap;

    // Developer String Value
    private static String mDeveloperString;

    /**
     * mRawData is the decoded snapshot from the last handleNewDataLoaded; mRawDataPendingPush
     * holds bytes waiting to be Base64 encoded into the map by pushRawData.
     */
    private static byte[] mRawData;
    private static byte[] mRawDataPendingPush;

    /**
     * mIsInitialized lets onPause restart the client only after Init; mPendingPush marks raw bytes
     * queued by sync; mIsV1DataMigrationStarted hides upload notifications from the caller while a
     * migration runs.
     */
    private static boolean mIsInitialized = false;
    private static boolean mPendingPush = false;
    private static boolean mIsFirstLaunch = false;
    private static boolean mIsV1DataMigrationStarted = false;
	
    /**
     * Lifecycle callback passed to AmazonGamesClient.initialize; readiness reaches the caller only
     * as a boolean.
     */
    private static AmazonGamesCallback callback = new AmazonGamesCallback() {
        /**
         * Called when the GameCircle services are unavailable on the device
         *
         * @param status - the reason why GameCircle is unavailable
         */
        @Override
        public void onServiceNotReady(AmazonGamesStatus status) {
        	// Only a false readiness flag is passed on; the status itself is only logged.
        	mLogger.entry(status);        
        	//Allow calling client to do things if status != INITIALIZED 
        	mCallbacks.onAmazonGamesClientServiceReady(false);
        	
        }

        /**
         * Called when the GameCircle is ready to service calls from the game.
         * @param amazonGamesClient the AmazonGamesClient service client for use
         *                  by the game.
         */
        @Override
        public void onServiceReady(AmazonGamesClient amazonGamesClient) {
        	mLogger.entry(amazonGamesClient);
        	
            // The sub-clients are cached so later calls reuse them; they are refreshed on each
            // ready event, e.g. after onPause(false) re-initializes.
            agsClient = amazonGamesClient;
            acClient = agsClient.getAchievementsClient();
            lbClient = agsClient.getLeaderboardsClient();
            
            //This is to allow caller to get AmazonGamesClient instance
            mCallbacks.onAmazonGamesClientServiceReady(true);            
           
        }
      
	};
	
	/**
	 * Whispersync events funnel into handlePotentialGameDataConflicts, passing true only for newly
	 * arrived cloud data so that only that path reloads local state.
	 */
	private static WhispersyncEventListener  whispersyncListener = new WhispersyncEventListener() {
        /**
         * This event will occur when game data is downloaded after installation, or when another device registered
         * to the player has uploaded new game data.
         */
        @Override
        public void onNewCloudData() {
            mLogger.entry("This event will occur when game data is downloaded after installation, or when another device registered to the player has uploaded new game data.");
            SyncableDeveloperString devStr = mGameDataMap.getDeveloperString(DEVELOPER_STRING_DATA);

            // A missing developer string is taken to mean no current-format save exists, so the
            // older-format migration is tried instead; its callback later resumes the normal path.
            if(devStr.getValue() == null)
            {
            	mLogger.debug("onNewCloudData() - Developer String is empty!!!");

            	mIsV1DataMigrationStarted = true;            	
            	migrateV1Data();

            }else{
                handlePotentialGameDataConflicts(true);
            }            
        }

        /**
         * This event will occur when game data has successfully been uploaded to the cloud.
         */
        @Override
        public void onDataUploadedToCloud() {
            mLogger.entry("This event will occur when game data has successfully been uploaded to the cloud.");
        	// While a migration runs the caller is not told about the upload, but a queued push is
        	// still completed.
        	if(!mIsV1DataMigrationStarted)
                mCallbacks.onDataUploadedToCloud();            
            
        	handlePotentialGameDataConflicts(false);
        }

        /**
         * This event will occur when game data has been written to the local file system.
         */
        @Override
        public void onDiskWriteComplete() {
            mLogger.entry("This event will occur when game data has been written to the local file system.");
        }

        /**
         * This event will occur the very first time the game successfully attempts
         * to download game data from the cloud, regardless of whether game data
         * existed in or not.
         */
        @Override
        public void onFirstSynchronize() {
            mLogger.entry("This event will occur the very first time the game successfully attempts to download game data from the cloud, regardless of whether game data existed in or not.");
            // The first sync passes false, so it reports a conflict or completes a queued push but
            // does not reload local fields.
            handlePotentialGameDataConflicts(false);
        }

        /**
         * This event will occur when a cloud synchronization attempt is made too soon after a previous synchronization.
         */
        @Override
        public void onThrottled() {
            mLogger.entry("This event will occur when a cloud synchronization attempt is made too soon after a previous synchronization.");
        }

    };
    
    /**
     * Completion of the older-format migration; on any result other than SUCCESS, or on an
     * exception while unpacking, it falls back to loading whatever the map holds.
     */
    private static MigrationCallback migrationCallback = new MigrationCallback(){

		@Override
		public void onComplete(MigrationResultCode resultCode,
				byte[] interimGameData) {
			mLogger.entry(resultCode);			
			mIsV1DataMigrationStarted = false;
			
			if(resultCode == MigrationResultCode.SUCCESS){
				try{
					String filesPath = mPlatformEnvironment.getCurrentActivity().getFilesDir().getAbsolutePath();
					mLogger.debug("Internal Files Dir Before = {}", filesPath);
					// Strips "/files" so the unpacked data lands in the app's data directory, e.g.
					// /data/data/pkg/files becomes /data/data/pkg.
					filesPath = filesPath.replace("/files", "");
					mLogger.debug("Internal Files Dir After = {}", filesPath);
					File internalPath = new File(filesPath);
					
					mLogger.debug("Internal Files Dir= {} byte[] size = {}", internalPath.toString(), interimGameData.length);
					
					whisperSyncClient.unpackVersion1MultiFileGameData(interimGameData, internalPath);
					// On success the caller is told the migrated data is ready;
					// handlePotentialGameDataConflicts is not called on this path.
					mCallbacks.onMigrationDataRetrieved();
				}catch(Exception E){
					mLogger.error("Error unoacking v1Data: {}", E);					
					handlePotentialGameDataConflicts(true);
				}
			}else{
				handlePotentialGameDataConflicts(true);

			}
		}

    };	
	
	/**
	 * mRetrievedLeaderboards is refilled on each retrieval; the index accessors read the copy in
	 * mRetrievedLeaderboardsBackUp.
	 */
	private static ArrayList<LeaderboadData> mRetrievedLeaderboards = null;
	private static ArrayList<LeaderboadData> mRetrievedLeaderboardsBackUp = null;

	
	/**
	 * Stores the environment and callbacks, maps the bits of supportedGCFeatures to features,
	 * marks the wrapper initialized and starts GameCircle.
	 */
	public static void Init(ASocialPlatformEnvironment environment, AmazonGameCircleCallbacks callbacks,
							int supportedGCFeatures, boolean isFirstLaunch) {
		mLogger.entry(environment, callbacks, supportedGCFeatures, isFirstLaunch);		
		mPlatformEnvironment = environment;
		mCallbacks = callbacks;
		// Bit 0x1 is Whispersync, 0x2 Achievements and 0x4 Leaderboards. Values with neither 0x2
		// nor 0x4 set, such as 0 or 1, keep this Whispersync-only default; 6 yields Achievements
		// and Leaderboards, 5 Whispersync and Leaderboards, 7 all three.
		myGameFeatures = EnumSet.of(AmazonGamesFeature.Whispersync);
		
		if( ((supportedGCFeatures & 0x1) == 0x1) && (supportedGCFeatures & 0x2) == 0x2 && (supportedGCFeatures & 0x4) == 0x4 )				
			myGameFeatures = EnumSet.of(AmazonGamesFeature.Whispersync, AmazonGamesFeature.Achievements, AmazonGamesFeature.Leaderboards);
		else if( ((supportedGCFeatures & 0x1) != 0x1) && (supportedGCFeatures & 0x2) == 0x2 && (supportedGCFeatures & 0x4) == 0x4 )				
			myGameFeatures = EnumSet.of(AmazonGamesFeature.Achievements, AmazonGamesFeature.Leaderboards);
		else if( (supportedGCFeatures & 0x1) == 0x1 && (supportedGCFeatures & 0x2) == 0x2 && (supportedGCFeatures & 0x4) != 0x4 )				
			myGameFeatures = EnumSet.of(AmazonGamesFeature.Whispersync, AmazonGamesFeature.Achievements);
		else if( (supportedGCFeatures & 0x1) == 0x1 && (supportedGCFeatures & 0x2) != 0x2 && (supportedGCFeatures & 0x4) == 0x4 )				
			myGameFeatures = EnumSet.of(AmazonGamesFeature.Whispersync, AmazonGamesFeature.Leaderboards);
		else if( (supportedGCFeatures & 0x2) == 0x2)				
			myGameFeatures = EnumSet.of(AmazonGamesFeature.Achievements);
		else if( (supportedGCFeatures & 0x4) == 0x4)				
			myGameFeatures = EnumSet.of(AmazonGamesFeature.Leaderboards);			        	        	        
		
		// Set before InitGameCircle so that a later onPause(false) may restart the client.
		mIsInitialized = true;
		InitGameCircle(isFirstLaunch);		
	}
	
	/**
	 * Starts the older-format migration; the result arrives in migrationCallback. Needs
	 * whisperSyncClient from InitGameCircle.
	 */
	public static void migrateV1Data(){
		mLogger.entry();			
		whisperSyncClient.migrateVersion1GameData(migrationCallback);		
	}	
	
	/**
	 * Returns the bytes cached by the last handleNewDataLoaded, or null if that has not run yet.
	 */
	public static byte[] getRawData(){
		mLogger.entry();	
		return mRawData;
	}	
	
    /**
     * Retrieve the developer string.
     */
    public static String getDeveloperString() {
    	mLogger.entry();		
        // Reads the map on every call rather than mDeveloperString, and turns a null value into an
        // empty string.
        SyncableDeveloperString devStr = mGameDataMap.getDeveloperString(DEVELOPER_STRING_DATA);
        if (devStr.getValue() == null) {
            return "";
        } else {
            return devStr.getValue();
        }

    }
    
    /**
     * Decodes the latest RAW_DATA value straight from the map, returning an empty array if the
     * map, the entry or its value is null; unlike getRawData it does not depend on a prior load.
     */
    public static byte[] getServerData(){
    	mLogger.entry();     	
    	return (mGameDataMap!=null && mGameDataMap.getLatestString(RAW_DATA) !=null && mGameDataMap.getLatestString(RAW_DATA).getValue() != null) ? 
    			Base64.decode(mGameDataMap.getLatestString(RAW_DATA).getValue(), Base64.DEFAULT) : new byte[0];
    }
        
    /**
     * Queues a save in two stages: the developer string is set and synchronized now, and the raw
     * bytes are pushed only once a later upload or first-sync event finds no conflict and
     * mPendingPush set.
     */
    public static void sync(String developerState, byte[] state) {
    	mLogger.entry(developerState, state);		
        mPendingPush = true;        	
        
        mRawDataPendingPush = state;
        SyncableDeveloperString devStr = mGameDataMap.getDeveloperString(DEVELOPER_STRING_DATA);
        devStr.setValue(developerState);
        
        whisperSyncClient.synchronize();
    }
    
    /**
     * Force the local state to match the state on the server.
     */
    public static void onResolveConflictUsingServerData() {
    	mLogger.entry();		
        // Adopts the cloud value of the developer string locally and marks the conflict resolved;
        // no raw data is pushed and no synchronize is requested here.
        SyncableDeveloperString devStr = mGameDataMap.getDeveloperString(DEVELOPER_STRING_DATA);
        pushStringDescriptor(devStr.getCloudValue());
    }
    
 	/**
 	 * Resolves a conflict in favour of the caller's data: the developer string is set and marked
 	 * resolved, then the raw bytes are encoded and synchronized at once, without waiting for
 	 * mPendingPush.
 	 */
 	public static void onResolveConflictUsingLocalData(String devString, byte[] rawData) {
 		mLogger.entry(devString, rawData);			 		
        pushStringDescriptor(devString);
		mRawDataPendingPush = rawData;
        pushRawData();
	} 
 	
 	/**
 	 * Pausing releases the games client if it had become ready; resuming after Init
 	 * re-initializes, which also replaces whisperSyncClient and mGameDataMap.
 	 */
 	public static void onPause(boolean isPaused) {
        mLogger.entry(isPaused);			 		

        if(isPaused)
        {
        	if(mIsInitialized && agsClient != null)
        		AmazonGamesClient.release();
        }else{
        	if(mIsInitialized)
        		InitGameCircle(false);
        }        
        
    }   	
 	
 	/**
 	 * Zips the app's shared_prefs directory into the SHARED_PREFS entry, then asks Whispersync to
 	 * flush; a zip failure is logged and the flush still happens.
 	 */
 	public static void flush() {
        mLogger.entry();			 		

        
        String filesPath = mPlatformEnvironment.getCurrentActivity().getFilesDir().getAbsolutePath();
        mLogger.debug("Internal shared_prefs Dir Before = {}", filesPath);
        // Derives the sibling shared_prefs path, e.g. /data/data/pkg/files becomes
        // /data/data/pkg/shared_prefs.
        filesPath = filesPath.replace("/files", "/shared_prefs");
        mLogger.debug("Internal shared_prefs Dir After = {}", filesPath);
        File internalPath = new File(filesPath);
        
		try {
			zipDirectory(internalPath);
		} catch (IOException e) {
			mLogger.error("Error getting internal files path {}", e);
		}
        whisperSyncClient.flush();        
    }	 	
	
 	/**
 	 * Requests the local player's profile; the alias, or an empty string on error, goes to
 	 * onGetPlayerNameComplete.
 	 */
 	public static void GetPlayerName(){
        mLogger.entry();			 		

		agsClient.getProfilesClient().getLocalPlayerProfile().setCallback(new AGResponseCallback<RequestPlayerProfileResponse>() {
            @Override
            public void onComplete(RequestPlayerProfileResponse result) {
                if(result.isError()) {
                	// report the failure with an empty name
                	mLogger.debug("GetPlayerName Failed!!!");
                	mCallbacks.onGetPlayerNameComplete("");                	
                } else {
                	Player p = result.getPlayer();
                	mLogger.debug("GetPlayerName Success! Player Alias = "+p.getAlias());                	
                	mCallbacks.onGetPlayerNameComplete(p.getAlias());                	
                }
            }
		});
	}
 	
 	public static void SetPopUpLocation(int location) {
        mLogger.entry(location);			 		

		// getPopUpLocation maps the int; values outside 1 to 6 give BOTTOM_LEFT.
		agsClient.setPopUpLocation(getPopUpLocation(location));
	}
 	
 	/**
 	 * Reports "false" on error and "<achievementID>|true" on success, e.g. "ach_1|true", through
 	 * onUpdateProgressComplete.
 	 */
 	public static void UpdateProgress(final String achievementID, float percentComplete) {
        mLogger.entry(achievementID, percentComplete);			 		

		acClient.updateProgress(achievementID, percentComplete, mPlatformEnvironment.getCurrentActivity()).setCallback(new AGResponseCallback<UpdateProgressResponse>() {
            @Override
            public void onComplete(UpdateProgressResponse result) {
                if(result.isError()) {
                	// report the failure to the caller
                	mLogger.debug("UpdateProgress Failed!!!");
                	mCallbacks.onUpdateProgressComplete("false");
                } else {
                	mLogger.debug("UpdateProgress Success!!!");
                	mCallbacks.onUpdateProgressComplete(achievementID+"|true");
                }
            }
        });
	}
 	
 	public static void ShowAchievementsOverlay() {
        mLogger.entry();			 		

 		acClient.showAchievementsOverlay();
	}
 	
 	
 	/**
 	 * On error only a log entry is written and the caller receives no callback; the same holds for
 	 * IsAchievementHidden and IsAchievementUnlocked.
 	 */
 	public static void GetAchivementPercentileComplete(final String achievementID) {
        mLogger.entry(achievementID);			 		

        acClient.getAchievement(achievementID).setCallback(new AGResponseCallback<GetAchievementResponse>(){
            @Override
            public void onComplete(GetAchievementResponse result) {
                if(result.isError()) {
                	mLogger.error("Error tyring to getAchievement {}", achievementID);
                } else {
                	mLogger.debug("found achievement "+result.getAchievement().getTitle());                	
                	mCallbacks.onGetAchivementPercentileComplete(result.getAchievement().getProgress());

                }
            }
        });     
	}
 	
 	/**
 	 * Same lookup as GetAchivementPercentileComplete, but reports the hidden flag.
 	 */
 	public static void IsAchievementHidden(final String achievementID) {
        mLogger.entry(achievementID);			 		

        acClient.getAchievement(achievementID).setCallback(new AGResponseCallback<GetAchievementResponse>(){
            @Override
            public void onComplete(GetAchievementResponse result) {
                if(result.isError()) {
                	mLogger.error("Error tyring to getAchievement {}", achievementID);
                } else {
                	mLogger.debug("found achievement "+result.getAchievement().getTitle());                	
                	mCallbacks.onAchievementHiddenComplete(result.getAchievement().isHidden());

                }
            }
        });     
	}
 	
 	/**
 	 * Same lookup again, reporting whether the achievement is unlocked.
 	 */
 	public static void IsAchievementUnlocked(final String achievementID) {
        mLogger.entry(achievementID);			 		

        acClient.getAchievement(achievementID).setCallback(new AGResponseCallback<GetAchievementResponse>(){
            @Override
            public void onComplete(GetAchievementResponse result) {
                if(result.isError()) {
                	mLogger.error("Error tyring to getAchievement {}", achievementID);
                } else {
                	mLogger.debug("Found achievement "+result.getAchievement().getTitle());
                	mCallbacks.onAchievementUnlockedComplete(result.getAchievement().isUnlocked());

                }
            }
        });     
	}	
	
 	/**
 	 * Result strings follow UpdateProgress: "false" on error, "<leaderboardID>|true" on success.
 	 */
 	public static void SubmitScore(final String leaderboardID, long score ) {
        mLogger.entry(leaderboardID, score);			 		

        lbClient.submitScore(leaderboardID, score ).setCallback(new AGResponseCallback<SubmitScoreResponse>() {
            @Override
            public void onComplete(SubmitScoreResponse result) {
                if(result.isError()) {
                	mLogger.error("SubmitScore Failed!!!");
                	mCallbacks.onSubmitScoreComplete("false");
                } else {
                	mLogger.debug("SubmitScore Success!!!");
                	mCallbacks.onSubmitScoreComplete(leaderboardID+"|true");
                }
            }
        });        
	}
 	
 	public static void ShowLeaderboardsOverlay() {
        mLogger.entry();			 		

 		lbClient.showLeaderboardsOverlay();
	}
 	
 	/**
 	 * Fetches scores for the given filter, rebuilds the cached list and reports how many entries
 	 * the index accessors may read; errors, including exceptions while copying scores, go to
 	 * onLeaderboardRetrievalFailed.
 	 */
 	public static void getLeaderboards(final String leaderboardId, final String lbFilter) {
        mLogger.entry(leaderboardId, lbFilter);			 		

    	// getFilter returns null for an unrecognised filter name, and that null is passed to
    	// getScores as is.
    	lbClient.getScores(leaderboardId, getFilter(lbFilter)).setCallback(new AGResponseCallback<GetScoresResponse>() {
    	    @Override
    	    public void onComplete(final GetScoresResponse getScoresResponse) {
    	        if (getScoresResponse.isError()) {
    	        	mLogger.error("Error tyring to get Leaderboard {}", leaderboardId);
    	        	mCallbacks.onLeaderboardRetrievalFailed(getScoresResponse.getError().toString(), leaderboardId);
    	        } else {
    	        	try {
    	            //Store the scores that we've received 
    	                if(mRetrievedLeaderboards == null)
    	                	mRetrievedLeaderboards = new ArrayList<LeaderboadData>();
    	                
    	                // Clearing makes a new retrieval replace, not append to, the previous
    	                // leaderboard.
    	                mRetrievedLeaderboards.clear();
    	                for (int i=0; i<getScoresResponse.getNumScores(); i++) 
    	                {
    	                	Score score = getScoresResponse.getScores().get(i);
    	                	
    	                	// Each score is flattened into value, rank, alias and player id, so
    	                	// the accessors need no SDK objects.
    	                	LeaderboadData lbData = new LeaderboadData(score.getScoreValue(), score.getRank(), score.getPlayer().getAlias(), score.getPlayer().getPlayerId());
    	                	
    	                	mRetrievedLeaderboards.add(lbData);
    	                }
    	                
    	                // The accessors read this copy; each retrieval assigns a fresh copy rather
    	                // than changing the one already handed out.
    	                mRetrievedLeaderboardsBackUp = new ArrayList<LeaderboadData>(mRetrievedLeaderboards);
    	                
    	                mCallbacks.onLeaderboardRetrievedSuccessfully(leaderboardId, lbFilter, mRetrievedLeaderboardsBackUp.size());		
    	        	}catch(Exception wtf){
    	        		mLogger.error("Error while getting leaderboards {}", wtf);
    	        		mCallbacks.onLeaderboardRetrievalFailed(wtf.toString(), leaderboardId);
    	        	}
     	        }
     	    }

    	});
	}
 	
 	/**
 	 * Valid only after a successful getLeaderboards callback, with idx from 0 to the reported
 	 * count minus one; the same holds for the rank, name and id accessors below.
 	 */
 	public static long getLeaderboardScore(int idx) {
        mLogger.entry(idx);			 		
 		return mRetrievedLeaderboardsBackUp.get(idx).mScore;
 	}
 	
 	public static int getLeaderboardRank(int idx) {
        mLogger.entry(idx);			 		
 		return mRetrievedLeaderboardsBackUp.get(idx).mRank;
 	}
 	
 	public static String getLeaderboardPlayerName(int idx) {
        mLogger.entry(idx);			 		
 		return mRetrievedLeaderboardsBackUp.get(idx).mPlayerName;
 	}
 	
 	public static String getLeaderboardPlayerId(int idx) {
        mLogger.entry(idx);			 		
 		return mRetrievedLeaderboardsBackUp.get(idx).mPlayerId;
 	}

 	
 	/**
 	 * Reports only the local player's score; on error nothing is reported to the caller.
 	 */
 	public static void GetLBScore(final String leaderboardID, final String lbFilter) {
        mLogger.entry(leaderboardID, lbFilter);			 		

        lbClient.getLocalPlayerScore(leaderboardID, getFilter(lbFilter)).setCallback(new AGResponseCallback<GetPlayerScoreResponse>(){
            @Override
            public void onComplete(GetPlayerScoreResponse result) {
                if(result.isError()) {
                	mLogger.error("Error tyring to get Leaderboard {}", leaderboardID);
                } else {
                	mCallbacks.onGetLBScoreComplete(leaderboardID,result.getScoreValue());
                }
            }
        });     
	}
 	
 	
 	/**
 	 * Same request as GetLBScore, but reports the rank.
 	 */
 	public static void GetLBRank(final String leaderboardID, final String lbFilter) {
        mLogger.entry(leaderboardID, lbFilter);			 		

        lbClient.getLocalPlayerScore(leaderboardID, getFilter(lbFilter)).setCallback(new AGResponseCallback<GetPlayerScoreResponse>(){
            @Override
            public void onComplete(GetPlayerScoreResponse result) {
                if(result.isError()) {
                	mLogger.error("Error tyring to get Leaderboard {}", leaderboardID);
                } else {
                	mCallbacks.onGetLBRankComplete(leaderboardID,result.getRank());
                }
            }
        });     
	}
 	
    /**
     * Extracts the entries of zip into extractTo, creating parent directories as needed and
     * overwriting existing files.
     */
    public static final void unzip(File zip,File extractTo ) throws IOException {
        mLogger.entry(zip, extractTo);					
        ZipFile archive = new ZipFile(zip);
        String basePath = extractTo.getCanonicalPath();
        for (Enumeration<? extends ZipEntry> e = archive.entries(); e.hasMoreElements();) {
          ZipEntry entry = e.nextElement();
          File file = new File(extractTo, entry.getName());
          String filePath = file.getCanonicalPath();
          // Compares canonical paths, so an entry that resolves outside extractTo, e.g. "../x",
          // stops the extraction with an IOException after closing the archive.
          if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
            archive.close();
            throw new IOException("Zip entry outside target directory: " + entry.getName());
          }
          mLogger.debug("UnZiping {}", file.getAbsolutePath());
          // Directory entries are created with mkdirs; file entries are copied in 8 KB chunks.
          if (entry.isDirectory() && !file.exists()) {
            file.mkdirs();
          } else {
            if (!file.getParentFile().exists()) {
              file.getParentFile().mkdirs();
            }

            InputStream in = archive.getInputStream(entry);
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));

            byte[] buffer = new byte[8192];
            int read;
            while (-1 != (read = in.read(buffer))) {
              out.write(buffer, 0, read);
            }
            in.close();
            out.close();
          }
        }
        archive.close();
    }	  	
	
	/**
	 * Records the first-launch flag, starts the games client with the chosen features and wires
	 * Whispersync; the games client itself becomes usable only when callback.onServiceReady fires
	 * later.
	 */
	private static void InitGameCircle( boolean isFirstLaunch )
	{
		mLogger.entry(isFirstLaunch);					

		mIsFirstLaunch = isFirstLaunch;

        AmazonGamesClient.initialize( mPlatformEnvironment.getCurrentActivity(), callback, myGameFeatures );
		//Use WhispersyncClient instance for cloud save
        whisperSyncClient = AmazonGamesClient.getWhispersyncClient();
        // Must follow getWhispersyncClient, because setUpWhispersync registers the listener and
        // loads mGameDataMap through that client.
        setUpWhispersync();
	}
	
    /**
     * Registers whispersyncListener and loads the locally stored game data map that the other
     * methods read.
     */
    private static void setUpWhispersync() {
        mLogger.entry();					
    	// Set the Listener for WhispersyncEvents
        whisperSyncClient.setWhispersyncEventListener(whispersyncListener);
        // Retrieve latest game data from local file system
        mGameDataMap = whisperSyncClient.getGameData();
    }
    
    /**
     * Copies the map's three entries into local state: the developer string into mDeveloperString,
     * the decoded raw bytes into mRawData, and the shared_prefs zip back onto disk, then calls
     * onDataLoaded.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
	private static void handleNewDataLoaded()  {
		// Developer String
		mLogger.entry();					
		SyncableDeveloperString devStr = mGameDataMap.getDeveloperString(DEVELOPER_STRING_DATA);
		if(devStr.getValue() == null)
		{
			mLogger.debug("Developer String is empty!!!");
			mDeveloperString = "";
		}else{
			mDeveloperString = devStr.getValue();
			mLogger.debug("Developer String = {}", mDeveloperString);
		}
		
		// Raw Save Data
		SyncableString rawData = mGameDataMap.getLatestString(RAW_DATA);
		// A null value yields an empty array, so getRawData returns a non-null result after a
		// load.
		if(rawData.getValue() == null)
		{
			mLogger.debug("Raw gamedata is null!!!");
			mRawData = new byte[0];			
		}else{
			mLogger.debug("Raw gamedata {}", rawData.getValue().getBytes());
			mRawData = Base64.decode(rawData.getValue(), Base64.DEFAULT);					

		}
		
		// SharePrefs Data
		SyncableString shared_prefs = mGameDataMap.getLatestString(SHARED_PREFS);
		// Only a non-empty value is restored; otherwise the existing preference files are left
		// untouched.
		if(shared_prefs.getValue() != null && !shared_prefs.getValue().equals("") )
		{												
			//Get data from whisperSync			
			byte[] data = Base64.decode(shared_prefs.getValue(), Base64.DEFAULT);
			
			// The zip is staged in the files directory and unpacked into the sibling shared_prefs
			// directory, the reverse of flush.
			String zipFilePath = mPlatformEnvironment.getCurrentActivity().getFilesDir().getAbsolutePath()+"/"+"shared_prefs.zip";
			String sharedPrefsPath = mPlatformEnvironment.getCurrentActivity().getFilesDir().getAbsolutePath().replace("/files", "/shared_prefs");
			
			try{
				//write data to a zip file
				FileOutputStream fi = new FileOutputStream(zipFilePath);							
				fi.write(data);
				fi.close();					
				File zipFile = new File(zipFilePath);
				
				//restore settings from zip file.
				unzip(zipFile, new File(sharedPrefsPath));
				// The staged zip is removed only on success; an IOException skips the delete and
				// is logged, and onDataLoaded still runs.
				zipFile.delete();
			}catch(IOException e){
				mLogger.error("File not found {}", e);				
			}
		}					
		
		mCallbacks.onDataLoaded();
	}
    
	/**
	 * This method is automatically triggered on specific events.  Only process the
	 * gamedata if the developer string is not currently in conflict
	 * @param justLoadedNewData whether or not the event that called this method 
	 * was onNewCloudData() - as in when the game has just started up or when
	 * onNewCloudData() has just been called by the Amazon Whispersync Listener
	 */
	private static void handlePotentialGameDataConflicts(boolean justLoadedNewData) {
        mLogger.entry(justLoadedNewData);					
		// Checks in priority order: a developer string conflict is reported to the caller and
		// nothing else happens; otherwise new data is loaded if justLoadedNewData; otherwise a
		// queued raw push is completed. A conflict therefore keeps mPendingPush set until a later
		// event.
		SyncableDeveloperString devStr = mGameDataMap.getDeveloperString(DEVELOPER_STRING_DATA);
		if (devStr.inConflict()) {
			// this isn't neccessary but shows when there are conflicts and when they're resolved      
			mLogger.warn("developerString is in Conflict!!!");
		    mCallbacks.onConflict(devStr.getValue(), devStr.getCloudValue());
		} else if (justLoadedNewData) {
			handleNewDataLoaded();
		} else if (mPendingPush) {
			mLogger.warn("pushing gamedata to cloud!!!");			
	    	// Cleared before pushing, so the synchronize in pushRawData and the upload event it
	    	// leads to do not push again.
	    	mPendingPush = false;
			pushRawData();                
		}
	}

	/**
	  * Update the developer string in the game data map
	  * @param descriptorCloudValue the string value to set the
	  * developer string to
	  */
	private static void pushStringDescriptor(String descriptorCloudValue) {
        mLogger.entry(descriptorCloudValue);					
	    // Writes the value and clears the conflict; it does not synchronize.
	    SyncableDeveloperString devStr = mGameDataMap.getDeveloperString(DEVELOPER_STRING_DATA);
	    devStr.setValue(descriptorCloudValue);
	    devStr.markAsResolved();
}

	/**
	 * Update the raw data GameDataMap value using the raw byte[] instance field.
	 * The data will be modified into a String when saved.
	 */
	private static void pushRawData() {
        mLogger.entry();					
	    // Encodes mRawDataPendingPush as Base64 text because the entry holds strings, stores it as
	    // the latest RAW_DATA value and requests a synchronize.
	    SyncableString rawData = mGameDataMap.getLatestString(RAW_DATA);
	    rawData.set(Base64.encodeToString(mRawDataPendingPush, Base64.DEFAULT));
	    whisperSyncClient.synchronize();
	}	
	
	/**
	 * Maps 1 to 6 onto bottom-centre, bottom-left, bottom-right, top-centre, top-left and
	 * top-right; any other value falls back to BOTTOM_LEFT, the same as 2.
	 */
	private static PopUpLocation getPopUpLocation(int location) {
		
		PopUpLocation popLoc;
        
        switch(location) 
        {
	        case 1:
	        	popLoc = PopUpLocation.BOTTOM_CENTER;
	            break;
            
	        case 2:
	        	popLoc = PopUpLocation.BOTTOM_LEFT;
	            break;

	        case 3:
	        	popLoc = PopUpLocation.BOTTOM_RIGHT;
	            break;
	   
	        case 4: 
	        	popLoc = PopUpLocation.TOP_CENTER;
	            break;
	            
	        case 5: 
	        	popLoc = PopUpLocation.TOP_LEFT;
	            break;
	            
	        case 6: 
	        	popLoc = PopUpLocation.TOP_RIGHT;
	            break;
    
	        default:
	        	popLoc = PopUpLocation.BOTTOM_LEFT;
	            break;
            
        }
					
		return popLoc; 
	}
	
	private static LeaderboardFilter getFilter(String lbFilter)
	{
		mLogger.entry(lbFilter);
		// Exact, case-sensitive match against four filter names; any other string gives null.
		return (lbFilter.equals("FRIENDS_ALL_TIME")) ? LeaderboardFilter.FRIENDS_ALL_TIME :
				(lbFilter.equals("GLOBAL_ALL_TIME")) ? LeaderboardFilter.GLOBAL_ALL_TIME : 
					(lbFilter.equals("GLOBAL_DAY")) ? LeaderboardFilter.GLOBAL_DAY : 
						(lbFilter.equals("GLOBAL_WEEK")) ? LeaderboardFilter.GLOBAL_WEEK : null;
		
	}
	
	/**
	 * Compresses the directory tree in memory at best compression and stores it as Base64 in the
	 * SHARED_PREFS entry; flush then asks Whispersync to write it out.
	 */
	private static final void zipDirectory(File dir) throws IOException {
        mLogger.entry(dir);			             
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bo);
		zos.setLevel(Deflater.BEST_COMPRESSION);
		zip(dir, dir, zos);
		// Closing before toByteArray writes the zip's central directory; without it the stored
		// bytes would not form a complete archive.
		zos.close();
		
		//Save to whispersync
		SyncableString shared_prefs_str = mGameDataMap.getLatestString(SHARED_PREFS);
		String spData = Base64.encodeToString(bo.toByteArray(), Base64.DEFAULT);
		mLogger.debug("Shared_Prefs {}", spData);		
		shared_prefs_str.set(spData);
	}	
	
	/**
	 * Walks the tree recursively; entry names are paths relative to base, e.g. base
	 * /d/shared_prefs and file /d/shared_prefs/a.xml give "a.xml", so unzip rebuilds the same
	 * layout. Directories get no entries of their own.
	 */
	private static final void zip(File directory, File base, ZipOutputStream zos) throws IOException {
        mLogger.entry(directory, base, zos);					 		
		File[] files = directory.listFiles();
		byte[] buffer = new byte[8192];
		int read = 0;
		for (int i = 0, n = files.length; i < n; i++) {			
			mLogger.debug("Ziping {}", files[i].getAbsolutePath());
			if (files[i].isDirectory()) {
				zip(files[i], base, zos);
			} else {
				FileInputStream in = new FileInputStream(files[i]);
				ZipEntry entry = new ZipEntry(files[i].getPath().substring(base.getPath().length() + 1));
				zos.putNextEntry(entry);
				while (-1 != (read = in.read(buffer))) {
					zos.write(buffer, 0, read);
				}
				in.close();
			}
		}
	}	 	    
	
	
}
