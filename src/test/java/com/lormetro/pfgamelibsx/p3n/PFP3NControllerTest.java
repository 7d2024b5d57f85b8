/*
 * Drives the P3N web overlay the way the engine does: present a web view, load its HTML, then act
 * on links through the view's client. Links relative to the page's base URL become engine calls or
 * store launches, and the overlay detaches when it is closed. Work the controller posts to the
 * main thread runs only when the test idles the main looper, so each step is followed by an idle
 * before its effect is checked.
 */
package com.lormetro.pfgamelibsx.p3n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.lormetro.dinerdashx.DinerDashX;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Locale;

import org.cocos2dx.lib.EngineRecord;
import org.cocos2dx.lib.GameEngine;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PFP3NControllerTest {

    private final ActivityController<DinerDashX> game = Robolectric.buildActivity(DinerDashX.class).setup();

    @After
    public void tearDown() {
        game.pause().stop().destroy();
    }

    /**
     * A zero position and size are enough here. The page and base URL are loaded by a second call,
     * and the view exists only after the posted work runs. The result is the first child of the
     * overlay fragment's root view, which is the web view.
     */
    private WebView present(String requestType) {
        PFP3NController.presentWebView(requestType, 0, 0, 0, 0);
        PFP3NController.loadHTMLAndBaseURL("<a href='close'>x</a>", "http://127.0.0.1/p3n/");
        shadowOf(Looper.getMainLooper()).idle();
        return (WebView) ((android.view.ViewGroup) PFP3NController.getInstance().getP3NView().getView()).getChildAt(0);
    }

    /**
     * Calls the client's override hook directly, as a tap on the link would; true means the
     * controller took the link instead of letting the view load it.
     */
    private static boolean click(WebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    @Test
    public void overlayShowsThePageAndItsLinksReachTheGame() throws Exception {
        GameEngine.clear();
        WebView view = present("pgaToBanner");
        assertTrue(view.isAttachedToWindow());
        assertEquals("<a href='close'>x</a>", shadowOf(view).getLastLoadDataWithBaseURL().data);

        // The close link resolves against the base URL. With request type pgaToBanner it records a
        // close metric, asks for a banner and reports the dismissal.
        assertTrue(click(view, "http://127.0.0.1/p3n/close"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EngineRecord.received().containsAll(java.util.List.of("PFNativeActivity.sendP3NMetric(Closed_P3N_Ad, pgaToBanner)",
                "PFNativeActivity.makeP3NRequest(banner)", "NativeCommunicator.nativeOnP3NFragmentDismissed()")));
        assertTrue(!view.isAttachedToWindow());

        view = present("banner");
        // The moregames link requests the more_games page at once, before any idle.
        assertTrue(click(view, "http://127.0.0.1/p3n/moregames"));
        assertTrue(EngineRecord.received().contains("PFNativeActivity.makeP3NRequest(more_games)"));
        shadowOf(Looper.getMainLooper()).idle();

        view = present("banner");
        PFP3NController.dismissWebView();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!view.isAttachedToWindow());
    }

    @Test
    public void clickOpensTheStorePageTheServerNamesAndNothingWhenItFails() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the click
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/click", exchange -> {
            byte[] body = "https://play.google.com/store/apps/details?id=com.example.othergame".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String clickUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/click?app=othergame";
        try {
            WebView view = present("pga");
            assertTrue(click(view, clickUrl));
            // The server answers with a Play Store web link, and the controller opens the matching
            // market URI; the fetch does not finish on the main thread, hence the polling wait.
            assertEquals("market://details?id=com.example.othergame", nextStarted(5000).getDataString());
        } finally {
            server.stop(0);
        }
        WebView view = PFP3NController.getInstance().getP3NView() != null ? present("pga") : null;
        // Once the server has stopped, the same click cannot be fetched, so no activity may start
        // within a second.
        click(view, clickUrl);
        assertNull(nextStarted(1000));
    }

    /**
     * Polls every 20 ms, idling the main looper so posted startActivity calls run, until an intent
     * appears or the time runs out; on timeout it returns null.
     */
    private Intent nextStarted(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Intent started;
        while ((started = shadowOf(game.get()).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return started;
    }

    @Test
    public void deviceQueriesAnswerFromTheDevice() {
        // Robolectric's default configuration is a portrait, phone-sized screen, and these answers
        // reflect it.
        assertEquals("portrait", PFP3NController.getDeviceOrientation());
        assertEquals(android.os.Build.VERSION.RELEASE, PFP3NController.getDeviceOSVersion());
        assertEquals("android", PFP3NController.getDeviceOS());
        assertEquals("phone", PFP3NController.getDeviceModel());
        assertEquals(game.get().getResources().getDisplayMetrics().widthPixels, PFP3NController.getDeviceWidth());
        assertEquals(game.get().getResources().getDisplayMetrics().heightPixels, PFP3NController.getDeviceHeight());
        assertEquals(Locale.getDefault().getLanguage(), PFP3NController.getLanguageCode());

        RuntimeEnvironment.setQualifiers("w600dp-h900dp"); // 3.75 x 5.625 inches at 160 dpi
        // Changing the qualifiers resizes the reported screen, and a screen this large counts as a
        // tablet.
        assertEquals("tablet", PFP3NController.getDeviceModel());
    }
}
