package com.lormetro.pfgamelibsx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.FacebookException;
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PFFacebookTest {

    private static final String[] PUBLISH = {"publish_actions"};

    @Before
    public void setUp() {
        Robolectric.buildActivity(Cocos2dxActivity.class).setup();
        Session.setActiveSession(null);
        GameEngine.clear();
    }

    /** The user logs in at the login screen, whose answer comes back through the activity result. */
    private static void login(Map<String, String> graph, String... permissions) {
        Session.openActiveSession(Cocos2dxHelper.getContext(), null, graph, permissions);
        FacebookGlu.onActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, null);
    }

    /** What the engine received once the UI thread and then the GL thread have run. */
    private static List<String> received() throws InterruptedException {
        List<String> calls = EngineRecord.received();
        GameEngine.clear();
        return calls;
    }

    private static WebDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (WebDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void loginEndIsReportedAndLoginActivityClosed() throws Exception {
        Activity loginActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Session.openActiveSession(Cocos2dxHelper.getContext(), new PFFacebookSessionStatusCallback(loginActivity), Collections.emptyMap());
        assertFalse(PFFacebook.isLoggedIn());
        FacebookGlu.onActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, null);
        assertTrue(PFFacebook.isLoggedIn());
        assertTrue(loginActivity.isFinishing());

        Session.openActiveSession(Cocos2dxHelper.getContext(), new PFFacebookSessionStatusCallback(null), Collections.emptyMap());
        FacebookGlu.onActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("PFFacebookSessionStatusCallback.loginCompleted(OPENED)",
                "PFFacebookSessionStatusCallback.loginCompleted(CLOSED_LOGIN_FAILED)"), received());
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
        assertEquals(Arrays.asList("PFFacebook.logoutCompleted()", "PFFacebook.logoutCompleted()"), received());
    }

    @Test
    public void userAndFriendsDataReachTheGame() throws Exception {
        PFFacebook.requestUserData();
        PFFacebook.requestFriendsData();
        assertEquals(Arrays.asList("PFFacebook.userDataFail()", "PFFacebook.friendsDataFail()"), received());

        login(Map.of("me", "{\"id\":\"7\"}", "me/friends", "{\"data\":[{\"id\":\"8\"}]}"));
        PFFacebook.requestUserData();
        PFFacebook.requestFriendsData();
        assertEquals(Arrays.asList("PFFacebook.userDataOk({\"id\":\"7\"})",
                "PFFacebook.friendsDataOk({\"data\":[{\"id\":\"8\"}]})"), received());
    }

    @Test
    public void fqlResultComesBackWithTheQueryId() throws Exception {
        login(Map.of("/fql?q=SELECT uid FROM user", "{\"data\":[]}"));
        PFFacebook.requestFQLQuery("SELECT uid FROM user", 5);
        PFFacebook.requestFQLQuery("SELECT nothing", 6);
        assertEquals(Arrays.asList("PFFacebook.fqlQueryOk(5, {\"data\":[]})", "PFFacebook.fqlQueryFail()"), received());
    }

    @Test
    public void storyOutcomesReachTheGame() throws Exception {
        login(Collections.emptyMap());
        Bundle posted = new Bundle();
        posted.putString("post_id", "7_1");
        PFFacebook.postStory("http://link", "pic", "Diner", "caption", "desc");
        dialog().complete(posted, null);
        PFFacebook.postStoryToFriend("8", "http://link", "pic", "Diner", "caption", "desc");
        dialog().cancel();
        PFFacebook.postStory("http://link", "pic", "Diner", "caption", "desc");
        dialog().complete(new Bundle(), null);
        PFFacebook.postStoryToFriend("8", "http://link", "pic", "Diner", "caption", "desc");
        dialog().complete(null, new FacebookException("Network error"));
        assertEquals(Arrays.asList("PFFacebook.postStoryCompleted(POST_STORY_OK)", "PFFacebook.postStoryCompleted(POST_STORY_CLOSED)",
                "PFFacebook.postStoryCompleted(POST_STORY_CANCELLED)", "PFFacebook.postStoryCompleted(POST_STORY_FAIL)"), received());
    }

    @Test
    public void inviteSendsTheChosenRecipientsIds() throws Exception {
        login(Collections.emptyMap());
        Bundle sent = new Bundle();
        sent.putString("request", "99");
        sent.putString("to[0]", "11");
        sent.putString("to[1]", "12");
        PFFacebook.sendInvite(null, "Come eat", "Diner");
        dialog().complete(sent, null);
        assertEquals(Arrays.asList("PFFacebook.sendInviteCompleted(SEND_INVITE_OK, [11, 12])"), received());
    }

    @Test
    public void publishPermissionsRefusedGrantedAndHeld() throws Exception {
        Session.openActiveSession(Cocos2dxHelper.getContext(), null, Collections.emptyMap());
        PFFacebook.requestPublishPermissions(PUBLISH);
        FacebookGlu.onActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, null);
        PFFacebook.requestPublishPermissions(PUBLISH);
        FacebookGlu.onActivityResult(PFFacebook.REQUEST_PUBLISH_PERMISSIONS_ACTIVITY_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertFalse(PFFacebook.havePermissions(PUBLISH));
        PFFacebook.requestPublishPermissions(PUBLISH);
        FacebookGlu.onActivityResult(PFFacebook.REQUEST_PUBLISH_PERMISSIONS_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, null);
        assertTrue(PFFacebook.havePermissions(PUBLISH));
        assertEquals(Arrays.asList(
                "PFFacebook.onRequestPublishPermissionsComplete([publish_actions], false, Session is not open or has a request pending)",
                "PFFacebook.onRequestPublishPermissionsComplete([publish_actions], false, User canceled log in.)",
                "PFFacebook.onRequestPublishPermissionsComplete([publish_actions], true, null)"), received());
        PFFacebook.requestPublishPermissions(PUBLISH);
        assertEquals(Arrays.asList("PFFacebook.onRequestPublishPermissionsComplete([publish_actions], true, null)"), received());
    }

    @Test
    public void openGraphPostReportsSuccessOrFailure() throws Exception {
        login(Map.of("me/diner:serve", "{\"id\":\"3\"}"));
        PFFacebook.doOpenGraphPost("me/diner:serve", Map.of("dish", "pie"));
        PFFacebook.doOpenGraphPost("me/diner:burn", Map.of("dish", "pie"));
        assertEquals(Arrays.asList("PFFacebook.onOpenGraphPostComplete(me/diner:serve, [dish, pie], true, null)",
                "PFFacebook.onOpenGraphPostComplete(me/diner:burn, [dish, pie], false, Unknown path: me/diner:burn)"), received());
    }
}
