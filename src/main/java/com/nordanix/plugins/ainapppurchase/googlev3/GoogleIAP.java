/*
 * Implements the purchase interface on top of a bound remote in-app billing service. init creates
 * a cached thread pool, opens the SQLite helper, builds the ItemConsumer on the writable database
 * and starts binding. The service is usable only after onServiceConnected stores it, and
 * getService throws until then, so purchases and queries must wait for onConnected. A purchase is
 * launched on the executor, its outcome arrives through onActivityResult, and the returned JSON
 * and signature become a Receipt checked against the public key. Unmanaged items are consumed
 * through a table of unconsumed tokens, so a token whose consume call fails stays stored and is
 * retried before later purchases and owned-item queries.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.nordanix.plugins.ainapppurchase.util.FunctionUtils;
import com.nordanix.plugins.ainapppurchase.util.MiscUtils;
import com.nordanix.plugins.ainapppurchase.util.ReceiptRejectedException;
import com.nordanix.plugins.ainapppurchase.util.RequestFailedException;
import com.nordanix.plugins.ainapppurchase.util.UnaryFunction;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class GoogleIAP implements AInAppPurchase {

    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    /**
     * Passed to startIntentSenderForResult and matched in onActivityResult to pick out purchase
     * results from any others the host forwards.
     */
    private static final int REQUEST_CODE_PURCHASE = 1001;

    private final String mPackageName;

    private final String mPublicKey;

    /**
     * SKUs listed here are passed as managed to MiscUtils.adjustType when receipts and store item
     * descriptions are built.
     */
    private final Collection<String> mManagedItems;

    /**
     * Records the type asked for each SKU, because onActivityResult only gets back JSON and must
     * recover the type from the productId; a later request for the same SKU overwrites the entry,
     * and Hashtable's synchronization covers writes from callers and reads from the result
     * callback.
     */
    private final Hashtable<String, InAppPurchaseType> mRequestedSkuTypes;

    private ServiceConnection mServiceConn;

    /**
     * Null before the connection is made and after a disconnect; read only through getService so
     * that a missing connection fails fast.
     */
    private IInAppBillingService mService;

    private ItemConsumer mConsumer;

    private SQLiteOpenHelper mSqlOpenHelper;

    private ListeningExecutorService mExecutor;

    private final Callbacks mCallbacks;

    private final AInAppPurchasePlatformEnvironment mPlatformEnvironment;

    /**
     * @param publicKey  the public key from Google developers control panel
     * @param managedItems the list of managed (non-consumable) SKUs
     */
    public GoogleIAP(AInAppPurchasePlatformEnvironment platformEnvironment, Callbacks callbacks, String publicKey,
              Collection<String> managedItems) {
        // The key is required because every receipt is checked against it in getReceipt.
        if (Strings.isNullOrEmpty(publicKey)) {
            throw new IllegalArgumentException("publicKey is empty");
        }
        Preconditions.checkNotNull(managedItems, "managedItems == null");
        mPlatformEnvironment = platformEnvironment;
        mCallbacks = callbacks;
        mRequestedSkuTypes = new Hashtable<String, InAppPurchaseType>();
        // The package name is taken once from the activity current at construction and sent with
        // every billing call.
        mPackageName = platformEnvironment.getCurrentActivity().getPackageName();
        mPublicKey = publicKey;
        // Copied into a set, so later changes to the caller's collection have no effect and
        // lookups are by hash.
        mManagedItems = new HashSet<String>(managedItems);
    }

    @Override
    public boolean isSupported(StoreCapability c) {
        boolean ret;
        // Capabilities without a case here throw, so a new StoreCapability constant needs its own
        // case.
        switch (c) {
        case SUBSCRIPTIONS:
            ret = true;
            break;
        case QUERY_STORE_ITEMS:
            ret = true;
            break;
        case USER_CAN_CHOOSE_AMOUNT:
            ret = false;
            break;
        default:
            throw new UnsupportedOperationException(String.format("Unsupported capability: %s", c));
        }
        return ret;
    }

    @Override
    public void validateSkus(List<String> skus) {
    }

    @Override
    public String getUserId() {
        return null;
    }

    @Override
    public void init() {
        // A cached pool starts a new thread when none is idle, so a purchase task blocked in
        // consumeAll does not hold back queued queries.
        mExecutor = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());
        mSqlOpenHelper = new AInAppPurchaseOpenHelper(mPlatformEnvironment.getCurrentActivity());
        // logDatabase closes the database it reads, so it runs before getWritableDatabase below,
        // which opens it again for the consumer.
        if (mLog.isDebugEnabled()) {
            logDatabase();
        }
        mConsumer = new ItemConsumer(mSqlOpenHelper.getWritableDatabase());
        mServiceConn = new ServiceConnectionImpl();
        // A false result means no matching service could be bound; this is reported through
        // onFailed instead of thrown, and on success the service arrives later in
        // onServiceConnected.
        boolean res = bindToBillingService();
        if (!res) {
            mCallbacks.onFailed(new Exception("Unable to bind to billing service"));
        }
    }

    @Override
    public void destroy() {
        // mServiceConn is set only by init, so this check skips unbinding when init never ran.
        if (mServiceConn != null) {
            mPlatformEnvironment.getCurrentActivity().unbindService(mServiceConn);
        }
        mExecutor.shutdown();
        try {
            // Waits at most 10 seconds. Tasks still running after that are abandoned and the
            // database is closed anyway.
            mExecutor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            mLog.error("Failed to await executors termination", e);
        }
        // The consumer closes the database only once the queued consume and query tasks are done.
        mConsumer.destroy();
        if (mSqlOpenHelper != null) {
            mSqlOpenHelper.close();
        }
    }

    @Override
    public void queryStoreItems(List<String> skus) {
        // The list is copied before the request, so the success callback reports the SKUs as they
        // were asked even if the caller changes its list.
        final List<String> newSkus = new ArrayList<String>(skus);
        // getService inside queryStoreItemsImpl throws IllegalStateException straight to the
        // caller when not connected; only failures of the request or of JSON parsing reach
        // onQueryStoreItemsFailed.
        ListenableFuture<List<ItemDescription>> future = queryStoreItemsImpl(skus);
        Futures.addCallback(future, new FutureCallback<List<ItemDescription>>() {
            @Override
            public void onFailure(Throwable t) {
                mCallbacks.onQueryStoreItemsFailed(t);
            }

            @Override
            public void onSuccess(List<ItemDescription> result) {
                mCallbacks.onQueryStoreItemsSuccessful(newSkus, result);
            }
        }, MoreExecutors.directExecutor());
    }

    @Override
    public void requestPurchase(final String sku, final InAppPurchaseType type, final String developerPayload) {
        // Fetched on the calling thread, so a missing connection throws here rather than reaching
        // onPurchaseFailed.
        final IInAppBillingService service = getService();
        // Stored before the task is submitted, so the type is in place before any result can reach
        // onActivityResult.
        mRequestedSkuTypes.put(sku, type);
        Callable<Object> task = new Callable<Object>() {

            @Override
            public Object call() throws RequestFailedException, RemoteException, IntentSender.SendIntentException {
                // Stored tokens are consumed before a new buy intent is requested; a
                // RequestFailedException there aborts the purchase through onPurchaseFailed.
                mConsumer.consumeAll();
                // Every type other than SUBSCRIPTION, including managed, unmanaged and UNKNOWN, is
                // requested as "inapp".
                String itype = "inapp";
                if (type == InAppPurchaseType.SUBSCRIPTION) {
                    itype = "subs";
                }
                Bundle buyIntentBundle = service.getBuyIntent(3, mPackageName, sku, itype,
                        developerPayload);
                // Any response code other than 0 fails the request, and IABUtils turns the code
                // into a readable description for the message.
                long response = IABUtils.getResponseCodeFromBundle(buyIntentBundle);
                if (response != 0) {
                    throw new RequestFailedException("getBuyIntent() Failed: " + IABUtils.getResponseDesc(response));
                }
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The result comes back to the activity with REQUEST_CODE_PURCHASE and is handled
                // here once the host forwards it to onActivityResult.
                mPlatformEnvironment.getCurrentActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_PURCHASE,
                        new Intent(), 0, 0, 0);
                return null;
            }
        };
        // Success needs no action because the real outcome arrives through onActivityResult; a
        // failure has no token yet, so null is passed.
        Futures.addCallback(mExecutor.submit(task), new FutureCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
            }

            @Override
            public void onFailure(Throwable t) {
                mCallbacks.onPurchaseFailed(t, null, sku, ResponseOrigin.PURCHASE_REQUEST);
            }
        }, MoreExecutors.directExecutor());
    }

    @Override
    public void confirm(String token, String sku, InAppPurchaseType type) {
        // Only unmanaged items are consumed, asynchronously and with errors only logged; for every
        // other type confirm does nothing.
        if (type == InAppPurchaseType.INAPPPURCHASE_UNMANAGED) {
            mConsumer.consumeAsync(token);
        }
    }

    @Override
    public void queryOwnedItems() {
        // The returned service is discarded; the call only makes a missing connection throw on the
        // caller's thread.
        getService();
        mExecutor.execute(new Runnable() {
            // A new Runnable is built per call, so these lists collect results for one query only.
            private List<Receipt> mOwnedItems = new ArrayList<Receipt>();
            private List<Throwable> mErrors = new ArrayList<Throwable>();

            @Override
            public void run() {
                try {
                    // Stored tokens are consumed first, so items whose consumption was still
                    // pending are settled before ownership is read.
                    mConsumer.consumeAll();

                    String continueToken = null;
                    // Results come in pages; each response may carry a continuation token, and the
                    // loop ends when it is null or empty, so two pages where the first returns a
                    // token and the second none take two calls.
                    do {
                        Bundle ownedItems = getService().getPurchases(3,
                            mPackageName, "inapp", continueToken);
                        continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                        // handleResponse throws on any bad page, which ends the whole query
                        // through onQueryOwnedItemsFailed with no partial result.
                        handleResponse(ownedItems, InAppPurchaseType.INAPPPURCHASE);
                    }
                    while (!Strings.isNullOrEmpty(continueToken));
                    // Reset so the subscription listing starts from its first page instead of
                    // reusing the last in-app token.
                    continueToken = null;
                    do {
                        Bundle ownedItems = getService().getPurchases(3,
                            mPackageName, "subs", continueToken);
                        continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                        handleResponse(ownedItems, InAppPurchaseType.SUBSCRIPTION);
                    } while (!Strings.isNullOrEmpty(continueToken));

                    // Reported as successful even when some receipts failed; those failures travel
                    // in mErrors beside the accepted receipts.
                    mCallbacks.onQueryOwnedItemsSuccessful(mOwnedItems, mErrors);
                } catch (RemoteException e) {
                    mCallbacks.onQueryOwnedItemsFailed(e);
                } catch (RequestFailedException e) {
                    mCallbacks.onQueryOwnedItemsFailed(e);
                }
            }

            private void handleResponse(Bundle ownedItems, InAppPurchaseType type) throws RequestFailedException {
                long response = IABUtils.getResponseCodeFromBundle(ownedItems);
                // All three lists must be present for a page to count as valid, though only the
                // data and signature lists are read.
                if ((response != 0) || !ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
                    || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
                    || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                    throw new RequestFailedException("Error querying owned items. Response: " + IABUtils.getResponseDesc(response));
                }
                List<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                mLog.debug("Owned items (type={}, count={})", type, purchaseDataList.size());
                // The two lists are paired by index: the i-th signature is used to verify the i-th
                // purchase data.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    try {
                        // A rejected or unparsable receipt is recorded in mErrors and the loop
                        // continues, so one bad entry does not drop the others.
                        mOwnedItems.add(getReceipt(purchaseData, signature, type));
                    } catch (ReceiptRejectedException e) {
                        mErrors.add(e);
                    } catch (JSONException | UnsupportedOperationException e) {
                        mErrors.add(e);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so the host can forward every activity result here.
        if (requestCode == REQUEST_CODE_PURCHASE) {
            if (data == null) {
                mCallbacks.onPurchaseFailed(new NullPointerException("No data"), null, null, ResponseOrigin.PURCHASE_REQUEST);
            } else {
                int responseCode = IABUtils.getResponseCodeFromIntent(data);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                // The SKU is read before the result is checked, so the failure and cancel
                // callbacks can still name the product; it stays null when no purchase data came
                // back.
                String sku = null;
                if (purchaseData != null) {
                    sku = IABUtils.getValueFromJSON("productId", purchaseData);
                }
                // Success needs RESULT_OK, response code 0 and both the purchase data and its
                // signature.
                if ((resultCode == Activity.RESULT_OK) && (responseCode == 0)
                    && (purchaseData != null) && (dataSignature != null)) {
                    // The type is missing when this instance never requested that SKU; without a
                    // known type the receipt is not built and the purchase is reported as failed.
                    InAppPurchaseType type = mRequestedSkuTypes.get(sku);
                    if ((type == null) || (type == InAppPurchaseType.UNKNOWN)) {
                        mCallbacks.onPurchaseFailed(new RequestFailedException("Unknown type"), null, sku,
                                ResponseOrigin.PURCHASE_REQUEST);
                        return;
                    }
                    try {
                        Receipt receipt = getReceipt(purchaseData, dataSignature, type);
                        mCallbacks.onPurchaseSuccessful(receipt, ResponseOrigin.PURCHASE_REQUEST);
                    } catch (JSONException | UnsupportedOperationException e) {
                        mCallbacks.onPurchaseFailed(e, null, sku, ResponseOrigin.PURCHASE_REQUEST);
                    } catch (ReceiptRejectedException e) {
                        // A rejected receipt is fully built before the signature check, so its
                        // token and SKU can be reported with the failure.
                        mCallbacks.onPurchaseFailed(e, e.getReceipt().getToken(), e.getReceipt().getSku(),
                                ResponseOrigin.PURCHASE_REQUEST);
                    }
                } else if (resultCode == Activity.RESULT_OK) {
                    String message = "Purchase error - Response: " + IABUtils.getResponseDesc(responseCode);
                    mCallbacks.onPurchaseFailed(new RequestFailedException(message), null, sku, ResponseOrigin.PURCHASE_REQUEST);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    String message = "Purchase canceled - Response: " + IABUtils.getResponseDesc(responseCode);
                    mLog.debug(message);
                    mCallbacks.onPurchaseCancelled(sku);
                } else {
                    String message = "Purchase failed - Result: " + resultCode + " Response: " + IABUtils.getResponseDesc(responseCode);
                    mLog.error(message);
                    mCallbacks.onPurchaseFailed(new RequestFailedException(message), null, sku, ResponseOrigin.PURCHASE_REQUEST);
                }
            }
        }
    }

    public XLogger getXLogger() {
        return mLog;
    }

    private boolean bindToBillingService() {
        String action = "com.android.vending.billing.InAppBillingService.BIND";
        Intent intent = new Intent(action);
        // Setting the package makes the intent explicit, which bindService requires on newer
        // Android versions, and limits binding to the store app's service.
        intent.setPackage("com.android.vending");
        return mPlatformEnvironment.getCurrentActivity().bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    private class ServiceConnectionImpl implements ServiceConnection {

        private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mLog.entry(name);
            // Clearing the service makes getService throw while disconnected, and the rebind below
            // has its result ignored.
            setService(null);
            bindToBillingService();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mLog.entry(name, service);
            // Binder to interface conversion; the service is stored before the support checks so
            // later calls can use it.
            IInAppBillingService billingService = IInAppBillingService.Stub.asInterface(service);
            setService(billingService);
            try {
                int response = billingService.isBillingSupported(3, mPackageName,
                        "inapp");
                // An unsupported billing type is only logged; onConnected is still called and
                // later calls fail with their own response codes.
                if (response != 0) {
                    mLog.warn("Billing is not supported: {}", IABUtils.getResponseDesc(response));
                }
                response = billingService.isBillingSupported(3, mPackageName,
                        "subs");
                if (response != 0) {
                    mLog.warn("Subscriptions are not supported: {}", IABUtils.getResponseDesc(response));
                }
                mCallbacks.onConnected();
                // Runs on this callback's thread: it first waits for any earlier consume task,
                // then queues a retry if stored tokens remain.
                mConsumer.consumeAllAsync();

            } catch (Exception e) {
                mCallbacks.onFailed(e);
            }
        }
    }

    private ListenableFuture<List<ItemDescription>> queryStoreItemsImpl(List<String> skus) {
        IInAppBillingService service = getService();
        // The SKU list is copied, then the request runs on the executor while the JSON conversion
        // runs on the thread that finishes it.
        Callable<List<String>> callableRequest = FunctionUtils.toCallable(new StoreItemsRequest(service, mPackageName),
                new ArrayList<String>(skus));
        ListenableFuture<List<String>> request = mExecutor.submit(callableRequest);
        // A JSONException from the converter fails the returned future, so it reaches the caller's
        // failure callback.
        return Futures.transformAsync(request, FunctionUtils.toAsyncFunction(new ItemDescriptionConverter()), MoreExecutors.directExecutor());
    }

    private Receipt getReceipt(String data, String signature, InAppPurchaseType type) throws JSONException,
            ReceiptRejectedException {
        mLog.entry(data, signature, type);

        JSONObject json = new JSONObject(data);
        String sku = json.getString("productId");
        // The type from the caller may be adjusted by MiscUtils.adjustType according to whether
        // the SKU is listed as managed.
        InAppPurchaseType adjustedType = MiscUtils.adjustType(type, mManagedItems.contains(sku));
        // A missing purchase token or developer payload becomes null instead of throwing.
        String token = IABUtils.getString(json, "purchaseToken", null);
        String developerPayload = IABUtils.getString(json, "developerPayload", null);

        int state = IABUtils.getInt(json, "purchaseState", -1);
        // Only purchaseState 0 is accepted. A missing state defaults to -1 and also throws; the
        // callers handle this unchecked exception as they handle a JSONException.
        if (state != 0) {
            throw new UnsupportedOperationException(String.format("Unsupported purchase state %s", state));
        }
        // The receipt is built before the signature check so that ReceiptRejectedException can
        // carry it to the callers.
        Receipt receipt = new Receipt();
        receipt.setToken(token);
        receipt.setSku(sku);
        receipt.setDeveloperPayload(developerPayload);
        receipt.setData(data);
        receipt.setSignature(signature);
        receipt.setType(adjustedType);

        // Verification uses the public key given at construction over the exact data string and
        // signature that were returned.
        if (!Security.verifyPurchase(mPublicKey, data, signature)) {
            throw new ReceiptRejectedException(receipt);
        }

        return receipt;
    }

    /**
     * Turns the raw detail strings from StoreItemsRequest into ItemDescription objects.
     */
    private class ItemDescriptionConverter implements UnaryFunction<List<String>, List<ItemDescription>> {

        @Override
        public List<ItemDescription> apply(List<String> items) throws JSONException {
            List<ItemDescription> ret = new ArrayList<ItemDescription>();
            // Each string is parsed as JSON; a missing productId, type, title, description or
            // price throws JSONException and fails the whole list.
            for (String item : items) {
                JSONObject json = new JSONObject(item);
                String sku = json.getString("productId");
                InAppPurchaseType type = convertIapType(sku, json.getString("type"));
                ItemDescription desc = new ItemDescription(sku, json.getString("title"),
                        json.getString("description"), type, json.getString("price"));
                ret.add(desc);
            }
            return ret;
        }

        private InAppPurchaseType convertIapType(String sku, String type) {
            // "inapp" becomes INAPPPURCHASE, adjusted for managed SKUs; "subs" becomes
            // SUBSCRIPTION; any other value becomes UNKNOWN.
            return type.equals("inapp") ? MiscUtils.adjustType(InAppPurchaseType.INAPPPURCHASE,
                    mManagedItems.contains(sku)) : type.equals("subs") ? InAppPurchaseType.SUBSCRIPTION : InAppPurchaseType.UNKNOWN;
        }
    }

    /**
     * Consumes purchase tokens through the unconsumed table: a token is stored before its consume
     * call and deleted only after it returns, so failed tokens can be retried, and mConsumeTask
     * tracks one queued background retry.
     */
    private class ItemConsumer {

        private static final String UNCONSUMED_TABLE = "unconsumed";

        private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

        /**
         * Guards mConsumeTask, which is set on the connection callback's thread and waited on from
         * executor threads.
         */
        private final Object mTaskLock = new Object();

        private final SQLiteDatabase mDb;

        private final Runnable mConsumeRunnable;

        private final String[] mTokenColumn;

        private Future<?> mConsumeTask;

        public ItemConsumer(SQLiteDatabase db) {
            mDb = db;
            // Errors are logged and not rethrown, so a RequestFailedException here does not
            // surface later through waitForPendingTask.
            mConsumeRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        consumePendingItems();
                    } catch (RequestFailedException e) {
                        mLog.error("Failed to consume pending items", e);
                    }
                }
            };
            mTokenColumn = new String[] { "token" };
        }

        public void destroy() {
            mDb.close();
        }

        public void consume(String token) throws RequestFailedException {
            ContentValues values = new ContentValues();
            values.put("token", token);
            // CONFLICT_IGNORE skips the insert instead of failing when the table's constraints
            // reject it, such as a token already stored.
            mDb.insertWithOnConflict(UNCONSUMED_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            // The row is deleted only after consumeImpl returns; if it throws, the token stays
            // stored for consumePendingItems to retry.
            consumeImpl(token);
            deleteToken(token);
        }

        public void consumeAsync(final String token) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        consume(token);
                    } catch (RequestFailedException e) {
                        String message = String.format("Failed to consume %s", token);
                        mLog.error(message, e);
                    }
                }
            });
        }

        /**
         * Waits for any queued retry, then consumes every stored token on the calling thread; wait
         * failures are wrapped in RequestFailedException.
         */
        public void consumeAll() throws RequestFailedException {
            try {
                waitForPendingTask();
            } catch (ExecutionException ex) {
                throw new RequestFailedException(ex);
            } catch (InterruptedException ex) {
                throw new RequestFailedException(ex);
            }
            consumePendingItems();
        }

        /**
         * Blocks the calling thread until the earlier retry finishes, then queues a new one only
         * when at least one token is stored.
         */
        public void consumeAllAsync() {
            try {
                waitForPendingTask();
            } catch (Exception e) {
                mLog.error("Failed to consume items", e);
            }
            if (hasUnconsumedTokens()) {
                synchronized (mTaskLock) {
                    mConsumeTask = mExecutor.submit(mConsumeRunnable);
                }
            }
        }

        private void consumeImpl(String token) throws RequestFailedException {
            mLog.entry(token);
            int response;
            try {
                response = getService().consumePurchase(3, mPackageName, token);
            } catch (RemoteException ex) {
                String message = String.format("Unable to consume %s. Remote exception %s", token, ex.getMessage());
                throw new RequestFailedException(message);
            }
            // Responses 0, 5 and 8 return normally, so callers delete the token and it is not
            // tried again; 5 and 8 are only logged.
            switch (response) {
            case 0:
                mLog.debug("Consumed {}", token);
                break;
            case 5:
                mLog.error("Developer error {}", token);
                break;
            case 8:
                mLog.warn("Don't own {}", token);
                break;
            // Response 6 is ignored only for this one token; for any other token it falls into
            // default and throws, which keeps the token stored.
            case 6:
                if (token.equals("inapp:com.nordanix.plugins.InAppPurchase:android.test.refunded")) {
                    mLog.debug("Error {}, ignore token {}", response, token);
                    break;
                }
                // fall through
            default:
                String message = String.format("Unable to consume %s. Response: %s", token, IABUtils.getResponseDesc(response));
                throw new RequestFailedException(message);
            }
        }

        /**
         * The lock is held while waiting, so consumeAllAsync cannot replace the task meanwhile;
         * get rethrows a failure of the task.
         */
        private void waitForPendingTask() throws ExecutionException, InterruptedException {
            synchronized (mTaskLock) {
                if (mConsumeTask != null) {
                    mConsumeTask.get();
                    mConsumeTask = null;
                }
            }
        }

        /**
         * Walks every stored token in table order, deleting each after a successful consume; the
         * first failure stops the walk and leaves the rest stored.
         */
        private void consumePendingItems() throws RequestFailedException {
            Cursor c = mDb.query(UNCONSUMED_TABLE, mTokenColumn, null, null, null, null, null);
            try {
                while (c.moveToNext()) {
                    String token = c.getString(0);
                    consumeImpl(token);
                    deleteToken(token);
                }
            } finally {
                c.close();
            }
        }

        private boolean hasUnconsumedTokens() {
            // The limit of "1" fetches at most one row, which is enough to test whether the table
            // is empty.
            Cursor c = mDb.query(UNCONSUMED_TABLE, mTokenColumn, null, null, null, null, null, "1");
            try {
                return c.moveToFirst();
            } finally {
                c.close();
            }
        }

        private void deleteToken(String token) {
            mLog.entry(token);
            // The token is bound as a query argument, not put into the SQL text.
            mDb.delete(UNCONSUMED_TABLE, "token=?", new String[] { token });
        }
    }

    private IInAppBillingService getService() {
        // The field is read once, so the null check and the return see the same value even if the
        // connection callback clears it in between.
        IInAppBillingService ret = mService;
        if (ret == null) {
            throw new IllegalStateException("Not connected to service");
        }
        return ret;
    }

    private void setService(IInAppBillingService service) {
        mService = service;
    }

    private void logDatabase() {
        mLog.debug("Log database");
        SQLiteDatabase db = mSqlOpenHelper.getReadableDatabase();
        Cursor c = null;
        try {
            mLog.debug("table=unsconsumed");
            // Reads the first column as an int id and the second as the token, then closes both
            // the cursor and the database in finally.
            c = db.query(ItemConsumer.UNCONSUMED_TABLE, null, null, null, null, null, null);
            while (c.moveToNext()) {
                int id = c.getInt(0);
                String token = c.getString(1);
                mLog.debug("id={}, token={}", id, token);
            }
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
    }
}
