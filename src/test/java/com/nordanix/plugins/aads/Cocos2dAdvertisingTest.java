/*
 * Exercises the advertising plugin through its public calls and its onResume and onActivityResult
 * hooks. It covers interstitial routing by placement, per-network show intervals driven by the
 * main looper's clock, PlayHaven rewards and purchases, offer walls, rewarded videos falling
 * through the networks, and the video offers screen. Every result the plugin sends to the game is
 * read from the engine's record, filtered to the plugin's own calls. The plugin reads its settings
 * when it is built, so tests change a setting only around construction and restore it straight
 * after.
 */
package com.nordanix.plugins.aads;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.chartboost.sdk.Chartboost;
import com.facebook.ads.InterstitialAd;
import com.flurry.android.FlurryAds;
import com.jirbo.adcolony.AdColony;
import com.nordanix.plugins.Cocos2dPlatformEnvironment;
import com.nordanix.plugins.aads.playhaven.PlayHavenGlu;
import com.nordanix.plugins.aads.video.VideoAdsActivity;
import com.nordanix.plugins.ajavatools.AJTUtil;
import com.nordanix.plugins.ajavatools.AJavaTools;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.data.Purchase;
import com.playhaven.android.data.Reward;
import com.playhaven.android.req.PurchaseTrackingRequest;
import com.playhaven.android.view.FullScreen;
import com.playhaven.android.view.PlayHavenView.DismissType;
import com.sponsorpay.publisher.OfferWallActivity;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.tapjoy.TJEvent;
import com.tapjoy.TapjoyConnect;
import com.trialpay.android.base.TrialpayManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.EngineRecord;
import org.cocos2dx.lib.GameEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * The advertising plugin as the native game drives it: built as PluginManager builds it, called
 * on its public methods and lifecycle, with the ad networks' stand-ins holding only the ads each
 * test gives them.
 */
@RunWith(RobolectricTestRunner.class)
public class Cocos2dAdvertisingTest {

    /**
     * Prefix of every reward call. 7 is the id given to the plugin in create, and it comes back as
     * the first argument of all its calls.
     */
    private static final String REWARD = "Cocos2dAdvertising.onRewardReceived(7, ";

    private Activity mActivity;
    private Cocos2dAdvertising mAds;

    @Before
    public void setUp() {
        // mActivity is where the plugin's activity starts are recorded, so later checks read them
        // from its shadow.
        mActivity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        AJavaTools.init(new Cocos2dPlatformEnvironment(), null, false);
        // Runs before every test, so that received, which tests compare as an exact list, starts
        // from this test's calls.
        GameEngine.clear();
    }

    @After
    public void tearDown() {
        // Tests that destroy the plugin themselves set the field to null so it is not destroyed
        // twice.
        if (mAds != null) {
            mAds.destroy();
        }
    }

    private Cocos2dAdvertising create() {
        Cocos2dPlatformEnvironment env = new Cocos2dPlatformEnvironment();
        // create always overwrites mAds, so a test that builds a second plugin must destroy the
        // first one itself.
        mAds = new Cocos2dAdvertising(new AAdsFactory(env), env, AJTUtil.getProperties(), false, 7);
        return mAds;
    }

    /** Creates the plugin with another offer wall setting, restoring the setting. */
    private Cocos2dAdvertising createWithOfferWall(String advertizer) {
        // put returns the old value, which finally puts back even if construction throws; the
        // plugin built in between keeps the setting it read.
        String old = AJTUtil.getProperties().put("OFFER_WALL_ADVERTIZER", advertizer);
        try {
            return create();
        } finally {
            AJTUtil.getProperties().put("OFFER_WALL_ADVERTIZER", old);
        }
    }

    /** What the game received from the plugin, once the GL thread has run what was posted. */
    private static List<String> received() throws InterruptedException {
        List<String> ads = new ArrayList<String>();
        // Keeps only the plugin's calls, in the order the engine received them, so other engine
        // traffic cannot break the exact list comparisons.
        for (String call : EngineRecord.received()) {
            if (call.startsWith("Cocos2dAdvertising.")) {
                ads.add(call);
            }
        }
        return ads;
    }

    private IntentForResult nextShown() {
        // The plugin may post its activity starts, so the main looper is idled first; null means
        // nothing was started for a result.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mActivity).getNextStartedActivityForResult();
    }

    private static View view(Activity activity, String id) {
        // Looks the id up by name at run time; a name with no matching view gives null, which the
        // closed-screen test relies on.
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    @Test
    public void interstitialsGoWhereTheSettingsRouteThemShowOnlyAdsThatAreThereAndKeepFacebooksInterval() {
        Cocos2dAdvertising ads = create();
        // level_end is a Facebook placement, app_launch a Tapjoy one, the rest PlayHaven and Chartboost.
        String[] placements = { "level_end", "app_launch", "main_menu" };
        for (String placement : placements) {
            ads.showInterstitial(placement);
        }
        // With no network holding content, nothing may be shown anywhere: no activity, no Facebook
        // or Chartboost show and no Tapjoy show of app_launch.
        assertNull(nextShown());
        assertEquals(0, InterstitialAd.shown().size() + Chartboost.shown().size());
        assertTrue(!TapjoyConnect.shown().contains("app_launch"));

        InterstitialAd.fill("placeholder-facebook-placement");
        TJEvent.addContent("app_launch", 0);
        PlayHaven.addContent("main_menu");
        for (String placement : placements) {
            // Chartboost has every placement cached, yet only main_menu shows there, because the
            // other two are routed to Facebook and Tapjoy.
            Chartboost.cacheInterstitial(placement);
            ads.showInterstitial(placement);
        }
        // PlayHaven shows main_menu as its full-screen activity, tagged with the placement, and it
        // is the only activity started.
        IntentForResult shown = nextShown();
        assertEquals(asList("placeholder-facebook-placement"), InterstitialAd.shown());
        assertTrue(TapjoyConnect.shown().contains("app_launch"));
        assertEquals(asList("main_menu"), Chartboost.shown());
        assertEquals(FullScreen.class.getName(), shown.intent.getComponent().getClassName());
        assertEquals("main_menu", shown.intent.getStringExtra("placementTag"));
        assertNull(nextShown());

        // Facebook shows level_end again only once its interval (20 minutes) has passed.
        InterstitialAd.fill("placeholder-facebook-placement");
        ads.showInterstitial("level_end");
        nextShown();
        // The refill alone does not bring a second show, so the count stays at 1 until the
        // looper's clock is moved on.
        assertEquals(1, InterstitialAd.shown().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        ads.showInterstitial("level_end");
        nextShown();
        assertEquals(2, InterstitialAd.shown().size());
    }

    @Test
    public void playHavenShowsAPlacementAgainOnlyAfterTheAdTimersInterval() {
        Cocos2dAdvertising ads = create();
        // Two contents are added so that the repeat can be refused only by the timer, not by a
        // lack of content.
        PlayHaven.addContent("pause_menu");
        PlayHaven.addContent("pause_menu");
        ads.showInterstitial("pause_menu");
        IntentForResult shown = nextShown();
        // Dismissing with Launch through onActivityResult closes the first show.
        ads.onActivityResult(mActivity, shown.requestCode, Activity.RESULT_OK,
                FullScreen.dismissed(shown.intent, DismissType.Launch, new ArrayList<Reward>()));

        ads.showInterstitial("pause_menu");
        assertNull(nextShown());
        // Ten seconds of looper time is enough for the interval to pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ads.showInterstitial("pause_menu");
        assertNotNull(nextShown());
    }

    @Test
    public void playHavenRewardsPurchaseRequestsAndCustomActionsReachTheGameAndPurchaseOutcomesPlayHaven() throws Exception {
        Cocos2dAdvertising ads = create();
        PlayHaven.addContent("daily_gift");
        PlayHaven.addContent("store_offer");
        ads.showInterstitial("daily_gift");
        IntentForResult gift = nextShown();
        // The Reward dismissal passes the coins reward on to the game, tagged as playhaven.
        ads.onActivityResult(mActivity, gift.requestCode, Activity.RESULT_OK,
                FullScreen.dismissed(gift.intent, DismissType.Reward, new ArrayList<Reward>(asList(new Reward("coins", 5)))));

        ads.showInterstitial("store_offer");
        IntentForResult offer = nextShown();
        Purchase gems = new Purchase();
        gems.setSKU("gems_pack");
        Purchase action = new Purchase();
        action.setSKU("com.nordanix.tapjoy");
        // An ordinary SKU becomes a purchase request, while the SKU com.nordanix.tapjoy is
        // reported as a custom action instead.
        ads.onActivityResult(mActivity, offer.requestCode, Activity.RESULT_OK,
                FullScreen.dismissed(offer.intent, DismissType.Purchase, new ArrayList<Purchase>(asList(gems, action))));

        assertEquals(asList(REWARD + "playhaven, coins, 5)",
                "Cocos2dAdvertising.onRequestPurchase(7, gems_pack)",
                "Cocos2dAdvertising.onCustomAction(7, com.nordanix.tapjoy)"), received());

        for (String outcome : new String[] { "buy", "cancel", "error" }) {
            // Each outcome the game reports is sent to PlayHaven as a tracking request: buy as
            // Bought, cancel as Cancelled and error as Error.
            PlayHavenGlu.reportResolution("gems_pack", 1, outcome);
        }
        assertEquals(asList("gems_pack Bought", "gems_pack Cancelled", "gems_pack Error"), PurchaseTrackingRequest.sent());
    }

    @Test
    public void theOfferWallIsTapjoysUnlessTheSettingsNameSponsorPay() {
        Cocos2dAdvertising ads = create();
        // Type 1 is the Tapjoy wall, used when the settings name no other; type 2 below is
        // SponsorPay.
        assertEquals(1, ads.getOfferWallType());
        ads.launchOfferWall();
        assertEquals(1, Collections.frequency(TapjoyConnect.shown(), "offerwall"));
        // Destroyed here because create replaces mAds and tearDown destroys only the last plugin.
        ads.destroy();

        ads = createWithOfferWall("sponsorpay");
        assertEquals(2, ads.getOfferWallType());
        ads.launchOfferWall();
        assertEquals(OfferWallActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        // The Tapjoy count stays at one, so the SponsorPay wall replaced Tapjoy instead of adding
        // to it.
        assertEquals(1, Collections.frequency(TapjoyConnect.shown(), "offerwall"));
    }

    @Test
    public void sponsorPayPaysTheCoinsOfEachNewTransactionOnceFromANewPlayersFirst() throws Exception {
        Cocos2dAdvertising ads = createWithOfferWall("sponsorpay");
        SponsorPayPublisher.addTransaction("t1", 40);
        // Each onResume asks SponsorPay for new coins. t1 pays 40, t2 pays 30 on the next resume,
        // and the third resume pays nothing because both have already been paid.
        ads.onResume();
        SponsorPayPublisher.addTransaction("t2", 30);
        ads.onResume();
        ads.onResume();
        assertEquals(asList(REWARD + "sponsorpay, hc, 40)", REWARD + "sponsorpay, hc, 30)"), received());
    }

    @Test
    public void aRewardedVideoComesFromTheFirstNetworkWithOneAndItsRewardReachesTheGame() throws Exception {
        Cocos2dAdvertising ads = create();
        // AdColony and Flurry have none; Tapjoy has one.
        TJEvent.addContent("bonus_video", 25);
        // Preloading and then showing goes through the networks in order and stops at the first
        // with a video; Tapjoy's 25 hc reward reaches the game.
        ads.preloadVideoAd("bonus_video");
        ads.showVideoAd("bonus_video");
        assertTrue(TapjoyConnect.shown().contains("bonus_video"));
        assertEquals(asList(REWARD + "tapjoy, hc, 25)"), received());
    }

    @Test
    public void aFailedVideoShowIsPassedOnAndTheNextShowTriesTheNetworksAgain() throws Exception {
        Cocos2dAdvertising ads = create();
        AdColony.addVideo("placeholder-adcolony-zone", 10);
        ads.preloadVideoAd("first");
        ads.preloadVideoAd("second");
        FlurryAds.addAd("placeholder-flurry-adspace");
        // AdColony's single 10 hc video serves this first show.
        ads.showVideoAd("first");
        // AdColony's one video is gone.
        ads.showVideoAd("second");
        // Three shows yield only two rewards. The first show of second gives none, and the repeat
        // tries the networks again and reaches Flurry, whose reward is 1 hc.
        ads.showVideoAd("second");
        // AdColony showed once, even though two placements were preloaded.
        assertEquals(asList("placeholder-adcolony-zone"), AdColony.shown());
        assertEquals(asList(REWARD + "adcolony, hc, 10)", REWARD + "flurry, hc, 1)"), received());
    }

    @Test
    public void videoPlacementsSharingTheFlurryAdSpaceEachGetTheirOwnAnswerAndReward() throws Exception {
        Cocos2dAdvertising ads = create();
        // Both placements use the same Flurry ad space; each gets a fresh ad and its own 1 hc
        // reward.
        for (String placement : new String[] { "continue", "daily_spin" }) {
            FlurryAds.addAd("placeholder-flurry-adspace");
            ads.showVideoAd(placement);
        }
        assertEquals(asList(REWARD + "flurry, hc, 1)", REWARD + "flurry, hc, 1)"), received());
    }

    @Test
    public void theVideoOffersScreenListsWhatIsThereAndPlaysAVideoAndCloses() throws Exception {
        create().launchVideoAdsScreen();
        // launchVideoAdsScreen starts VideoAdsActivity, which is built here from the started
        // intent as the system would build it.
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        VideoAdsActivity screen = Robolectric.buildActivity(VideoAdsActivity.class, intent).setup().get();

        // offerwall_0 is the first offer wall button; the screen's buttons are found by resource
        // name.
        Button wall = (Button) view(screen, "video_ads_button_offerwall_0");
        Button watch = (Button) view(screen, "video_ads_button_watch_video");
        // U+FFFC is the object replacement character, marking where a non-text object sits inside
        // the button text.
        assertEquals("FREE CREDITS \uFFFC FOR TRYING OFFERS", wall.getText().toString());
        assertEquals("WATCH A VIDEO FOR CREDITS \uFFFC", watch.getText().toString());

        TJEvent.addContent("videoads", 15);
        // Tapping watch plays Tapjoy's videoads content; the 15 credits are both shown in a toast
        // and sent to the game.
        watch.performClick();
        assertTrue(ShadowToast.showedToast("You received 15 \uFFFC"));
        assertEquals(asList(REWARD + "tapjoy, hc, 15)"), received());

        screen.onBackPressed();
        // Back closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void trialPayIsTheVideoOffersScreensSecondOfferWallAndItsBalanceReachesTheGame() throws Exception {
        create().launchVideoAdsScreen();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        VideoAdsActivity screen = Robolectric.buildActivity(VideoAdsActivity.class, intent).setup().get();
        // The second offer wall button opens TrialPay at the plugin's touchpoint.
        view(screen, "video_ads_button_offerwall_1").performClick();

        TrialpayManager trialPay = TrialpayManager.getInstance(mActivity);
        assertEquals(asList("placeholder-trialpay-touchpoint"), trialPay.shown());
        // A balance added for the touchpoint reaches the game as a reward naming trialpay and the
        // touchpoint.
        trialPay.addBalance("placeholder-trialpay-touchpoint", 40);
        assertEquals(asList(REWARD + "trialpay, placeholder-trialpay-touchpoint, 40)"), received());
    }

    @Test
    public void theVideoOffersScreenClosesAtOnceWhenTheAdsAreGone() {
        create().launchVideoAdsScreen();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        // Destroying the plugin before the screen is created leaves the screen nothing to show.
        mAds.destroy();
        mAds = null;
        // The screen is only created, not started, because it finishes during onCreate without
        // setting up its views.
        VideoAdsActivity screen = Robolectric.buildActivity(VideoAdsActivity.class, intent).create().get();
        assertTrue(screen.isFinishing());
        assertNull(view(screen, "video_ads_button_watch_video"));
    }

    @Test
    public void withNoOfferWallTheScreenIsSkippedAndTheVideoShown() throws Exception {
        // Both settings are changed only while this plugin is built, and restored straight after.
        String touchpoint = AJTUtil.getProperties().put("AADS_TRIALPAY_TOUCHPOINT", "");
        Cocos2dAdvertising ads = createWithOfferWall("none");
        AJTUtil.getProperties().put("AADS_TRIALPAY_TOUCHPOINT", touchpoint);
        TJEvent.addContent("default", 5);
        ads.launchVideoAdsScreen();
        // No screen is started; the launch shows the default video directly and pays Tapjoy's 5.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertEquals(asList(REWARD + "tapjoy, hc, 5)"), received());
    }
}
