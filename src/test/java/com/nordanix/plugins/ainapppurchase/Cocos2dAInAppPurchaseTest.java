/*
 * Tests the purchase plugin through Cocos2dAInAppPurchase against two fakes: a bound Google
 * billing stub and the static PurchasingService. Each test connects through googlePlay() or
 * amazon(), which build the plugin with id 7 and wait for onConnected. It then calls the plugin as
 * the game would and waits with await() for the callback it expects, which clears the engine
 * record each time, so every wait sees only new calls. PurchasingService and the settings are
 * shared across tests, so tearDown destroys the plugin and restores every switch and list.
 */
package com.nordanix.plugins.ainapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.android.vending.billing.IInAppBillingService;
import com.nordanix.plugins.Cocos2dPlatformEnvironment;
import com.nordanix.plugins.ajavatools.AJTUtil;
import com.nordanix.plugins.ajavatools.AJavaTools;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.EngineRecord;
import org.cocos2dx.lib.GameEngine;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

/**
 * The purchase jobs, called as the native game calls them; what the game hears is what reaches
 * the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Cocos2dAInAppPurchaseTest {

    private Activity mActivity;
    private final Cocos2dPlatformEnvironment mEnv = new Cocos2dPlatformEnvironment();
    private Cocos2dAInAppPurchase mIap;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        // Initialised once the activity exists; clearing the engine drops calls from any earlier
        // test.
        AJavaTools.init(mEnv, null, false);
        GameEngine.clear();
    }

    @After
    public void tearDown() {
        mIap.destroy();
        // Resets the setting the Amazon tests change, along with PurchasingService's static lists
        // and switches.
        AJTUtil.getProperties().put("BUILD_TYPE", "google");
        PurchasingService.products.clear();
        PurchasingService.receipts.clear();
        PurchasingService.fulfilled.clear();
        PurchasingService.approve = false;
        PurchasingService.available = true;
    }

    @Test
    public void storeItemsAskedForReachTheGameFromEitherStore() throws Exception {
        googlePlay();
        mIap.queryStoreItems(new String[] { "gold", "silver" });
        assertEquals(List.of("Cocos2dAInAppPurchase.onQueryStoreItemsSuccessful(7, [gold, silver])"), await("onQueryStoreItemsSuccessful"));
        assertEquals("Gold", mIap.getTitle("gold"));
        assertEquals("$0.99", mIap.getPrice("gold"));
        // silver is unknown to the store: it is still named in the success call, but it has no
        // title.
        assertNull(mIap.getTitle("silver"));
        // The Google plugin is destroyed before connect() replaces mIap with an Amazon one.
        mIap.destroy();

        amazon();
        mIap.queryStoreItems(new String[] { "gold", "silver" });
        assertEquals(List.of("Cocos2dAInAppPurchase.onQueryStoreItemsSuccessful(7, [gold, silver])"), await("onQueryStoreItemsSuccessful"));
        assertEquals("Amazon gold", mIap.getTitle("gold"));
        assertEquals("$1.99", mIap.getPrice("gold"));
    }

    @Test
    public void googlePurchaseIsUnpaidAndAnApprovedOneFailsTheSignatureCheck() throws Exception {
        IInAppBillingService.Stub billing = googlePlay();
        mIap.requestPurchase("gold");
        // The billing stub was not told to approve, so the result it returns makes the plugin
        // report a cancellation.
        IntentSenderRequest screen = purchaseScreenAfter(null);
        mIap.onActivityResult(mActivity, screen.requestCode, billing.resultCode, billing.result);
        assertEquals(List.of("Cocos2dAInAppPurchase.onPurchaseCancelled(7, null)"), await("onPurchaseCancelled"));

        billing.approve = true;
        mIap.requestPurchase("gold");
        // Passing the first request makes the helper wait for a new purchase screen instead of
        // reusing the old one.
        mIap.onActivityResult(mActivity, purchaseScreenAfter(screen).requestCode, billing.resultCode, billing.result);
        // The approved purchase is stored under a token the stub made; it is read back to build
        // the expected message.
        String token = billing.purchases.keySet().iterator().next();
        assertEquals(List.of("Cocos2dAInAppPurchase.onPurchaseFailed(7, Receipt rejected: gold, " + token + ", gold, 0)"),
                await("onPurchaseFailed"));
        // A rejected purchase does not count toward payer status.
        assertFalse(mIap.isPayerUser());
    }

    @Test
    public void googlePurchaseNotInThePurchasedStateFailsInsteadOfThrowing() throws Exception {
        IInAppBillingService.Stub billing = googlePlay();
        JSONObject refunded = new JSONObject().put("productId", "gold").put("purchaseToken", "t1").put("purchaseState", 2);
        mIap.requestPurchase("gold");
        // With the result built by hand, a purchase in state 2 is reported as a failure naming
        // that state rather than throwing.
        mIap.onActivityResult(mActivity, 1001, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", refunded.toString()).putExtra("INAPP_DATA_SIGNATURE", ""));
        assertEquals(List.of("Cocos2dAInAppPurchase.onPurchaseFailed(7, Unsupported purchase state 2, null, gold, 0)"),
                await("onPurchaseFailed"));

        // The same purchase is then owned in the stub, and a second store, built through the
        // factory with a proxy for its callbacks, captures the arguments of whichever
        // onQueryOwnedItems call it makes.
        billing.purchases.put("t1", refunded);
        CompletableFuture<Object[]> owned = new CompletableFuture<>();
        AInAppPurchase store = new AInAppPurchaseFactory(mEnv).createAInAppPurchase((AInAppPurchase.Callbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { AInAppPurchase.Callbacks.class }, (proxy, method, args) -> {
                    if (method.getName().startsWith("onQueryOwnedItems")) {
                        owned.complete(args);
                    }
                    return null;
                }), AJTUtil.getProperties(), false, null);
        // Runs work the new store posted to the main thread before the query is made.
        shadowOf(Looper.getMainLooper()).idle();
        store.queryOwnedItems();
        Object[] result = owned.get(5, TimeUnit.SECONDS);
        store.destroy();
        // No owned items come back, and the state-2 purchase shows up in the second list as an
        // UnsupportedOperationException.
        assertTrue(((List<?>) result[0]).isEmpty());
        assertTrue(((List<?>) result[1]).get(0) instanceof UnsupportedOperationException);
    }

    @Test
    public void aPurchaseConfirmedJustBeforeTheGameClosesIsStillConsumed() throws Exception {
        IInAppBillingService.Stub billing = googlePlay();
        billing.purchases.put("t1", new JSONObject().put("productId", "gold").put("purchaseToken", "t1").put("purchaseState", 0));
        mIap.confirm("t1", "gold");
        // Destroy follows the confirm at once; the empty purchase map shows that the consumption
        // still completed.
        mIap.destroy();
        assertTrue(billing.purchases.isEmpty());
    }

    @Test
    public void amazonPurchaseIsUnpaidAndAnApprovedOneSucceedsThenIsFulfilled() throws Exception {
        amazon();
        mIap.requestPurchase("gold");
        assertEquals(List.of("Cocos2dAInAppPurchase.onPurchaseFailed(7, null, null, gold, 0)"), await("onPurchaseFailed"));

        PurchasingService.approve = true;
        mIap.requestPurchase("gold");
        // Index 0 is the receipt the approved purchase created, and its id is the token expected
        // in the callback.
        String token = PurchasingService.receipts.get(0).getReceiptId();
        assertEquals(List.of("Cocos2dAInAppPurchase.onPurchaseSuccessful(7, " + token + ", gold, {\"receiptId\":\"" + token
                + "\",\"sku\":\"gold\",\"itemType\":\"CONSUMABLE\",\"canceled\":false}, 0)"), await("onPurchaseSuccessful"));
        assertTrue(mIap.isPayerUser());
        mIap.confirm(token, "gold");
        // Confirming fulfils exactly that receipt, by its id.
        assertEquals(Set.of(token), PurchasingService.fulfilled);
    }

    @Test
    public void amazonRestoreGivesEntitlementsNotFulfilledOrCancelledConsumablesAndAFailedQueryIsReportedAsSuch() throws Exception {
        PurchasingService.receipts.add(new Receipt("r1", "castle", ProductType.ENTITLED, false));
        PurchasingService.receipts.add(new Receipt("r2", "gold", ProductType.CONSUMABLE, true));
        amazon();
        PurchasingService.approve = true;
        mIap.requestPurchase("gold");
        await("onPurchaseSuccessful");
        // Index 2 is the receipt of the purchase just made, after r1 and r2.
        mIap.confirm(PurchasingService.receipts.get(2).getReceiptId(), "gold");
        mIap.queryOwnedItems();
        // Only r1 comes back: r2 is cancelled and the new gold receipt is already fulfilled; the
        // last argument is 1 here, where the live purchase above had 0.
        assertEquals(List.of("Cocos2dAInAppPurchase.onPurchaseSuccessful(7, r1, castle, {\"receiptId\":\"r1\",\"sku\":\"castle\","
                + "\"itemType\":\"ENTITLED\",\"canceled\":false}, 1)"), await("onPurchaseSuccessful"));

        PurchasingService.available = false;
        mIap.queryOwnedItems();
        // With the store unavailable, the query failure is reported as such.
        assertEquals(List.of("Cocos2dAInAppPurchase.onQueryOwnedItemsFailed(7, null)"), await("onQueryOwnedItemsFailed"));
        // No purchase failure is reported in place of the query failure.
        assertTrue(heard("onPurchaseFailed").isEmpty());
    }

    /** Google Play with the stand-in billing service bound, and the game connected to it. */
    private IInAppBillingService.Stub googlePlay() throws Exception {
        IInAppBillingService.Stub billing = new IInAppBillingService.Stub(mActivity);
        billing.addItem("gold", "inapp", "Gold", "A bag of gold", "$0.99");
        // Binding the billing intent for Play's package now connects to the stub.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false); // as on Android
        connect(false);
        return billing;
    }

    /** The Amazon build (with logging on), connected. */
    private void amazon() throws Exception {
        AJTUtil.getProperties().put("BUILD_TYPE", "amazon");
        PurchasingService.products.put("gold", new Product("gold", ProductType.CONSUMABLE, "Amazon gold", "Gold", "$1.99"));
        connect(true);
    }

    private void connect(boolean debug) throws Exception {
        // 7 is passed as the plugin's last constructor argument and comes back as the first
        // argument of every callback.
        mIap = new Cocos2dAInAppPurchase(new AInAppPurchaseFactory(mEnv), mEnv, AJTUtil.getProperties(), debug, 7);
        assertEquals(List.of("Cocos2dAInAppPurchase.onConnected(7)"), await("onConnected"));
    }

    private IntentSenderRequest purchaseScreenAfter(IntentSenderRequest previous) throws InterruptedException {
        // Polls up to 500 times every 10 ms, about five seconds, for a request other than the
        // previous one; identity is compared because the shadow keeps returning the last request
        // it saw.
        for (int i = 0; i < 500; i++) {
            IntentSenderRequest request = shadowOf(mActivity).getLastIntentSenderRequest();
            if (request != null && request != previous) {
                return request;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("The purchase screen never opened");
    }

    /** Runs the main looper and the GL thread until the engine hears the call: its records, then forgotten. */
    private List<String> await(String call) throws InterruptedException {
        // Up to 500 polls of 10 ms; on a hit the engine record is cleared so the next await starts
        // empty, and on a timeout everything received is shown.
        for (int i = 0; i < 500; i++) {
            List<String> heard = heard(call);
            if (!heard.isEmpty()) {
                GameEngine.clear();
                return heard;
            }
            Thread.sleep(10);
        }
        throw new AssertionError(call + " never reached the engine: " + Arrays.toString(GameEngine.received()));
    }

    private List<String> heard(String call) throws InterruptedException {
        // Matching the name followed by an opening parenthesis keeps a call from matching a longer
        // one that starts with it.
        return EngineRecord.received().stream().filter(l -> l.startsWith("Cocos2dAInAppPurchase." + call + "(")).toList();
    }
}
