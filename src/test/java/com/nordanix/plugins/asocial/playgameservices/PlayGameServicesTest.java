/*
 * Covers Cocos2dAPlayGameServices through the static PlayGameServicesGlu calls the native game
 * makes. These cover sign-in and sign-out, achievements and leaderboards addressed by game
 * resource names, friends, gifts and real-time rooms. They also cover the dialogs shown when not
 * signed in or when Play services are out of date. PlayServices holds the static player,
 * achievements, boards, requests and availability that tests set, and idle() runs the plugin work
 * posted to the main looper before asserting. Setup creates the plugin with handle 42, then
 * initialises ASocial and the games and plus clients, in that order.
 */
package com.nordanix.plugins.asocial.playgameservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.PlayServices;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.Requests;
import com.google.android.gms.plus.model.people.Person;
import com.nordanix.plugins.Cocos2dPlatformEnvironment;
import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.basegameutils.GameHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayGameServicesTest {

    private static final Player ANN = new Player("p1", "Ann");
    private static final Player BOB = new Player("p2", "Bob");
    /**
     * Games and plus clients, combined as bit flags.
     */
    private static final int CLIENTS = GameHelper.CLIENT_GAMES | GameHelper.CLIENT_PLUS;

    private Activity activity;
    private Cocos2dAPlayGameServices plugin;

    /** As PluginManager creates the plugin, then the native game starts Play Games. */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        PlayServices.reset();
        GameEngine.clear();
        plugin = new Cocos2dAPlayGameServices(new Cocos2dPlatformEnvironment(), false, 42);
        ASocial.Init(false);
        PlayGameServicesGlu.Init(CLIENTS);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void signIn(Player player) {
        PlayServices.player = player;
        PlayGameServicesGlu.SignIn();
        // Sign-in finishes on the main looper, so it is idled before the player counts as signed
        // in.
        idle();
    }

    /** What the engine received once the main thread and then the GL thread have run. */
    private static List<String> received() throws InterruptedException {
        return EngineRecord.received();
    }

    private IntentForResult nextScreen() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void signInScreenOpensEvenAfterThreeDeclinesAndSignOutDisconnects() throws Exception {
        IntentForResult signInScreen = null;
        // Four sign-in attempts are made. The first three are cancelled and each still reopens the
        // sign-in screen; the fourth is accepted, so declines never stop the screen from opening.
        for (int declined = 0; declined <= 3; declined++) {
            PlayGameServicesGlu.SignIn();
            idle();
            signInScreen = nextScreen();
            assertEquals(PlayServices.ACTION_SIGN_IN, signInScreen.intent.getAction());
            if (declined < 3) {
                plugin.onActivityResult(activity, signInScreen.requestCode, Activity.RESULT_CANCELED, null);
                assertFalse(PlayGameServicesGlu.SignedIn());
            }
        }
        PlayServices.player = ANN;
        // The result for the fourth screen returns OK with a player set, which connects.
        plugin.onActivityResult(activity, signInScreen.requestCode, Activity.RESULT_OK, null);
        idle();
        assertTrue(PlayGameServicesGlu.SignedIn());
        assertEquals("Ann", PlayGameServicesGlu.GetDisplayName());

        PlayGameServicesGlu.SignOut();
        assertFalse(PlayGameServicesGlu.SignedIn());
        // Signing out also turns off the auto-login flag stored in the asocial preferences; the
        // default here is true, so a missing key would fail the assert.
        assertFalse(activity.getSharedPreferences("asocial", 0).getBoolean("GGS_AutoLogin", true));
        String failed = "Cocos2dAPlayGameServices.onConnectionFailed(42)";
        // One connection failure for each cancelled screen, then connect and disconnect.
        assertEquals(Arrays.asList(failed, failed, failed, "Cocos2dAPlayGameServices.onConnected(42)",
                "Cocos2dAPlayGameServices.onDisconnected(42)"), received());
    }

    @Test
    public void achievementsAreUnlockedAndProgressedByResourceName() {
        PlayServices.achievements.put("ach_vips_1", new Achievement("ach_vips_1", Achievement.TYPE_STANDARD, 0));
        PlayServices.achievements.put("ach_serve_customers_1", new Achievement("ach_serve_customers_1", Achievement.TYPE_INCREMENTAL, 20));
        signIn(ANN);
        // DDX_ACHIEVE_VIPS_1 resolves to ach_vips_1. For the incremental achievement, 25 percent
        // of its 20 steps is 5 steps.
        PlayGameServicesGlu.UnlockAchievement("DDX_ACHIEVE_VIPS_1", true);
        PlayGameServicesGlu.UpdateAchievement("DDX_ACHIEVE_SERVE_CUSTOMERS_1", 25f, true);
        assertEquals(5, PlayServices.achievements.get("ach_serve_customers_1").getCurrentSteps());

        // Progress is read back as a percentage: 100 for the unlocked standard achievement, and 5
        // of 20 steps, 25, for the incremental one.
        PlayGameServicesGlu.LoadAchievements(true);
        idle();
        assertEquals(100f, PlayGameServicesGlu.GetAchievementProgress("DDX_ACHIEVE_VIPS_1"), 0);
        assertEquals(25f, PlayGameServicesGlu.GetAchievementProgress("DDX_ACHIEVE_SERVE_CUSTOMERS_1"), 0);
    }

    @Test
    public void scoresAreSubmittedAndTopOrPlayerCentredScoresReadBack() {
        Leaderboard board = new Leaderboard("lb_total_high_score", "High score", Leaderboard.SCORE_ORDER_LARGER_IS_BETTER);
        board.submit(BOB, 900);
        board.submit(new Player("p3", "Cy"), 300);
        PlayServices.leaderboards.put(board.getLeaderboardId(), board);
        signIn(ANN);
        // With larger is better, 500 joins 900 and 300, so the top read lists 3 entries with the
        // 900 first at rank 1.
        PlayGameServicesGlu.SubmitScore("DDX_TOTAL_HIGH_SCORE", 500, true);
        PlayGameServicesGlu.LoadTopScores("DDX_TOTAL_HIGH_SCORE", LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, 10);
        idle();
        assertEquals(3, PlayGameServicesGlu.GetCountForRetrievedLeaderboards("DDX_TOTAL_HIGH_SCORE"));
        // Entry fields are separated by |: the game's board name, title, a field of 1, score,
        // rank, display name and player id.
        assertEquals("DDX_TOTAL_HIGH_SCORE|High score|1|900|1|Bob|p2", PlayGameServicesGlu.GetLeaderboardInfoForIndex("DDX_TOTAL_HIGH_SCORE", 0));

        // Centred on the signed-in player with a size of 1, only that player's 500 at rank 2 comes
        // back, replacing the earlier list.
        PlayGameServicesGlu.PlayerCenteredScores("DDX_TOTAL_HIGH_SCORE", LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, 1);
        idle();
        assertEquals(1, PlayGameServicesGlu.GetCountForRetrievedLeaderboards("DDX_TOTAL_HIGH_SCORE"));
        assertEquals("DDX_TOTAL_HIGH_SCORE|High score|1|500|2|Ann|p1", PlayGameServicesGlu.GetLeaderboardInfoForIndex("DDX_TOTAL_HIGH_SCORE", 0));
    }

    @Test
    public void screensShowWhenSignedInAndTheSignInPromptWhenNot() {
        // When not signed in, the request shows a prompt, and accepting the prompt opens the
        // sign-in screen.
        PlayGameServicesGlu.onShowAchievementsRequested();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Achievements", shadowOf(prompt).getTitle());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PlayServices.ACTION_SIGN_IN, nextScreen().intent.getAction());

        signIn(ANN);
        PlayGameServicesGlu.onShowLeaderboardsRequested();
        IntentForResult screen = nextScreen();
        assertEquals(Leaderboards.ACTION_VIEW_LEADERBOARDS, screen.intent.getAction());
        // When signed in, the leaderboards screen opens directly with the RC_UNUSED request code.
        assertEquals(ASocial.RC_UNUSED, screen.requestCode);
    }

    @Test
    public void friendsAndAGiftAcceptedFromTheInbox() {
        PlayServices.people.add(new Person("g2", "Bob", new Person.Name("Bob Stone")));
        signIn(ANN);
        PlayGameServicesGlu.GetPeoplePlayingApp();
        idle();
        assertEquals(1, PlayGameServicesGlu.GetFriendsCount());
        assertEquals("Bob Stone", PlayGameServicesGlu.GetFriendsNameAtIndex(0));

        // The payload array is packed into the request's data bytes; the received request reuses
        // those bytes, so the payload reads back as the same two strings.
        PlayGameServicesGlu.sendGiftingRequest(GameRequest.TYPE_GIFT, "Coins", "icon", new String[] {"coins", "50"}, 7);
        IntentForResult send = nextScreen();
        assertEquals(ASocial.RC_SEND_GIFT_CODE, send.requestCode);
        // Bob sends the same gift to Ann
        PlayServices.receive(new GameRequest("r1", BOB, send.intent.getIntExtra(Requests.EXTRA_TYPE, 0),
                send.intent.getByteArrayExtra(Requests.EXTRA_DATA), 0, Long.MAX_VALUE));
        idle();
        assertArrayEquals(new String[] {"r1"}, PlayGameServicesGlu.getNewGiftRequestIds());
        assertArrayEquals(new String[] {"coins", "50"}, PlayGameServicesGlu.getNewGiftRequestPayloadForRequestID("r1"));
        assertEquals("Bob", PlayGameServicesGlu.getNewGiftRequestSenderDisplayNameForRequestID("r1"));

        PlayGameServicesGlu.viewGiftingInbox();
        assertEquals(ASocial.RC_SHOW_INBOX, nextScreen().requestCode);
        ArrayList<GameRequest> accepted = new ArrayList<>(PlayServices.requests.values());
        // Requests accepted in the inbox come back in the result extra and stay pending until
        // acceptPendingRequest, which also drops them from the new gifts.
        plugin.onActivityResult(activity, ASocial.RC_SHOW_INBOX, Activity.RESULT_OK, new Intent().putExtra(PlayServices.EXTRA_REQUESTS, accepted));
        assertArrayEquals(new String[] {"r1"}, PlayGameServicesGlu.getPendingAcceptedRequestIds());
        PlayGameServicesGlu.acceptPendingRequest("r1");
        idle();
        assertEquals(0, PlayGameServicesGlu.getPendingAcceptedRequestIds().length);
        assertEquals(0, PlayGameServicesGlu.getNewGiftRequestIds().length);
    }

    @Test
    public void aGiftTheServiceTellsOfBeforeTheFirstInboxLoadIsListed() {
        PlayServices.player = ANN;
        PlayGameServicesGlu.SignIn();
        // Tasks are run one at a time only until the request listener is registered, so this gift
        // arrives before any inbox load has run and must still be listed.
        while (PlayServices.requestListener == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        PlayServices.requestListener.onRequestReceived(new GameRequest("r2", BOB, GameRequest.TYPE_GIFT, null, 0, Long.MAX_VALUE));
        assertArrayEquals(new String[] {"r2"}, PlayGameServicesGlu.getNewGiftRequestIds());
    }

    @Test
    public void anAutoMatchedRoomCarriesMessagesUntilLeft() {
        PlayServices.players.put(BOB.getPlayerId(), BOB);
        signIn(ANN);
        // Matching one opponent gives a room of 2: the signed-in player as participant p_p1, the
        // creator at index 0, and the other player at index 1.
        PlayGameServicesGlu.AutoMatch(1, 1);
        idle();
        assertEquals(2, PlayGameServicesGlu.GetParticipantsCount());
        assertEquals("p_p1", PlayGameServicesGlu.GetParticipantID());
        assertTrue(PlayGameServicesGlu.IsParticipantAtIndexTheRoomCreator(0));
        assertEquals("Bob", PlayGameServicesGlu.GetParticipantsDisplayNameAtIndex(1));

        PlayGameServicesGlu.SendMessage("hi".getBytes(), true);
        assertEquals("p_p2", PlayServices.sent.get(0).getSenderParticipantId());
        // A delivered message is handed out once; the next read returns null because nothing else
        // is queued.
        PlayServices.deliver("p_p2", "yo".getBytes(), false);
        idle();
        assertArrayEquals("yo".getBytes(), PlayGameServicesGlu.GetReceivedMessage());
        assertNull(PlayGameServicesGlu.GetReceivedMessage());

        PlayGameServicesGlu.LeaveMatch();
        idle();
        // Leaving the room clears the participant list.
        assertEquals(0, PlayGameServicesGlu.GetParticipantsCount());
    }

    @Test
    public void outOfDatePlayServicesFailSignInWithTheUpdatePrompt() throws Exception {
        // When an update is required, sign-in shows the update prompt. Its button opens the store
        // page for Play services, and the game gets a single connection failure.
        PlayServices.availability = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        signIn(ANN);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Google Play services", shadowOf(prompt).getTitle());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.google.android.gms", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(Arrays.asList("Cocos2dAPlayGameServices.onConnectionFailed(42)"), received());
    }

    @Test
    public void aSecondInitLeavesAWorkingPlayGames() {
        // Init runs a second time after the one in setup, and sign-in still works.
        PlayGameServicesGlu.Init(CLIENTS);
        signIn(ANN);
        assertTrue(PlayGameServicesGlu.SignedIn());
    }

    @Test
    public void showRequestsBeforeInitDoNothing() throws Exception {
        // Nulling the static pgsHandle makes the show calls behave as before any init: no prompt
        // appears.
        Field handle = PlayGameServicesGlu.class.getDeclaredField("pgsHandle");
        handle.setAccessible(true);
        handle.set(null, null);
        PlayGameServicesGlu.onShowAchievementsRequested();
        PlayGameServicesGlu.onShowLeaderboardsRequested();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
