/*
 * Adapts the store's IapPlugin to the AInAppPurchase interface by turning SKUs into product IDs,
 * sending command or payment requests, and translating JSON replies into callbacks. Each public
 * operation builds an anonymous RequestTask.Requester that formats the request and picks the
 * plugin send method, pairs it with a ResultHandler, queues product IDs on a RequestTask and runs
 * it. Handlers turn results into receipts or item descriptions and report them through mCallbacks.
 * Owned items are tracked locally as a SKU-to-token map behind synchronized helpers, so a purchase
 * is refused while its SKU is recorded and a confirm removes it. init() must finish before any
 * request, since every send goes through mImpl.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import static com.nordanix.plugins.ainapppurchase.InAppPurchaseType.INAPPPURCHASE_MANAGED;
import static com.nordanix.plugins.ainapppurchase.InAppPurchaseType.INAPPPURCHASE_UNMANAGED;
import static com.nordanix.plugins.ainapppurchase.InAppPurchaseType.SUBSCRIPTION;
import static com.google.common.base.Preconditions.checkNotNull;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.nordanix.plugins.ainapppurchase.tstore.JSONResponse.Product;
import com.nordanix.plugins.ainapppurchase.util.Common;
import com.nordanix.plugins.ainapppurchase.util.MiscUtils;
import com.nordanix.plugins.ainapppurchase.util.RequestContext;
import com.nordanix.plugins.ainapppurchase.util.RequestFailedException;
import com.nordanix.plugins.ainapppurchase.util.ResultHandler;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapPlugin.RequestCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class TStoreIAP implements AInAppPurchase {
    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    private final AInAppPurchasePlatformEnvironment mPlatformEnvironment;

    private final AInAppPurchase.Callbacks mCallbacks;

    /**
     * Private copy of the caller's SKU-to-product-ID map, so later changes to the caller's map do
     * not affect lookups.
     */
    private final Map<String, String> mSkuToIdMapping;

    /**
     * Reverse of mSkuToIdMapping, used to turn product IDs in replies back into SKUs.
     */
    private final Map<String, String> mIdToSkuMapping;

    /**
     * Maps each SKU recorded as owned to its token; reach it only through the synchronized helpers
     * below.
     */
    private final Map<String, String> mOwnedItems;

    private final String mAppKey;

    /**
     * Selects the plugin mode string passed in init(): "development" when true, "release"
     * otherwise.
     */
    private final boolean mDevelopment;

    /**
     * SKUs that are treated as managed items
     */
    private final Collection<String> mManagedItems;

    /**
     * Initialized in {@link #init()}
     */
    private IapPlugin mImpl;

    /**
     * Counter for locally generated tokens; it only grows, so each generated token is distinct
     * within this instance.
     */
    private int mCurrentToken;

    public TStoreIAP(AInAppPurchasePlatformEnvironment platformEnvironment, Callbacks callbacks,
            String appKey, Map<String, String> skuMapping, Collection<String> managedItems,
            boolean development) {
        // Only appKey is checked here; a null skuMapping or managedItems fails in the HashMap or
        // HashSet copy constructors below.
        checkNotNull(appKey, "appKey == null");

        mPlatformEnvironment = platformEnvironment;
        mCallbacks = callbacks;
        mSkuToIdMapping = new HashMap<String, String>(skuMapping);
        mIdToSkuMapping = invertMap(mSkuToIdMapping);
        mOwnedItems = new HashMap<String, String>();
        mAppKey = appKey;
        mDevelopment = development;
        mManagedItems = new HashSet<String>(managedItems);
    }

    /**
     * Swaps keys and values; if two SKUs share one product ID, only one survives, and which one
     * depends on HashMap iteration order.
     */
    private static Map<String, String> invertMap(Map<String, String> map) {
        Map<String, String> ret = new HashMap<String, String>();
        for (Map.Entry<String, String> i : map.entrySet()) {
            ret.put(i.getValue(), i.getKey());
        }

        return ret;
    }

    @Override
    public void validateSkus(List<String> skus) {
        // Null checks each SKU, with its index in the message, then collects every unknown SKU so
        // one exception names them all, e.g. unknown "a" and "b" give "Unknown SKUs: a, b".
        checkNotNull(skus, "skus == null");

        List<String> missing = new ArrayList<String>();

        int i = 0;
        for (String sku : skus) {
            checkNotNull(sku, String.format("skus[%d] == null", i));
            ++i;

            if (!mSkuToIdMapping.containsKey(sku)) {
                missing.add(sku);
            }
        }

        if (!missing.isEmpty()) {
            String missingString = Joiner.on(", ").join(missing);
            throw new IllegalStateException("Unknown SKUs: " + missingString);
        }
    }

    @Override
    public boolean isSupported(StoreCapability capability) {
        boolean ret;

        // QUERY_STORE_ITEMS is reported as supported and two capabilities as unsupported; any
        // other value throws rather than returning a default.
        switch (capability) {
            case QUERY_STORE_ITEMS:
                ret = true;
                break;

            case USER_CAN_CHOOSE_AMOUNT:
            case SUBSCRIPTIONS:
                ret = false;
                break;

            default:
                String m = String.format("Unsupported capability: %s", capability);
                throw new UnsupportedOperationException(m);
        }

        return ret;
    }

    @Override
    public String getUserId() {
        // No user ID is available from this store, so null is always returned.
        return null;
    }

    @Override
    public void init() {
        // The plugin is created on the UI thread, so mImpl is set asynchronously; callers should
        // wait for onConnected before sending requests.
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mImpl = IapPlugin.getPlugin(mPlatformEnvironment.getCurrentActivity(),
                            mDevelopment ? "development" : "release");

                    mCallbacks.onConnected();
                }
                catch (Exception e) {
                    // Any exception, whether from creating the plugin or from onConnected itself,
                    // is reported through onFailed.
                    mCallbacks.onFailed(e);
                }
            }
        });
    }

    @Override
    public void destroy() {
        // Exits the plugin once and clears the reference, so a second destroy() does nothing.
        if (mImpl != null) {
            mImpl.exit();
            mImpl = null;
        }
    }

    @Override
    public void queryStoreItems(List<String> skus) {
        // Unknown SKUs are dropped with a warning, but the handler still gets the full original
        // SKU list for the success callback.
        List<String> products = convertSKUsToIds(skus);

        RequestTask.Requester requester = new RequestTask.Requester() {
            @Override
            public String buildRequest(List<String> products) {
                return RequestUtils.buildRequest(mAppKey, "request_product_info", products);
            }

            @Override
            public Bundle sendRequest(String request, RequestCallback callback) {
                return mImpl.sendCommandRequest(request, callback);
            }
        };

        ResultHandler<JSONResponse> handler = new QueryStoreItemsHandler(skus);
        RequestTask task = new RequestTask(requester, handler, "TStoreIAP.queryStoreItems");

        // Products are requested in batches of 40
        for (int i = 0; i < products.size(); i += 40) {
            // Example with 95 IDs: batches are [0,40), [40,80) and [80,95); Math.min keeps the
            // last subList inside the list.
            int to = Math.min(i + 40, products.size());
            task.addProducts(products.subList(i, to));
        }

        task.run();
    }

    @Override
    public void requestPurchase(String sku, InAppPurchaseType type, String developerPayload) {
        if (type == SUBSCRIPTION) {
            throw new UnsupportedOperationException("Subscriptions are not supported");
        }

        // A SKU still held in mOwnedItems blocks a new purchase; an unmanaged item leaves the map
        // only after confirm() succeeds.
        if (hasItem(sku)) {
            String m =
                    String.format("Item '%s' already owned, If it's unmanaged, it must be "
                            + "confirmed first", sku);
            throw new IllegalStateException(m);
        }

        final String productId = mSkuToIdMapping.get(sku);
        if (productId == null) {
            String m = String.format("Unknown SKU '%s", sku);
            throw new IllegalStateException(m);
        }

        RequestTask.Requester requester = new RequestTask.Requester() {
            @Override
            public String buildRequest(List<String> products) {
                // Only the first product ID is used, since a purchase always queues a single-ID
                // list; Locale.ENGLISH keeps the formatted number in ASCII digits.
                String ret =
                        String.format(Locale.ENGLISH, "appid=%s&product_id=%s&api_version=%d",
                                mAppKey, products.get(0), 2);
                return ret;
            }

            @Override
            public Bundle sendRequest(String request, RequestCallback callback) {
                return mImpl.sendPaymentRequest(request, callback);
            }
        };

        // The purchase type is passed through MiscUtils.adjustType with whether the SKU is listed
        // as managed, and that result is what the receipt carries.
        type = MiscUtils.adjustType(type, mManagedItems.contains(sku));
        ResultHandler<JSONResponse> handler = new RequestPurchaseHandler(sku, type);
        RequestTask task = new RequestTask(requester, handler, "TStoreIAP.requestPurchase");

        List<String> products = new ArrayList<String>();
        products.add(productId);
        task.addProducts(products);
        task.run();
    }

    @Override
    public void confirm(String token, String sku, InAppPurchaseType type) {
        // Only INAPPPURCHASE_UNMANAGED items send a request; other types just log and return
        // without any callback.
        if (type != INAPPPURCHASE_UNMANAGED) {
            // Non-consumable items do not require confirmation
            mLog.debug("Item {} is not consumable - ignore", sku);
        }
        else {
            final String productId = mSkuToIdMapping.get(sku);
            if (productId == null) {
                // An unmapped SKU is logged and dropped without any callback, so its mOwnedItems
                // entry stays and further purchases of it keep being refused.
                mLog.warn("Failed to map SKU \"{}\" to Id - ignore", sku);
            }
            else {
                List<String> products = new ArrayList<String>();
                products.add(productId);

                RequestTask.Requester requester = new RequestTask.Requester() {
                    @Override
                    public String buildRequest(List<String> products) {
                        // Sends the change_product_properties command with subtract_points for
                        // this product ID.
                        return RequestUtils.buildRequest(mAppKey, "change_product_properties",
                                "subtract_points", products);
                    }

                    @Override
                    public Bundle sendRequest(String request, RequestCallback callback) {
                        return mImpl.sendCommandRequest(request, callback);
                    }
                };

                // On completion the handler removes the SKU from mOwnedItems, which lets
                // requestPurchase accept it again.
                ResultHandler<JSONResponse> handler = new ConsumeHandler(sku);
                RequestTask task = new RequestTask(requester, handler, "TStoreIAP.confirm");
                task.addProducts(products);
                task.run();
            }
        }
    }

    @Override
    public void queryOwnedItems() {
        RequestTask.Requester requester = new RequestTask.Requester() {
            @Override
            public String buildRequest(List<String> products) {
                return RequestUtils.buildRequest(mAppKey, "request_purchase_history", products);
            }

            @Override
            public Bundle sendRequest(String request, RequestCallback callback) {
                return mImpl.sendCommandRequest(request, callback);
            }
        };

        ResultHandler<JSONResponse> handler = new QueryOwnedItemsHandler();
        RequestTask task = new RequestTask(requester, handler, "TStoreIAP.queryOwnedItems");
        // Queues a single batch with no product list, so the history request names no product IDs.
        task.addProducts(null);
        task.run();
    }

    /**
     * Purchase results reach RequestPurchaseHandler through the request callbacks, so activity
     * results carry nothing to handle here.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // No-op
    }

    public XLogger getXLogger() {
        return mLog;
    }

    /**
     * Keeps the input order and skips unknown SKUs, so the result may be shorter than the input;
     * e.g. ["a", "x"] with only "a" mapped gives one ID.
     */
    private List<String> convertSKUsToIds(List<String> skus) {
        List<String> ret = new ArrayList<String>();

        for (String sku : skus) {
            String productId = mSkuToIdMapping.get(sku);
            if (productId == null) {
                mLog.warn("Unknown SKU \"{}\" - ignore", sku);
            }
            else {
                ret.add(productId);
            }
        }

        return ret;
    }

    /**
     * These helpers share this instance's lock, so handler threads and callers see consistent
     * ownership and token counter updates.
     */
    private synchronized boolean hasItem(String sku) {
        return mOwnedItems.containsKey(sku);
    }

    private synchronized void consumeItem(String sku) {
        mOwnedItems.remove(sku);
    }

    /**
     * Returns the token already recorded for the SKU; otherwise records a new local one. E.g. the
     * first two unrecorded SKUs get "FAKE_0" and "FAKE_1", and querying the first again still
     * yields "FAKE_0".
     */
    private synchronized String generateToken(String sku) {
        String ret = mOwnedItems.get(sku);
        if (ret == null) {
            ret = String.format(Locale.ENGLISH, "FAKE_%d", mCurrentToken);
            ++mCurrentToken;

            mOwnedItems.put(sku, ret);
        }

        return ret;
    }

    /**
     * Overwrites any earlier token for the SKU and returns the given one, so the receipt and the
     * map hold the same value.
     */
    private synchronized String setToken(String sku, String token) {
        mOwnedItems.put(sku, token);
        return token;
    }

    /**
     * Collects item descriptions across every result batch and reports them together once the task
     * is done.
     */
    private class QueryStoreItemsHandler implements ResultHandler<JSONResponse> {
        private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

        private final List<String> mSkus;

        private final List<ItemDescription> mItems;

        public QueryStoreItemsHandler(List<String> skus) {
            mSkus = skus;
            mItems = new ArrayList<ItemDescription>();
        }

        @Override
        public void onResult(JSONResponse result) {
            // onResult can run once per batch, so items are appended to mItems rather than
            // replacing earlier batches.
            for (Product product : result.getResult().getProducts()) {
                String sku = mIdToSkuMapping.get(product.getId());
                if (sku == null) {
                    mLog.warn("Unknown product ID {} - ignore", product.getId());
                }
                else {
                    String title = product.getName();
                    String description = null;

                    String kind = product.getKind();
                    // The price is shown as the ₩ sign followed by the price text exactly as the
                    // reply gives it.
                    String price = String.format(Locale.ENGLISH, "₩%s", product.getPrice());

                    // "consumable" maps to unmanaged, "non-consumable" to managed, and any other
                    // kind stays UNKNOWN.
                    InAppPurchaseType iapType = InAppPurchaseType.UNKNOWN;
                    if (kind.equals("consumable")) {
                        iapType = INAPPPURCHASE_UNMANAGED;
                    }
                    else if (kind.equals("non-consumable")) {
                        iapType = INAPPPURCHASE_MANAGED;
                    }

                    ItemDescription desc = new ItemDescription(sku, title, description, iapType, price);
                    mItems.add(desc);
                }
            }
        }

        @Override
        public void onError(Throwable throwable) {
            mLog.error("queryStoreItems() failed", throwable);
            mCallbacks.onQueryStoreItemsFailed(throwable);
        }

        @Override
        public void onDone() {
            // Reports the SKUs as requested, including any that were unknown, alongside only the
            // items that were found.
            mCallbacks.onQueryStoreItemsSuccessful(mSkus, mItems);
        }
    }

    /**
     * Gathers purchase history products from all results and builds receipts only when the task is
     * done.
     */
    private class QueryOwnedItemsHandler implements ResultHandler<JSONResponse> {
        private final XLogger log = XLoggerFactory.getXLogger(getClass());

        private final List<Product> products;

        public QueryOwnedItemsHandler() {
            products = new ArrayList<Product>();
        }

        @Override
        public void onResult(JSONResponse result) {
            // Products from each result are appended, so multiple result calls accumulate into one
            // list.
            Collections.addAll(products, result.getResult().getProducts());
        }

        @Override
        public void onError(Throwable throwable) {
            if (throwable instanceof RequestFailedException) {
                RequestFailedException e = (RequestFailedException) throwable;

                RequestContext context = e.getContext();
                // Error code 3001 ends the query as a success with no receipts instead of a
                // failure; other errors are reported as the query's failure.
                if (context != null && Objects.equal(context.getErrorCode(), "3001")) {
                    // Error 3001 is reported as an empty list of owned items
                    mCallbacks.onQueryOwnedItemsSuccessful(new ArrayList<Receipt>(),
                        new ArrayList<ItemDescription>());
                    return;
                }
            }

            log.error("queryOwnedItems() failed", throwable);
            mCallbacks.onQueryOwnedItemsFailed(throwable);
        }

        @Override
        public void onDone() {
            List<String> skus = new ArrayList<String>();
            List<InAppPurchaseType> types = new ArrayList<InAppPurchaseType>();

            for (Product product : products) {
                int validity = product.getValidity();
                // Products with a validity of 0 are skipped and produce no receipt.
                if (validity != 0) {
                    String sku = mIdToSkuMapping.get(product.getId());
                    if (sku == null) {
                        log.warn("Unknown product ID: \"{}\" - ignore", product.getId());
                    }
                    else {
                        // skus and types are filled together, so index i in one list always
                        // matches index i in the other.
                        skus.add(sku);

                        String kind = product.getKind();
                        InAppPurchaseType type = InAppPurchaseType.UNKNOWN;

                        // Both known kinds become INAPPPURCHASE here; adjustType below decides the
                        // final type from the managed list.
                        if (kind.equals("consumable") || kind.equals("non-consumable")) {
                            type = InAppPurchaseType.INAPPPURCHASE;
                        }

                        types.add(type);
                    }
                }
            }

            int count = skus.size();
            List<Receipt> receipts = new ArrayList<Receipt>();
            for (int i = 0; i < count; ++i) {
                String sku = skus.get(i);
                // The history gives no token, so each owned SKU gets the recorded token or a new
                // local one, and stays recorded as owned.
                String token = generateToken(sku);

                Receipt receipt = new Receipt();
                receipt.setToken(token);
                receipt.setSku(sku);
                receipt.setType(MiscUtils.adjustType(types.get(i), mManagedItems.contains(sku)));

                receipts.add(receipt);
            }

            // No item descriptions come from this query, so an empty list is always passed.
            mCallbacks.onQueryOwnedItemsSuccessful(receipts, new ArrayList<ItemDescription>());
        }
    }

    /**
     * Completes a confirm() by removing the SKU from the owned map.
     */
    private class ConsumeHandler implements ResultHandler<JSONResponse> {
        private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

        private final String mSku;

        public ConsumeHandler(String sku) {
            checkNotNull(sku, "sku == null");
            mSku = sku;
        }

        @Override
        public void onResult(JSONResponse result) {
            // No-op
        }

        @Override
        public void onError(Throwable throwable) {
            // Failures are only logged; no callback fires and the SKU remains recorded as owned.
            mLog.error("confirm() failed", throwable);
        }

        @Override
        public void onDone() {
            consumeItem(mSku);
        }
    }

    private class RequestPurchaseHandler implements ResultHandler<JSONResponse> {
        private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

        private final String mSku;

        private final InAppPurchaseType mType;

        public RequestPurchaseHandler(String sku, InAppPurchaseType type) {
            mSku = sku;
            mType = type;
        }

        @Override
        public void onResult(JSONResponse result) {
            String data = result.getResult().getReceipt();
            // The token from the reply is stored for the SKU, marking it owned until it is
            // confirmed.
            String token = setToken(mSku, result.getResult().getToken());

            Receipt receipt = new Receipt();
            receipt.setToken(token);
            receipt.setSku(mSku);
            receipt.setData(data);
            receipt.setType(mType);

            mCallbacks.onPurchaseSuccessful(receipt, ResponseOrigin.PURCHASE_REQUEST);
        }

        @Override
        public void onError(Throwable throwable) {
            if (throwable instanceof RequestFailedException) {
                RequestFailedException e = (RequestFailedException) throwable;
                RequestContext context = e.getContext();
                // Error code 9100 is reported as a cancellation instead of a failure.
                if (context != null && Objects.equal(context.getErrorCode(), "9100")) {
                    mCallbacks.onPurchaseCancelled(mSku);
                    return;
                }
            }

            mLog.error("requestPurchase() failed", throwable);
            mCallbacks.onPurchaseFailed(throwable, null, mSku, ResponseOrigin.PURCHASE_REQUEST);
        }

        @Override
        public void onDone() {
            // No-op
        }
    }
}
