package com.nordanix.plugins.aads.gifting;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;

import com.nordanix.plugins.Cocos2dPlatformEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Gifting as the native game drives it, against the gifting server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GiftingTest {

    /** What the game's callbacks received. */
    private final BlockingQueue<String> game = new LinkedBlockingQueue<>();
    private final Gifting.Callbacks callbacks = new Gifting.Callbacks() {
        public void onGiftingSuccess(String message) { game.add("success " + message); }
        public void onGiftingFailure(String message) { game.add("failure " + message); }
        public void onCampaignClicked(String campaignName) { game.add("clicked " + campaignName); }
        public void onCloseGifting() { game.add("closed"); }
    };
    private Activity mGame;
    private GiftingServer mServer;

    @Before
    public void setUp() {
        mGame = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Gifting.destroy();
        mServer.stop();
    }

    private void init(boolean https) throws Exception {
        mServer = new GiftingServer(https);
        Gifting.init(new Cocos2dPlatformEnvironment(), callbacks, mServer.url(), "Debug");
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The game launches gifting; returns the screen once it shows the campaign 7. */
    private ActivityController<GiftingActivity> launch() throws Exception {
        Gifting.launch();
        ActivityController<GiftingActivity> screen = Robolectric.buildActivity(GiftingActivity.class,
                shadowOf(mGame).getNextStartedActivity()).setup();
        until(() -> screen.get().findViewById(7) != null);
        return screen;
    }

    @Test
    public void launchShowsTheListedCampaignsAndTellsTheGameWhenClosed() throws Exception {
        init(false);
        mServer.campaign(7, "Spring");
        mServer.campaign(8, "Summer");
        ActivityController<GiftingActivity> screen = launch();
        assertEquals("Debug", mServer.requests.poll().getString("build"));
        assertTrue(screen.get().findViewById(8) instanceof ImageButton);

        screen.get().findViewById(8).performClick();
        assertEquals("clicked Summer", game.poll());
        screen.pause().stop().destroy();
        assertEquals("closed", game.poll());
    }

    private String redeem(GiftingActivity screen, String code) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        ((EditText) screen.findViewById(69)).setText(code);
        screen.findViewById(79).performClick();
        until(() -> ShadowToast.shownToastCount() > toasts);
        return game.poll() + " / " + ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void redeemingACodeGivesTheRewardToTheGame() throws Exception {
        init(false);
        mServer.campaign(7, "Spring");
        mServer.codes.put("GIFT-100", "coins|100");
        GiftingActivity screen = launch().get();
        screen.findViewById(7).performClick();
        game.clear();

        assertEquals("failure null|-6|gifting_null_code|null / Please enter a code.", redeem(screen, ""));
        assertEquals("success GIFT-100|Spring|coins|100|null / Code redeemed: you received 100!",
                redeem(screen, "GIFT-100"));
        mServer.requests.poll(); // the campaign list
        JSONObject sent = mServer.requests.poll();
        assertEquals("GIFT-100", sent.getString("code"));
        assertEquals(7, sent.getLong("campaign"));
    }

    @Test
    public void failedQueriesAndRedeemsTakeTheErrorPaths() throws Exception {
        init(false);
        GiftingActivity screen = Robolectric.buildActivity(GiftingActivity.class).setup().get();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null); // no campaigns listed
        assertEquals("No gift campaigns are running right now.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        mServer.used.add("OLD-1");
        mServer.codes.put("ODD-1", "coins|many");
        String[][] cases = {{"OLD-1", "-1|gifting_code_used"}, {"NOPE", "-2|gifting_invalid_code"},
                {"ODD-1", "-7|gifting_connection_to_server_failed"}};
        for (String[] c : cases) {
            new Redeem(screen).sendActiveCode(c[0], 7);
            assertEquals("failure " + c[0] + "|" + c[1] + "|null", game.poll(10, SECONDS));
        }

        // A request with no body is answered at once with an empty reply.
        String[] reply = {null};
        new Http().Query(mServer.url(), "", result -> reply[0] = result, screen);
        assertEquals("", reply[0]);
    }

    @Test
    public void markUsedAndPingsReachTheServerOverHttps() throws Exception {
        init(true);
        SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier hosts = HttpsURLConnection.getDefaultHostnameVerifier();

        Gifting.setGWalletID("wallet-1");
        Gifting.markUsed("GIFT-9");
        JSONObject used = mServer.requests.poll(10, SECONDS);
        assertEquals("GIFT-9 wallet-1 g true", used.getString("code") + " " + used.getString("id") + " "
                + used.getString("idtype") + " " + used.getBoolean("used"));
        Gifting.massPingServer();
        for (int i = 0; i < 10; i++) {
            assertEquals(1, mServer.requests.poll(10, SECONDS).getInt("campaign"));
        }
        assertNull(mServer.requests.poll());
        // The app's other https connections keep the system's trust and host checks.
        assertSame(sockets, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(hosts, HttpsURLConnection.getDefaultHostnameVerifier());
    }
}
