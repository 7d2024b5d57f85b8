/*
 * Connects the Amazon in-app purchasing service to the AInAppPurchase interface. Each request
 * method hands work to PurchasingService, whose answers arrive later through the
 * PurchasingListener methods. Those methods turn Amazon statuses and models into Receipt and
 * ItemDescription values and pass them to the supplied callbacks. init must run first, because it
 * registers this object as the listener and asks for user data; a successful answer stores the
 * user id and reports onConnected. queryStoreItems, requestPurchase and queryOwnedItems report bad
 * arguments and runtime errors through the callbacks rather than throwing.
 */
package com.nordanix.plugins.ainapppurchase.amazon;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.StoreCapability;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Amazon implementation of In-App Billing services.
 */
public class AmazonIAP implements AInAppPurchase, PurchasingListener {

    //
    // Fields
    //

    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    /* surrounding environment */
    private final AInAppPurchasePlatformEnvironment mPlatformEnvironment;

    /* callbacks to dispatch events */
    private final AInAppPurchase.Callbacks mCallbacks;

    /**
     * Maps the request id string returned by PurchasingService.purchase to the sku that was
     * requested. onPurchaseResponse reads the entry back using the response's request id and
     * replaces its value with null as it reads.
     */
    private final Map<String, String> mPurchaseRequestIdToSku;

    /**
     * User id from the last successful user-data response; null until that response arrives and
     * again after destroy.
     */
    private String mUserId;

    //
    // Constructors
    //

    public AmazonIAP(AInAppPurchasePlatformEnvironment platformEnvironment, AInAppPurchase.Callbacks callbacks) {
        mPlatformEnvironment = platformEnvironment;
        mCallbacks = callbacks;
        mPurchaseRequestIdToSku = new HashMap<String, String>();
    }

    //
    // Public instance methods
    //

    public XLogger getXLogger() {
        return mLog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validateSkus(List<String> skus) {
        // no-op
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSupported(StoreCapability capability) {
        boolean ret;
        // Each listed capability has a fixed answer; any other capability value raises
        // UnsupportedOperationException instead of returning false.
        switch (capability) {
            case SUBSCRIPTIONS:
                ret = true;
                break;

            case USER_CAN_CHOOSE_AMOUNT:
                ret = false;
                break;

            case QUERY_STORE_ITEMS:
                ret = true;
                break;

            default:
                throw new UnsupportedOperationException(String.format("Unsupported capability: %s", capability));
        }
        return ret;
    }

    @Override
    public String getUserId() {
        return mUserId;
    }

    @Override
    public void init() {
        // Only in sandbox mode: if a package named com.amazon.mas.test is installed, init reports
        // onFailed and returns without registering the listener, so no later responses arrive.
        if (PurchasingService.IS_SANDBOX_MODE) {
            // the old Amazon Test Client only works with IAP v1
            final PackageManager pm = mPlatformEnvironment.getCurrentActivity().getPackageManager();
            try {
                // getPackageInfo throwing NameNotFoundException is the normal path, and it lets
                // init go on to register.
                pm.getPackageInfo("com.amazon.mas.test", 0);
                mCallbacks.onFailed(new IllegalStateException(
                        "You have Amazon Test Client installed, which works only with Amazon IAP v1. Please, uninstall it"));
                return;
                
            } catch (PackageManager.NameNotFoundException nnfe) {
                // it's okay, we must have this ex thrown
            }
        }
        
        // Registration must come before getUserData, because that request's answer reaches this
        // object only as onUserDataResponse.
        PurchasingService.registerListener(
                mPlatformEnvironment.getCurrentActivity(),
                this);

        PurchasingService.getUserData();
    }

    @Override
    public void destroy() {
        // Only the user id is cleared; entries in the request map stay and the listener
        // registration is left as it is.
        mUserId  = null;
    }

    @Override
    public void queryStoreItems(List<String> skus) {
        // Every sku is checked before any request is sent, so a null at index 2 fails the whole
        // query with "skus[2] == null" and nothing is sent.
        if (skus != null) {
            final int N = skus.size();
            for (int i = 0; i < N; i++) {
                if (skus.get(i) == null) {
                    mCallbacks.onQueryStoreItemsFailed(new NullPointerException(String.format("skus[%d] == null", i)));
                    return;
                }
            }
            
            try {
                // Copying into a HashSet drops duplicate skus; the results arrive later in
                // onProductDataResponse.
                final Set<String> productSkus = new HashSet<String>(skus);
                PurchasingService.getProductData(productSkus);
            }
            catch (RuntimeException t)
            {
                mCallbacks.onQueryStoreItemsFailed(t);
            }
        } else {
            mCallbacks.onQueryStoreItemsFailed(new NullPointerException("skus == null"));
        }
    }

    @Override
    public void requestPurchase(String sku, InAppPurchaseType type, String developerPayload) {
        if (sku != null) {
            try {
                // The request id is stored only after purchase returns; if purchase throws, no
                // entry is made and the failure is reported at once with a null token.
                final String requestId = PurchasingService.purchase(sku).toString();
                mPurchaseRequestIdToSku.put(requestId, sku);
            }
            catch (RuntimeException t)
            {
                mCallbacks.onPurchaseFailed(t, null, sku, ResponseOrigin.PURCHASE_REQUEST);
            }
        } else {
            // sku is null in this branch, so the failure carries a null sku too.
            mCallbacks.onPurchaseFailed(new NullPointerException("sku == null"), null, sku, ResponseOrigin.PURCHASE_REQUEST);
        }
    }

    @Override
    public void confirm(String token, String sku, InAppPurchaseType type) {
        // A null token is ignored with no callback; otherwise the receipt is reported as fulfilled
        // whatever the sku and type.
        if (token != null) {
            PurchasingService.notifyFulfillment(token, FulfillmentResult.FULFILLED);
        }
    }

    @Override
    public void queryOwnedItems() {
        try {
            // reset true asks for the full purchase history; onPurchaseUpdatesResponse continues
            // with reset false while more pages remain.
            PurchasingService.getPurchaseUpdates(/*reset=*/true);
        }
        catch (RuntimeException t)
        {
            mCallbacks.onQueryOwnedItemsFailed(t);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { }

    //
    // Implements PurchasingListener
    //

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUserDataResponse(UserDataResponse response) {
        // A status outside the three cases below produces no callback.
        mLog.entry(response);
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                // The id is stored before onConnected fires, so getUserId already returns it
                // inside that callback.
                mUserId = response.getUserData().getUserId();
                getCallbacks().onConnected();
                break;

            case FAILED:
                getCallbacks().onFailed(new Exception());
                break;

            case NOT_SUPPORTED:
                getCallbacks().onFailed(new UnsupportedOperationException());
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        mLog.entry(response);
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                {
                    // The sku list joins the available skus with the unavailable ones. For
                    // example, product data for A and B plus unavailable C gives a list holding A,
                    // B and C, while items hold descriptions only for A and B.
                    final List<String> requestedSkus = new ArrayList<String>();
                    requestedSkus.addAll(response.getProductData().keySet());
                    if (response.getUnavailableSkus() != null) {
                        requestedSkus.addAll(response.getUnavailableSkus());
                    }
                    
                    final List<ItemDescription> items = new ArrayList<ItemDescription>();
                    for (Product p : response.getProductData().values()) {
                        final ItemDescription item = convertProductData(p);
                        items.add(item);
                    }
                    getCallbacks().onQueryStoreItemsSuccessful(requestedSkus, items);
                }
                break;

            case FAILED:
                getCallbacks().onQueryStoreItemsFailed(new Exception());
                break;

            case NOT_SUPPORTED:
                getCallbacks().onQueryStoreItemsFailed(new UnsupportedOperationException());
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        mLog.entry(response);
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        final String requestSku;
        // fetch the sku recorded for this request and clear its entry
        if (response.getRequestId() != null) {
            // put with null returns the sku recorded for this id and overwrites the entry, so a
            // repeated response for the same id finds null; an id that was never recorded also
            // gives null.
            requestSku = mPurchaseRequestIdToSku.put(response.getRequestId().toString(), null);
        } else {
            // cannot figure it out, really
            requestSku = null;
        }
        
        switch (status) {
            case SUCCESSFUL:
                {
                    // Canceled receipts are still converted, so the failure callback can carry
                    // their token and sku.
                    final Receipt receipt = convertReceipt(response.getReceipt());
                    if (!response.getReceipt().isCanceled()) {
                        getCallbacks().onPurchaseSuccessful(receipt, ResponseOrigin.PURCHASE_REQUEST);
                    } else {
                        getCallbacks().onPurchaseFailed(new Exception("Cancelled"), receipt.getToken(), receipt.getSku(),
                                                        ResponseOrigin.PURCHASE_REQUEST);
                    }
                }
                break;

            case FAILED:
                // Non-successful statuses carry no receipt here, so the sku comes from the request
                // map and the token is null.
                getCallbacks().onPurchaseFailed(new Exception(), null /*token*/, requestSku, ResponseOrigin.PURCHASE_REQUEST);
                break;

            case INVALID_SKU:
                getCallbacks().onPurchaseFailed(new IllegalArgumentException("Invalid sku"), null, requestSku, ResponseOrigin.PURCHASE_REQUEST);
                break;

            case ALREADY_PURCHASED:
                getCallbacks().onPurchaseFailed(new IllegalStateException("Already purchased"), null, requestSku, ResponseOrigin.PURCHASE_REQUEST);
                break;

            case NOT_SUPPORTED:
                getCallbacks().onPurchaseFailed(new UnsupportedOperationException(), null, requestSku, ResponseOrigin.PURCHASE_REQUEST);
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        mLog.entry(response);
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                {
                    final List<Receipt> ownedItems = new ArrayList<Receipt>();
                    final List<Throwable> errors = new ArrayList<Throwable>();
                    // Receipts are handled one at a time: a canceled receipt, or one whose
                    // conversion throws, adds an entry to errors instead of ownedItems, and the
                    // remaining receipts are still processed.
                    for (com.amazon.device.iap.model.Receipt r : response.getReceipts()) {
                        if (!r.isCanceled()) {
                            try {
                                ownedItems.add(convertReceipt(r));
                            } catch (RuntimeException e) {
                                errors.add(e);
                            }
                        } else {
                            errors.add(new Exception("Cancelled"));
                        }
                    }
                    
                    // Each page is reported on its own, so when hasMore is true this callback runs
                    // again for the next page.
                    getCallbacks().onQueryOwnedItemsSuccessful(ownedItems, errors);
    
                    /*
                     * Fetch more items from Amazon?
                     */
                    if (response.hasMore()) {
                        // The follow-up answer comes back through this same method.
                        PurchasingService.getPurchaseUpdates(false);
                    }
                }
                break;
    
            case FAILED:
                getCallbacks().onQueryOwnedItemsFailed(new Exception());
                break;
    
            case NOT_SUPPORTED:
                getCallbacks().onQueryOwnedItemsFailed(new UnsupportedOperationException());
                break;
        }
    }

    //
    // Private methods
    //

    private Receipt convertReceipt(com.amazon.device.iap.model.Receipt amazonReceipt) {
        final Receipt ret = new Receipt();
        ret.setSku(amazonReceipt.getSku());
        // The token is Amazon's receipt id, which confirm later passes to notifyFulfillment; data
        // keeps the whole receipt as JSON.
        ret.setToken(amazonReceipt.getReceiptId());
        ret.setType(convertIapType(amazonReceipt.getProductType()));
        ret.setData(amazonReceipt.toJSON().toString());
        return ret;
    }

    private InAppPurchaseType convertIapType(ProductType type) {
        final InAppPurchaseType ret;
        // CONSUMABLE maps to unmanaged and ENTITLED to managed; any other value is logged and
        // returned as UNKNOWN.
        switch (type) {
            case CONSUMABLE:
                ret = InAppPurchaseType.INAPPPURCHASE_UNMANAGED;
                break;

            case ENTITLED:
                ret = InAppPurchaseType.INAPPPURCHASE_MANAGED;
                break;

            case SUBSCRIPTION:
                ret = InAppPurchaseType.SUBSCRIPTION;
                break;

            default:
                mLog.error("Unknown item type {}", type);
                ret = InAppPurchaseType.UNKNOWN;
                break;
        }
        return ret;
    }

    private ItemDescription convertProductData(Product data) {
        // Price is passed as Amazon's price value without any conversion.
        return new ItemDescription(
                data.getSku(),
                data.getTitle(),
                data.getDescription(),
                convertIapType(data.getProductType()),
                data.getPrice());
    }

    /**
     * When callbacks are null, returns a proxy that logs the called method's name and returns
     * null, so the listener methods can call callbacks unconditionally; a new proxy is built on
     * every such call.
     */
    private Callbacks getCallbacks() {
        final Callbacks ret;
        if (mCallbacks != null) {
            ret = mCallbacks;
        } else {
            final InvocationHandler h = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    mLog.error("No callbacks for {}() - ignore", method.getName());
                    return null;
                }
            };

            ret = (Callbacks) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Callbacks.class }, h);
        }
        return ret;
    }
}
