/*
 * Runs Cocos2dAGameCircle and the static AmazonGameCircleGlu calls that the native game makes
 * against GameCircleServer. The tests set that server's static player, achievements, leaderboards
 * and developer strings. Every result reaches the game as a Cocos2dAGameCircle callback tagged
 * with handle 7 and is collected through EngineRecord. The tests cover sign-in readiness,
 * achievement progress, score submission, leaderboard reads and Whispersync in both directions.
 */
package com.nordanix.plugins.asocial.amazon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.GameCircleServer;
import com.amazon.ags.api.achievements.Achievement;
import com.amazon.ags.api.leaderboards.Score;
import com.amazon.ags.api.profiles.Player;
import com.nordanix.plugins.Cocos2dPlatformEnvironment;
import com.nordanix.plugins.ajavatools.AJavaTools;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.EngineRecord;
import org.cocos2dx.lib.GameEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dAGameCircleTest {

    /**
     * Prefix of every callback name recorded for this plugin.
     */
    private static final String GC = "Cocos2dAGameCircle.";

    @Before
    public void setUp() {
        Robolectric.buildActivity(Cocos2dxActivity.class).setup();
        AJavaTools.init(new Cocos2dPlatformEnvironment(), null, false);
        // Server and engine state are static, so both are reset before each test.
        GameCircleServer.reset();
        GameEngine.clear();
    }

    /** What the engine received once the main thread and then the GL thread have run. */
    private static List<String> received() throws InterruptedException {
        List<String> calls = EngineRecord.received();
        // Clearing after each read means each assert sees only the calls made since the previous
        // one.
        GameEngine.clear();
        return calls;
    }

    /** The plugin is created as PluginManager creates it; the native game then calls the Glu. */
    @Test
    public void signInAchievementsLeaderboardsAndWhispersyncReachTheGame() throws Exception {
        Cocos2dAGameCircle plugin = new Cocos2dAGameCircle(false, 7);
        // With no player set, the service reports ready but not signed in; once a player is set,
        // pause and resume report it again, now as true.
        assertEquals(Arrays.asList(GC + "onAmazonGamesClientServiceReady(7, false)"), received());
        GameCircleServer.player = new Player("Ann", "a1");
        plugin.onPause();
        plugin.onResume();
        assertEquals(Arrays.asList(GC + "onAmazonGamesClientServiceReady(7, true)"), received());

        GameCircleServer.achievements.put("first_shift", new Achievement("First shift", true));
        GameCircleServer.leaderboard("high_score", new Score(new Player("Bob", "b2"), 900));
        // Progress 100 completes first_shift, and 500 is submitted next to the 900 already on
        // high_score. The leaderboard read then holds 2 entries, with the 500 ranked 2 at index 1.
        AmazonGameCircleGlu.UpdateProgress("first_shift", 100f);
        AmazonGameCircleGlu.SubmitScore("high_score", 500);
        AmazonGameCircleGlu.IsAchievementHidden("first_shift");
        AmazonGameCircleGlu.getLeaderboards("high_score", "GLOBAL_ALL_TIME");
        // The string goes to the DEV_STR developer string and the bytes are kept as server data;
        // this single sync is followed by two upload callbacks.
        AmazonGameCircleGlu.sync("level 3", new byte[] {1, 2});
        assertEquals(Arrays.asList(GC + "onUpdateProgressComplete(7, first_shift|true)", GC + "onSubmitScoreComplete(7, high_score|true)",
                GC + "onAchievementHiddenComplete(7, false)", GC + "onLeaderboardRetrievedSuccessfully(7, high_score, GLOBAL_ALL_TIME, 2)",
                GC + "onDataUploadedToCloud(7)", GC + "onDataUploadedToCloud(7)"), received());
        assertEquals("Ann", AmazonGameCircleGlu.getLeaderboardPlayerName(1));
        assertEquals(2, AmazonGameCircleGlu.getLeaderboardRank(1));
        assertEquals("level 3", GameCircleServer.developerStrings.get("DEV_STR"));
        assertArrayEquals(new byte[] {1, 2}, AmazonGameCircleGlu.getServerData());

        // Another device saves, and Whispersync brings it here
        GameCircleServer.developerStrings.put("DEV_STR", "level 4");
        // Raw data is stored Base64-encoded under RAW_DATA. synchronize reads both new values
        // back, decoding the bytes to {3}, and signals onDataLoaded.
        GameCircleServer.latestStrings.put("RAW_DATA", Base64.encodeToString(new byte[] {3}, Base64.DEFAULT));
        AmazonGamesClient.getWhispersyncClient().synchronize();
        assertEquals(Arrays.asList(GC + "onDataLoaded(7)"), received());
        assertEquals("level 4", AmazonGameCircleGlu.getDeveloperString());
        assertArrayEquals(new byte[] {3}, AmazonGameCircleGlu.getRawData());
    }

    @Test
    public void aFailedLeaderboardReadReportsTheErrorThenTheLeaderboard() throws Exception {
        GameCircleServer.player = new Player("Ann", "a1");
        new Cocos2dAGameCircle(false, 7);
        received();
        AmazonGameCircleGlu.getLeaderboards("no_such_board", "GLOBAL_ALL_TIME");
        // The failure callback gives the error name and then the board id, after the handle.
        assertEquals(Arrays.asList(GC + "onLeaderboardRetrievalFailed(7, DATA_VALIDATION_ERROR, no_such_board)"), received());
    }
}
