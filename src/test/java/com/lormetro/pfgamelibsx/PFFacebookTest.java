/*
 * Robolectric tests of the PFFacebook bridge: login, logout, Graph and FQL requests, story and
 * invite dialogs, publish permissions and Open Graph posts. Each test starts with a
 * Cocos2dxActivity, no active Facebook session and a cleared engine record. It drives the static
 * calls the game makes and compares the ordered list of callbacks the engine received. The login
 * helper plays the full sign-in round trip and is also used by the game activity test.
 */
package com.lormetro.pfgamelibsx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.nordanix.plugins.asocial.facebook.FacebookGlu;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.EngineRecord;
import org.cocos2dx.lib.GameEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PFFacebookTest {

    /**
     * The permission list used by every permission request in these tests.
     */
    private static final String[] PUBLISH = {"publish_actions"};
    /**
     * The callbacks the engine gets when a session opens or closes; most expected lists begin with
     * OPENED from the login.
     */
    private static final String OPENED = "PFFacebookSessionStatusCallback.loginCompleted(OPENED)";
    private static final String CLOSED = "PFFacebookSessionStatusCallback.loginCompleted(CLOSED)";

    @Before
    public void setUp() {
        Robolectric.buildActivity(Cocos2dxActivity.class).setup();
        // Starting an activity that is not declared in the manifest now fails, so the login
        // activities must be registered.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Clears any session left by an earlier test, so the login starts from nothing.
        Session.setActiveSession(null);
        GameEngine.clear();
    }

    /**
     * The game starts the login; the user with this Graph data (null: nobody) signs in on the login
     * screen, whose answer goes back to the login activity as the system hands it back.
     */
    public static Activity login(Map<String, String> user) {
        // Sets which user the login screen will sign in, before the game starts the login.
        LoginActivity.signIn(user);
        PFFacebook.login();
        // The game starts the login activity from the engine's context, and that intent is used to
        // build it.
        Intent start = shadowOf(Cocos2dxHelper.getContext()).getNextStartedActivity();
        Activity loginActivity = Robolectric.buildActivity(PFFacebookLoginActivity.class, start).setup().get();
        // The login activity opens the login screen for a result; that request becomes the
        // screen's own intent.
        Intent screen = shadowOf(loginActivity).getNextStartedActivityForResult().intent;
        ShadowActivity answer = shadowOf(Robolectric.buildActivity(LoginActivity.class, screen).setup().get());
        // Hands the screen's result code and intent back to the login activity, as
        // onActivityResult would deliver them.
        shadowOf(loginActivity).receiveResult(screen, answer.getResultCode(), answer.getResultIntent());
        return loginActivity;
    }

    /** What the engine received once the UI thread and then the GL thread have run. */
    private static List<String> received() throws InterruptedException {
        // Cleared after reading, so each check sees only the calls made since the previous check.
        List<String> calls = EngineRecord.received();
        GameEngine.clear();
        return calls;
    }

    private static WebDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the dialog be created and shown, so the latest dialog is the one just
        // opened.
        return (WebDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void loginRefusedOnTheLoginScreen() throws Exception {
        // A null user refuses the login: the activity finishes and the engine gets
        // CLOSED_LOGIN_FAILED.
        assertTrue(login(null).isFinishing());
        assertFalse(PFFacebook.isLoggedIn());
        assertEquals(Arrays.asList("PFFacebookSessionStatusCallback.loginCompleted(CLOSED_LOGIN_FAILED)"), received());
    }

    @Test
    public void logoutAndCloseSessionEndTheLogin() throws Exception {
        PFFacebook.logout();
        PFFacebook.closeSession();
        login(Collections.emptyMap());
        assertTrue(PFFacebook.isLoggedIn());
        PFFacebook.logout();
        assertFalse(PFFacebook.isLoggedIn());
        login(Collections.emptyMap());
        PFFacebook.closeSession();
        assertFalse(PFFacebook.isLoggedIn());
        // Logout with no session sends only logoutCompleted, and closeSession with none sends
        // nothing. With a session, logout sends CLOSED and then logoutCompleted, while
        // closeSession sends only CLOSED.
        assertEquals(Arrays.asList("PFFacebook.logoutCompleted()", OPENED, CLOSED, "PFFacebook.logoutCompleted()", OPENED, CLOSED), received());
    }

    @Test
    public void loginThenUserAndFriendsDataReachTheGame() throws Exception {
        PFFacebook.requestUserData();
        PFFacebook.requestFriendsData();
        // Before login, both requests fail at once.
        assertEquals(Arrays.asList("PFFacebook.userDataFail()", "PFFacebook.friendsDataFail()"), received());

        // Graph paths map to their response JSON, and the user and friends data reach the engine
        // unchanged.
        assertTrue(login(Map.of("me", "{\"id\":\"7\"}", "me/friends", "{\"data\":[{\"id\":\"8\"}]}")).isFinishing());
        assertTrue(PFFacebook.isLoggedIn());
        PFFacebook.requestUserData();
        PFFacebook.requestFriendsData();
        assertEquals(Arrays.asList(OPENED, "PFFacebook.userDataOk({\"id\":\"7\"})",
                "PFFacebook.friendsDataOk({\"data\":[{\"id\":\"8\"}]})"), received());
    }

    @Test
    public void fqlResultComesBackWithTheQueryId() throws Exception {
        // Only the first query has a response: it succeeds with its query id 5, and the second
        // fails with no id.
        login(Map.of("/fql?q=SELECT uid FROM user", "{\"data\":[]}"));
        PFFacebook.requestFQLQuery("SELECT uid FROM user", 5);
        PFFacebook.requestFQLQuery("SELECT nothing", 6);
        assertEquals(Arrays.asList(OPENED, "PFFacebook.fqlQueryOk(5, {\"data\":[]})", "PFFacebook.fqlQueryFail()"), received());
    }

    @Test
    public void storyOutcomesReachTheGame() throws Exception {
        login(Collections.emptyMap());
        Bundle posted = new Bundle();
        posted.putString("post_id", "7_1");
        PFFacebook.postStory("http://link", "pic", "Diner", "caption", "desc");
        // A result bundle with a post_id reports OK.
        dialog().complete(posted, null);
        PFFacebook.postStoryToFriend("8", "http://link", "pic", "Diner", "caption", "desc");
        // Cancelling the dialog reports CLOSED.
        dialog().cancel();
        PFFacebook.postStory("http://link", "pic", "Diner", "caption", "desc");
        // Completing with a bundle that has no post_id reports CANCELLED.
        dialog().complete(new Bundle(), null);
        PFFacebook.postStoryToFriend("8", "http://link", "pic", "Diner", "caption", "desc");
        // Completing with an error reports FAIL.
        dialog().complete(null, new FacebookException("Network error"));
        assertEquals(Arrays.asList(OPENED, "PFFacebook.postStoryCompleted(POST_STORY_OK)", "PFFacebook.postStoryCompleted(POST_STORY_CLOSED)",
                "PFFacebook.postStoryCompleted(POST_STORY_CANCELLED)", "PFFacebook.postStoryCompleted(POST_STORY_FAIL)"), received());
    }

    @Test
    public void inviteSendsTheChosenRecipientsIds() throws Exception {
        login(Collections.emptyMap());
        Bundle sent = new Bundle();
        sent.putString("request", "99");
        sent.putString("to[0]", "11");
        sent.putString("to[1]", "12");
        // Only the to[i] values are passed on, in order; the request id 99 is not.
        PFFacebook.sendInvite(null, "Come eat", "Diner");
        dialog().complete(sent, null);
        assertEquals(Arrays.asList(OPENED, "PFFacebook.sendInviteCompleted(SEND_INVITE_OK, [11, 12])"), received());
    }

    @Test
    public void publishPermissionsRefusedGrantedAndHeld() throws Exception {
        login(Collections.emptyMap());
        PFFacebook.requestPublishPermissions(PUBLISH);
        // A cancelled result leaves the permission missing and reports false with the cancel
        // message.
        FacebookGlu.onActivityResult(PFFacebook.REQUEST_PUBLISH_PERMISSIONS_ACTIVITY_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertFalse(PFFacebook.havePermissions(PUBLISH));
        PFFacebook.requestPublishPermissions(PUBLISH);
        FacebookGlu.onActivityResult(PFFacebook.REQUEST_PUBLISH_PERMISSIONS_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, null);
        assertTrue(PFFacebook.havePermissions(PUBLISH));
        // Each answered request sends OPENED before its outcome, which is why OPENED appears three
        // times.
        assertEquals(Arrays.asList(OPENED, OPENED,
                "PFFacebook.onRequestPublishPermissionsComplete([publish_actions], false, User canceled log in.)", OPENED,
                "PFFacebook.onRequestPublishPermissionsComplete([publish_actions], true, null)"), received());
        // With the permission already held, a new request answers true at once, with no activity
        // result needed.
        PFFacebook.requestPublishPermissions(PUBLISH);
        assertEquals(Arrays.asList("PFFacebook.onRequestPublishPermissionsComplete([publish_actions], true, null)"), received());
    }

    @Test
    public void openGraphPostReportsSuccessOrFailure() throws Exception {
        login(Map.of("me/diner:serve", "{\"id\":\"3\"}"));
        // Only the path given a response succeeds; the other fails with an Unknown path message.
        // Both callbacks echo the path and the parameters as key, value.
        PFFacebook.doOpenGraphPost("me/diner:serve", Map.of("dish", "pie"));
        PFFacebook.doOpenGraphPost("me/diner:burn", Map.of("dish", "pie"));
        assertEquals(Arrays.asList(OPENED, "PFFacebook.onOpenGraphPostComplete(me/diner:serve, [dish, pie], true, null)",
                "PFFacebook.onOpenGraphPostComplete(me/diner:burn, [dish, pie], false, Unknown path: me/diner:burn)"), received());
    }
}
