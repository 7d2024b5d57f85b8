/*
 * Implements the in-app purchase interface on top of the Fortumo payment library as a Guava idle
 * service: init() starts it, and startUp() registers the instance in a weak static reference,
 * loads persisted transactions into a queue and enables payment broadcasts. Purchase results
 * arrive two ways, from onActivityResult() after requestPurchase() launched the payment activity,
 * and from broadcasts routed through onBroadcastedPurchaseResult(), and both feed
 * mPurchaseStatusQueue. processPurchaseStatusQueue() drains that queue only after a purchase or
 * owned-items query has been made and while no purchase is in flight, keeps one status per token,
 * and reports each to the callbacks. Billed transactions stay persisted until confirm() deletes
 * them by token.
 */
package com.nordanix.plugins.ainapppurchase.fortumo;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fortumo.android.Fortumo;
import com.fortumo.android.PaymentRequest;
import com.fortumo.android.PaymentRequestBuilder;
import com.fortumo.android.PaymentResponse;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.nordanix.plugins.ainapppurchase.util.RequestFailedException;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Service;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class FortumoIAP extends AbstractIdleService
        implements AInAppPurchase {
    /**
     * Tags the payment activity launch so onActivityResult() can tell its result apart from
     * results of other activities.
     */
    private static final int REQUEST_CODE = 6147;
    /**
     * Weak so a pending broadcast handler never keeps a dropped instance alive; set in startUp(),
     * cleared in shutDown(), and read only under the FortumoIAP class lock.
     */
    private static WeakReference<FortumoIAP> sInstance;

    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    private final AInAppPurchasePlatformEnvironment mPlatformEnvironment;
    private final Callbacks mCallbacks;
    /**
     * Keyed by SKU; if two items share a SKU, the later one in the constructor's list replaces the
     * earlier.
     */
    private final Map<String, FortumoItemInfo> mItemInfoMap;
    private final boolean mDebug;
    private final FortumoPersistenceManager mPersistenceManager;

    /**
     * Bounded pool for the per-item purchase history lookups in queryOwnedItems(); set to null in
     * shutDown().
     */
    private ListeningExecutorService mQueryOwnedItemsExecutor;
    /**
     * Single permit, held from a successful launch in requestPurchase() until onActivityResult()
     * sees REQUEST_CODE, and checked by processPurchaseStatusQueue() to hold back delivery
     * meanwhile.
     */
    private final Semaphore mPurchasingSemaphore;

    /**
     * False until requestPurchase() or queryOwnedItems() runs, so statuses queued at start-up wait
     * until the caller is ready to receive callbacks.
     */
    private boolean mCanProcessPurchaseStatusQueue;
    /**
     * A concurrent queue because statuses are added from startUp(), activity results and
     * broadcasts, while processPurchaseStatusQueue() drains it.
     */
    private final Queue<PurchaseStatus> mPurchaseStatusQueue;

    public FortumoIAP(AInAppPurchasePlatformEnvironment platformEnvironment, Callbacks callbacks,
                      List<FortumoItemInfo> itemInfoList, boolean debug) {

        mPlatformEnvironment = checkNotNull(platformEnvironment, "platformEnvironment == null");
        mCallbacks = checkNotNull(callbacks, "callbacks == null");
        checkNotNull(itemInfoList, "itemInfoList == null");
        mItemInfoMap = new HashMap<String, FortumoItemInfo>();
        for (FortumoItemInfo item : itemInfoList) {
            mItemInfoMap.put(item.getSku(), item);
        }
        mDebug = debug;

        // At most MAX_CONCURRENT_QUERY_OWNED_ITEMS_REQUEST_COUNT history lookups run at once;
        // further submissions wait in the pool's queue.
        mQueryOwnedItemsExecutor = MoreExecutors.listeningDecorator(Executors
                .newFixedThreadPool(MAX_CONCURRENT_QUERY_OWNED_ITEMS_REQUEST_COUNT));

        mPurchasingSemaphore = new Semaphore(1);

        // The preferences store is opened with the current activity as its context.
        mPersistenceManager = FortumoPersistenceManager.getInstance(mPlatformEnvironment.getCurrentActivity());
        mPurchaseStatusQueue = new ConcurrentLinkedQueue<PurchaseStatus>();
    }

    /**
     * Works without a running instance: the status is persisted first so it survives regardless,
     * then handed to the live instance if the weak reference still yields one.
     */
    static void onBroadcastedPurchaseResult(Context context, PurchaseStatus purchaseStatus) {
        // Save the broadcasted transaction right away.
        FortumoPersistenceManager persistenceManager = FortumoPersistenceManager.getInstance(context);
        try {
            persistenceManager.insert(purchaseStatus);
        } finally {
            persistenceManager.destroy();
        }

        // Hand it over to the running instance, if there is one.
        FortumoIAP instance = null;
        // Same monitor that startUp() and shutDown() use to set and clear sInstance, so the read
        // sees a consistent value.
        synchronized (FortumoIAP.class) {
            if (sInstance != null) {
                instance = sInstance.get();
            }
        }
        if (instance != null) {
            // If the instance is not running the hand-over is ignored, but the persisted copy is
            // loaded again by the next startUp().
            instance.addToPurchaseStatusQueue(purchaseStatus);
        }
        // do nothing, otherwise
    }

    /**
     * Only billing statuses 1, 2 and 3 count as supported; any other value is left out of
     * sortPurchaseStatuses().
     */
    private static boolean isSupported(PurchaseStatus purchaseStatus) {
        return (isBilledOrFailed(purchaseStatus) || isPending(purchaseStatus));
    }

    // Billing status 1: pending
    private static boolean isPending(PurchaseStatus purchaseStatus) {
        return (purchaseStatus.getBillingStatus() == 1);
    }

    // Billing status 2: billed, 3: failed
    private static boolean isBilledOrFailed(PurchaseStatus purchaseStatus) {
        int status = purchaseStatus.getBillingStatus();
        return ((status == 2) || (status == 3));
    }

    /**
     * Keeps oldVal when it is final or when newVal is only pending; otherwise newVal wins.
     * Example: old pending, new billed gives billed; old failed, new billed keeps failed; old
     * pending, new pending keeps the old; no old value gives newVal.
     */
    private static PurchaseStatus updateStatus(PurchaseStatus oldVal, PurchaseStatus newVal) {
        return ((oldVal != null) && (isBilledOrFailed(oldVal) || !isBilledOrFailed(newVal))) ? oldVal
                : newVal;
    }

    private static List<PurchaseStatus> sortPurchaseStatuses(List<PurchaseStatus> purchaseStatuses) {
        // Keep one status per token. Pending statuses from server notifications are dropped,
        // and a final status is never replaced by a later one.

        Map<String, PurchaseStatus> uniquePurchaseStatuses = new LinkedHashMap<String, PurchaseStatus>();

        // Add direct responses first
        for (PurchaseStatus status : purchaseStatuses) {
            // First pass takes only direct purchase responses, pending ones included.
            if ((status.getResponseOrigin() == ResponseOrigin.PURCHASE_REQUEST) && isSupported(status)) {
                String key = status.getToken();
                PurchaseStatus oldVal = uniquePurchaseStatuses.get(key);
                uniquePurchaseStatuses.put(key, updateStatus(oldVal, status));
            }
        }
        // Now add server notifications. Note that some of the statuses from server notifications
        // may not be in the list yet.
        for (PurchaseStatus status : purchaseStatuses) {
            // Second pass merges billed or failed notifications, so a billed notification upgrades
            // a pending direct response with the same token, and a token seen only in
            // notifications is appended after the direct ones because LinkedHashMap keeps
            // first-insertion order. Statuses of any other origin are ignored.
            if ((status.getResponseOrigin() == ResponseOrigin.SERVER_NOTIFICATION)
                    && isBilledOrFailed(status)) {
                String key = status.getToken();
                PurchaseStatus oldVal = uniquePurchaseStatuses.get(key);
                uniquePurchaseStatuses.put(key, updateStatus(oldVal, status));
            }
        }
        List<PurchaseStatus> output = new ArrayList<PurchaseStatus>();
        output.addAll(uniquePurchaseStatuses.values());
        return output;
    }

    /**
     * Checks every entry for null first, naming its index, then throws one IllegalStateException
     * listing all SKUs absent from mItemInfoMap, for example "Unknown SKUs: a, b".
     */
    @Override
    public void validateSkus(List<String> skus) {
        assertRunning();
        checkNotNull(skus, "skus == null");
        List<String> unknownSkus = new ArrayList<String>();
        int i = 0;
        for (String sku : skus) {
            checkNotNull(sku, String.format("skus[%d] == null", i));
            i++;

            if (!mItemInfoMap.containsKey(sku)) {
                unknownSkus.add(sku);
            }
        }
        if (!unknownSkus.isEmpty()) {
            String unknownSkusString = Joiner.on(", ")
                    .join(unknownSkus);
            throw new IllegalStateException("Unknown SKUs: " + unknownSkusString);
        }
    }

    @Override
    public boolean isSupported(StoreCapability storeCapability) {
        final boolean result;
        // Only user-chosen amounts are supported; subscriptions and store item queries are
        // reported false, and any other capability throws rather than answering.
        switch (storeCapability) {
        case USER_CAN_CHOOSE_AMOUNT:
            result = true;
            break;
        case SUBSCRIPTIONS:
        case QUERY_STORE_ITEMS:
            result = false;
            break;
        default: {
            String message = String.format("Unsupported capability: %s", storeCapability);
            throw new UnsupportedOperationException(message);
        }
        }
        return result;
    }

    @Override
    public String getUserId() {
        return null;
    }

    @Override
    public void init() {
        // Only a NEW service may start, so a second init() throws here and the connection
        // callbacks fire at most once.
        checkState(state() == Service.State.NEW, "Can initialize only once");
        // onConnected() fires after startUp() completes; onFailed() receives whatever startUp()
        // threw.
        Futures.addCallback(start(), new FutureCallback<Service.State>() {
            @Override
            public void onSuccess(Service.State state) {
                mCallbacks.onConnected();
            }

            @Override
            public void onFailure(Throwable throwable) {
                mCallbacks.onFailed(throwable);
            }
        });
    }

    @Override
    public void destroy() {
        // stop() runs shutDown(), which disables broadcasts, clears sInstance and shuts down the
        // lookup pool.
        stop();
    }

    @Override
    public void queryStoreItems(List<String> skus) {
        assertRunning();
        // Reported through the failure callback rather than thrown, since store item queries are
        // not supported.
        Exception ex = new UnsupportedOperationException("queryStoreItems() is not supported");
        mCallbacks.onQueryStoreItemsFailed(ex);
    }

    @Override
    public void requestPurchase(String sku, InAppPurchaseType inAppPurchaseType, String developerPayload) {
        assertRunning();
        checkNotNull(sku, "sku == null");
        // Subscriptions are rejected by throwing; an unknown SKU fails the checkState below with
        // IllegalStateException.
        if (inAppPurchaseType == InAppPurchaseType.SUBSCRIPTION) {
            String message = "Subscriptions are not supported";
            throw new UnsupportedOperationException(message);
        }
        final FortumoItemInfo serviceInfo = mItemInfoMap.get(sku);
        checkState(serviceInfo != null, String.format("Unknown SKU '%s'", sku));

        // tryAcquire() does not block: a second concurrent purchase gets onPurchaseFailed() with a
        // null token instead of waiting.
        if (!mPurchasingSemaphore.tryAcquire()) {
            IllegalStateException ex = new IllegalStateException(
                    "There can be only one ongoing requestPurchase() at a time");
            mCallbacks.onPurchaseFailed(ex, null, sku, ResponseOrigin.PURCHASE_REQUEST);
        } else {
            // The semaphore stays acquired until onActivityResult(), unless starting the request fails.
            Activity activity = null;
            boolean releaseSemaphore = true;
            try {
                // Enables queue processing, though delivery stays held back while this request
                // holds the permit.
                mCanProcessPurchaseStatusQueue = true;
                activity = mPlatformEnvironment.getCurrentActivity();
                PaymentRequestBuilder prb = new PaymentRequestBuilder();
                prb.setService(serviceInfo.getServiceId(), serviceInfo.getInApplicationSecret());
                if (serviceInfo.getDisplayString() != null) {
                    prb.setDisplayString(serviceInfo.getDisplayString());
                }
                // Only INAPPPURCHASE_MANAGED items are sent as non-consumable; every other type is
                // consumable.
                boolean consumable = serviceInfo.getType() != InAppPurchaseType.INAPPPURCHASE_MANAGED;
                prb.setConsumable(consumable);
                if (serviceInfo.getProductName() != null) {
                    prb.setProductName(serviceInfo.getProductName());
                }
                // An icon id of 0 is treated as no icon configured.
                if (serviceInfo.getIconId() != 0) {
                    prb.setIcon(serviceInfo.getIconId());
                }

                PaymentRequest pr = prb.build();

                Intent i = pr.toIntent(activity);
                // Launched with REQUEST_CODE so onActivityResult() can match the result and
                // release the permit.
                mPlatformEnvironment.getCurrentActivity().startActivityForResult(i, REQUEST_CODE);
                // Reached only if building and launching did not throw; otherwise the flag stays
                // true and finally returns the permit.
                releaseSemaphore = false;
            } finally {
                if (releaseSemaphore) {
                    mPurchasingSemaphore.release();
                }
            }
        }
    }

    @Override
    public void confirm(String purchaseToken, String sku, InAppPurchaseType type) {
        assertRunning();
        // Removes the persisted transaction with this token so later startUp() calls no longer
        // replay it.
        mPersistenceManager.delete(purchaseToken);
    }

    @Override
    public void queryOwnedItems() {
        assertRunning();
        // Process any purchase status updates in the queue
        mCanProcessPurchaseStatusQueue = true;
        processPurchaseStatusQueue();

        // Only managed items have their purchase history queried; other types are skipped.
        List<FortumoItemInfo> managedItems = new ArrayList<FortumoItemInfo>();
        for (FortumoItemInfo itemInfo : mItemInfoMap.values()) {
            if (itemInfo.getType() == InAppPurchaseType.INAPPPURCHASE_MANAGED) {
                managedItems.add(itemInfo);
            }
        }
        // With no managed items the success callback fires at once, on the calling thread, with
        // empty lists.
        if (managedItems.isEmpty()) {
            List<Receipt> receipts = new ArrayList<Receipt>();
            List<Throwable> errors = new ArrayList<Throwable>();
            mCallbacks.onQueryOwnedItemsSuccessful(receipts, errors);
        } else {

            // Collects failures from individual lookups; each failed lookup shows up as null in
            // the successfulAsList result.
            final List<Throwable> errors = new ArrayList<Throwable>();

            List<ListenableFuture<Receipt>> responses = new ArrayList<ListenableFuture<Receipt>>();
            // Counts started lookups only for the debug log, for example [2/5].
            final AtomicInteger callCounter = new AtomicInteger();
            final int totalCallCount = managedItems.size();
            for (final FortumoItemInfo item : managedItems) {
                ListenableFuture<Receipt> future = mQueryOwnedItemsExecutor.submit(new Callable<Receipt>() {
                    @Override
                    public Receipt call() {
                        final Context context = mPlatformEnvironment.getCurrentActivity();
                        synchronized (callCounter) {
                            mLog.debug("getPurchaseHistory({}) [{}/{}]", item.getSku(), callCounter
                                    .incrementAndGet(), totalCallCount);
                        }

                        // Blocking call that waits up to GET_PURCHASE_HISTORY_TIMEOUT_MS; it runs
                        // on a pool thread, not the caller's.
                        List<PaymentResponse> paymentResponses = Fortumo
                                .getPurchaseHistory(context, item.getServiceId(), item
                                        .getInApplicationSecret(),
                                        GET_PURCHASE_HISTORY_TIMEOUT_MS);

                        PurchaseStatus purchaseStatus;
                        Receipt receipt = null;
                        for (PaymentResponse response : paymentResponses) {
                            purchaseStatus = PurchaseStatus.from(response);
                            if (mLog.isDebugEnabled()) {
                                mLog.debug("{}", purchaseStatus.toString());
                            }
                            // A response for another service is logged and skipped; the first
                            // billed (status 2) response for the requested service becomes the
                            // receipt and ends the loop.
                            if (!item.getServiceId().equals(response.getServiceId())) {
                                mLog.error(
                                        "getPurchaseHistory({}) Requested service ID '{}', got service ID '{}'",
                                        item.getSku(), item.getServiceId(), response.getServiceId());
                            } else if (response.getBillingStatus() == 2) {
                                receipt = purchaseStatus.asReceipt(item.getSku(), item.getType());
                                break;
                            }
                        }
                        // Null means not owned; the combined callback filters nulls out.
                        if (receipt == null) {
                            mLog.debug("getPurchaseHistory({}) - don't own", item.getSku());
                        }
                        return receipt;
                    }
                });
                responses.add(future);
                Futures.addCallback(future, new FutureCallback<Receipt>() {
                    @Override
                    public void onSuccess(Receipt result) {
                        // No-op
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // A failed lookup is reported among the errors next to the receipts
                        // instead of failing the whole query.
                        errors.add(t);
                    }
                });
            }
            // successfulAsList puts null in place of each failed future, so the combined future
            // completes even when some lookups fail.
            Futures.addCallback(Futures.successfulAsList(responses),
                    new FutureCallback<List<Receipt>>() {
                        @Override
                        public void onSuccess(List<Receipt> result) {
                            List<Receipt> receipts = new ArrayList<Receipt>();
                            for (Receipt item : result) {
                                if (item != null) {
                                    receipts.add(item);
                                }
                            }
                            mCallbacks.onQueryOwnedItemsSuccessful(receipts, errors);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            mCallbacks.onQueryStoreItemsFailed(throwable);
                        }
                    });
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int responseCode, Intent data) {
        // Results with other request codes belong to other flows and are ignored.
        if (requestCode == REQUEST_CODE) {
            // Released before processing so the addToPurchaseStatusQueue() call below can drain
            // the queue; processPurchaseStatusQueue() skips while no permit is free.
            mPurchasingSemaphore.release();

            // Without data neither token nor SKU can be read, so the failure carries nulls for
            // both.
            if (data == null) {
                RequestFailedException ex = new RequestFailedException("No data");
                mCallbacks.onPurchaseFailed(ex, null, null, ResponseOrigin.PURCHASE_REQUEST);
            } else {
                PaymentResponse paymentResponse = new PaymentResponse(data);
                PurchaseStatus purchaseStatus = PurchaseStatus.from(paymentResponse);
                mLog.debug("PurchaseStatus: {}", purchaseStatus);
                switch (responseCode) {
                case android.app.Activity.RESULT_OK: {
                    // Only billed results are persisted, so one lost before delivery is replayed
                    // at the next startUp(); pending or failed results are only queued.
                    if (purchaseStatus.getBillingStatus() == 2) {
                        // Save billed transaction in case we fail to process it via
                        // mPurchaseStatusQueue.
                        mPersistenceManager.insert(purchaseStatus);
                    }
                    // Goes through the queue so it is merged by token with any broadcast for the
                    // same transaction.
                    addToPurchaseStatusQueue(purchaseStatus);
                    break;
                }
                // Cancellation is reported directly, bypassing the queue; the SKU is null if the
                // service ID matches no configured item.
                case android.app.Activity.RESULT_CANCELED: {
                    Optional<FortumoItemInfo> item = findItemByServiceId(purchaseStatus
                            .getServiceId());
                    String sku = item.isPresent() ? item.orNull().getSku() : null;
                    mCallbacks.onPurchaseCancelled(sku);
                    break;
                }
                }
            }
        }
    }

    @Override
    protected synchronized void startUp() {
        Context context = mPlatformEnvironment.getCurrentActivity();
        boolean billingSupported = true;
        if (billingSupported) {

            Fortumo.setLoggingEnabled(mDebug);

            synchronized (FortumoIAP.class) {
                // Registered before broadcasts are enabled, so onBroadcastedPurchaseResult() can
                // reach this instance from the first broadcast on.
                sInstance = new WeakReference<FortumoIAP>(this);
            }

            // Queue any saved pending transactions.
            Iterable<PurchaseStatus> pendingMessages = mPersistenceManager.select();
            // Reloaded statuses come back marked SERVER_NOTIFICATION and wait in the queue until
            // mCanProcessPurchaseStatusQueue is set.
            for (PurchaseStatus msg : pendingMessages) {
                mPurchaseStatusQueue.add(msg);
            }

            Fortumo.enablePaymentBroadcast(context,
                    "com.nordanix.plugins.ainapppurchase.PAYMENT_BROADCAST_PERMISSION");
        }
    }

    @Override
    protected synchronized void shutDown() {
        // Broadcasts are disabled before sInstance is cleared; a broadcast arriving after this is
        // still persisted but not handed to this instance.
        Fortumo.disablePaymentBroadcast(mPlatformEnvironment.getCurrentActivity());

        synchronized (FortumoIAP.class) {
            sInstance = null;
        }

        mPersistenceManager.destroy();

        // The field is nulled first; shutdownNow() then interrupts any running history lookups.
        ListeningExecutorService executor = mQueryOwnedItemsExecutor;
        mQueryOwnedItemsExecutor = null;
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /**
     * Ignored unless the service is running; each addition tries to drain the queue right away.
     */
    private synchronized void addToPurchaseStatusQueue(PurchaseStatus purchaseStatus) {
        if (isRunning()) {
            mPurchaseStatusQueue.add(purchaseStatus);
            processPurchaseStatusQueue();
        }
    }

    /**
     * Linear search over configured items; returns absent for a null ID or when no item has that
     * service ID.
     */
    private Optional<FortumoItemInfo> findItemByServiceId(String serviceId) {
        if (serviceId != null) {
            for (FortumoItemInfo item : mItemInfoMap.values()) {
                if (serviceId.equals(item.getServiceId())) {
                    return Optional.of(item);
                }
            }
        }
        return Optional.absent();
    }

    private void assertRunning() {
        checkState(isRunning(), "Not running");
    }

    private synchronized void processPurchaseStatusQueue() {
        // Don't process queue until a purchase request or owned items query was made.
        if (!mCanProcessPurchaseStatusQueue) {
            return;
        }

        // Don't process queue while a purchase request is in progress.
        if (mPurchasingSemaphore.availablePermits() == 0) {
            return;
        }

        List<PurchaseStatus> purchaseStatuses = new ArrayList<PurchaseStatus>();
        // Drains everything queued into one batch so sortPurchaseStatuses() can merge all statuses
        // for a token together.
        while (!mPurchaseStatusQueue.isEmpty()) {
            purchaseStatuses.add(mPurchaseStatusQueue.poll());
        }
        if (purchaseStatuses.isEmpty()) {
            return;
        }

        mLog.debug("processPurchaseStatusQueue: {}", purchaseStatuses);

        purchaseStatuses = sortPurchaseStatuses(purchaseStatuses);
        mLog.debug("processPurchaseStatusQueue: sorted - {}", purchaseStatuses);

        for (PurchaseStatus purchaseStatus : purchaseStatuses) {

            Optional<FortumoItemInfo> itemInfo = findItemByServiceId(purchaseStatus.getServiceId());
            String productId = null;
            // Statuses for unknown service IDs still produce callbacks, with a null product ID and
            // type UNKNOWN.
            InAppPurchaseType type = InAppPurchaseType.UNKNOWN;
            if (itemInfo.isPresent()) {
                productId = itemInfo.get().getSku();
                type = itemInfo.get().getType();
            }
            switch (purchaseStatus.getBillingStatus()) {
            case 1:
                mCallbacks.onPurchasePending(purchaseStatus.getToken(), productId, purchaseStatus
                        .getResponseOrigin());
                break;
            case 2:
                Receipt receipt = purchaseStatus.asReceipt(productId, type);
                mCallbacks.onPurchaseSuccessful(receipt, purchaseStatus.getResponseOrigin());
                break;
            case 3:
                RequestFailedException ex = new RequestFailedException("Failed");
                mCallbacks.onPurchaseFailed(ex, purchaseStatus.getToken(), productId, purchaseStatus
                        .getResponseOrigin());
                break;
            // Not reached for sorted statuses, since sortPurchaseStatuses() keeps only statuses 1,
            // 2 and 3.
            default:
                throw new AssertionError(String.format("Unexpected status %d", purchaseStatus
                        .getBillingStatus()));
            }
        }
    }

    public XLogger getXLogger() {
        return mLog;
    }

    /**
     * Pool size for the history lookups started by queryOwnedItems().
     */
    private static final int MAX_CONCURRENT_QUERY_OWNED_ITEMS_REQUEST_COUNT = 5;
    /**
     * Per-item wait passed to getPurchaseHistory().
     */
    private static final int GET_PURCHASE_HISTORY_TIMEOUT_MS = 5000;
}
