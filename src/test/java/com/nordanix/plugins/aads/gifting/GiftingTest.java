/*
 * Drives gifting end to end: start() launches the local gifting server and writes a settings file
 * that points the game at it, launch() opens the gifting screen the way the game does, and until()
 * polls a condition while idling the main looper. Assertions then read two records: the calls that
 * reached the engine, filtered by received(), and the decrypted requests the server queued, polled
 * in arrival order. tearDown undoes both and deletes the settings file, so the next test starts
 * from the packaged settings.
 */
package com.nordanix.plugins.aads.gifting;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.lormetro.dinerdashx.DinerDashX;
import com.nordanix.plugins.ajavatools.AJTUtil;
import com.nordanix.plugins.ajavatools.SettingsFile;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.cocos2dx.lib.EngineRecord;
import org.cocos2dx.lib.GameEngine;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Gifting as the running game drives it (Gifting's statics), against the gifting server's
 * stand-in; what reaches the game is read from the engine record.
 */
@RunWith(RobolectricTestRunner.class)
public class GiftingTest {

    /**
     * Common start of every failure callback; each test appends the rest of the arguments it
     * expects.
     */
    private static final String FAILURE = "Cocos2dAdvertising.onGiftingFailure(0, ";

    private final Application app = RuntimeEnvironment.getApplication();
    private GiftingServer mServer;
    private ActivityController<DinerDashX> mGame;

    @After
    public void tearDown() {
        mGame.pause().stop().destroy();
        mServer.stop();
        // Removes the settings copy so later tests fall back to the resource settings.
        app.getFileStreamPath("properties-1.dat").delete();
    }

    /**
     * Starts the server's stand-in, then the game with the settings naming that server, as the
     * launcher leaves them when it has downloaded newer ones.
     */
    private void start(boolean https) throws Exception {
        mServer = new GiftingServer(https);
        Properties settings = new Properties();
        // Starts from the settings the game would load anyway and overrides only the server URL,
        // then stores them in the encrypted file the launcher leaves; the file is written before
        // the activity is built, so the game starts with it.
        settings.putAll(AJTUtil.getProperties(app));
        settings.setProperty("AADS_GIFTING_SERVER_URL", mServer.url());
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        settings.store(text, null);
        Files.write(app.getFileStreamPath("properties-1.dat").toPath(), SettingsFile.encrypt(text.toByteArray()));
        // Drops engine calls left by earlier tests so received() sees only this game's.
        GameEngine.clear();
        mGame = Robolectric.buildActivity(DinerDashX.class).setup();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // At most 400 passes of 25 ms, about ten seconds; each pass idles the main looper so
        // callbacks posted from network threads run, and the final assertion fails if the
        // condition never held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The game launches gifting; returns the screen it started. */
    private ActivityController<GiftingActivity> launch() {
        Gifting.launch();
        // Idling runs the start request the game posted, so the next started activity is the
        // gifting screen's intent.
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(GiftingActivity.class, shadowOf(mGame.get()).getNextStartedActivity()).setup();
    }

    /** What the game received from gifting. */
    private static List<String> received() throws InterruptedException {
        List<String> gifting = new ArrayList<>();
        for (String call : EngineRecord.received()) {
            // Keeps gifting, campaign and close callbacks and drops every other engine call.
            if (call.matches("Cocos2dAdvertising\\.on(Gifting|Campaign|Close).*")) {
                gifting.add(call);
            }
        }
        return gifting;
    }

    @Test
    public void launchShowsTheCampaignsListedOverHttpsWithTheirBannersAndTellsTheGameOfAClickAndTheClose() throws Exception {
        start(true);
        mServer.campaign(51, "Spring");
        mServer.campaign(52, "Summer");
        // The partial entry is listed but never awaited; the test waits only for the two complete
        // campaigns to appear.
        mServer.campaigns.put(new JSONObject().put("id", 53).put("name", "Autumn")); // an entry lacking fields
        ActivityController<GiftingActivity> screen = launch();
        until(() -> screen.get().findViewById(51) != null && screen.get().findViewById(52) != null);
        // The first logged request is the campaign list, which carries the build name.
        assertEquals("Release", mServer.requests.poll().getString("build"));

        screen.get().findViewById(52).performClick();
        screen.pause().stop().destroy();
        assertEquals(List.of("Cocos2dAdvertising.onCampaignClicked(0, Summer)", "Cocos2dAdvertising.onCloseGifting(0)"),
                received());
    }

    @Test
    public void aScreenClosedBeforeTheCampaignsArriveShowsNoAlert() throws Exception {
        start(false);
        // Holding the server's monitor blocks its synchronized handler, so the campaign reply
        // cannot arrive before the screen is destroyed.
        synchronized (mServer) { // the server answers once the screen is closed
            launch().pause().stop().destroy();
        }
        // The request is queued inside the handler, so this waits until the server has run; the
        // sleep and idle then give the late reply time to reach the closed screen.
        until(() -> !mServer.requests.isEmpty());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Redeems the code on the screen; returns the toast it shows. */
    private static String redeem(GiftingActivity screen, String code) throws Exception {
        // Counting toasts first lets the wait notice a new toast even when its text repeats an
        // earlier one.
        int toasts = ShadowToast.shownToastCount();
        ((EditText) screen.findViewById(69)).setText(code);
        screen.findViewById(79).performClick();
        until(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aValidCodesRewardReachesTheGameAndOtherCodesTheirErrors() throws Exception {
        start(false);
        mServer.campaign(7, "Spring");
        mServer.codes.put("GIFT-100", "coins|100");
        mServer.codes.put("ODD-1", "coins|many");
        mServer.used.add("OLD-1");
        shadowOf(mGame.get().getSystemService(TelephonyManager.class)).setSimCountryIso("US");
        assertEquals("us", Gifting.getCurrentCountryISO());
        GiftingActivity screen = launch().get();
        until(() -> screen.findViewById(7) != null);
        screen.findViewById(7).performClick();

        // Each code leads to a different outcome: an empty entry is refused on the device, OLD-1
        // is in the server's used set, NOPE is not listed, and ODD-1 gets an OK whose amount is
        // not a number, which the expected list shows reported as a connection failure.
        assertEquals("Please enter a code.", redeem(screen, ""));
        redeem(screen, "OLD-1");
        redeem(screen, "NOPE");
        redeem(screen, "ODD-1");
        assertEquals("Code redeemed: you received 100!", redeem(screen, "GIFT-100"));
        assertEquals(List.of("Cocos2dAdvertising.onCampaignClicked(0, Spring)", FAILURE + "null|-6|gifting_null_code|us)",
                FAILURE + "OLD-1|-1|gifting_code_used|us)", FAILURE + "NOPE|-2|gifting_invalid_code|us)",
                FAILURE + "ODD-1|-7|gifting_connection_to_server_failed|us)",
                "Cocos2dAdvertising.onGiftingSuccess(0, GIFT-100|Spring|coins|100|us)"), received());
        // The empty code never reached the server: after the campaign list the next request is
        // OLD-1, carrying the clicked campaign 7 and the SIM country in lower case.
        mServer.requests.poll(); // the campaign list
        JSONObject sent = mServer.requests.poll();
        assertEquals("OLD-1 7 us", sent.getString("code") + " " + sent.getLong("campaign") + " " + sent.getString("country"));
    }

    @Test
    public void withNoCampaignsTheScreenSaysSoAndARequestWithNoBodyIsAnsweredAtOnce() throws Exception {
        start(false);
        GiftingActivity screen = launch().get();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No gift campaigns are running right now.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A one-slot array lets the lambda store the reply; it is checked right after the call,
        // with no wait.
        String[] reply = {null};
        new Http().Query(mServer.url(), "", result -> reply[0] = result, screen);
        assertEquals("", reply[0]);
    }

    @Test
    public void markUsedAndPingsReachTheServerOverHttps() throws Exception {
        start(true);
        // Saved before any gifting call so the end can show that the process-wide https defaults
        // were left as they were.
        SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier hosts = HttpsURLConnection.getDefaultHostnameVerifier();

        Gifting.setGWalletID("wallet-1");
        Gifting.markUsed("GIFT-9");
        JSONObject used = mServer.requests.poll(10, SECONDS);
        assertEquals("GIFT-9 wallet-1 g true", used.getString("code") + " " + used.getString("id") + " "
                + used.getString("idtype") + " " + used.getBoolean("used"));
        Gifting.massPingServer();
        // The mass ping is expected to send ten requests, each for campaign 1.
        for (int i = 0; i < 10; i++) {
            assertEquals(1, mServer.requests.poll(10, SECONDS).getInt("campaign"));
        }
        // A name the server's certificate does not carry is refused.
        CompletableFuture<String> reply = new CompletableFuture<>();
        // The reply is awaited with a timeout; an empty string and an empty request log show that
        // the handler never ran.
        new Http().Query(mServer.url().replace("127.0.0.1", "localhost"), "{}", reply::complete, app);
        assertEquals("", reply.get(10, SECONDS));
        assertNull(mServer.requests.poll());
        // The app's other https connections keep the system's trust and host checks.
        assertSame(sockets, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(hosts, HttpsURLConnection.getDefaultHostnameVerifier());
    }
}
