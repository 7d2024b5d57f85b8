/*
 * Adapts the Samsung IAP helper library to the AInAppPurchase interface. The constructor builds
 * two lookups from the configured items, one by sku and one by store item ID, and init() obtains
 * the helper for the current activity. queryStoreItems() and requestPurchase() start asynchronous
 * helper calls whose results come back to this same object in onGetItem() and onPayment(). Each
 * flow has its own one-permit semaphore, taken when the request starts and released either when
 * starting throws or in the callback's finally block, so one query and one purchase can be in
 * flight at once. The requested skus and the purchasing sku are kept in fields between the start
 * and the callback, and init() must run before any method that touches the helper.
 */
package com.nordanix.plugins.ainapppurchase.samsung;

import android.app.Activity;
import android.content.Intent;

import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class SamsungIAP implements AInAppPurchase, OnPaymentListener, OnGetItemListener, OnGetInboxListener {

    private static final XLogger sLog = XLoggerFactory.getXLogger(SamsungIAP.class);

    private final AInAppPurchasePlatformEnvironment mPlatformEnvironment;
    private final AInAppPurchase.Callbacks mCallbacks;
    private final String mIapGroupId;

    private SamsungIapHelper mIapHelper;
    private final SamsungIapMode mIapMode;

    /**
     * Keyed by sku; validateSkus() and getItemId() use it to turn a caller's sku into a store item
     * ID. A later list entry with the same sku replaces an earlier one.
     */
    private final Map<String, SamsungItemInfo> mItemInfoMap;
    /**
     * Reverse lookup keyed by store item ID, used to map store responses for purchases and item
     * lists back to skus.
     */
    private final Map<String, SamsungItemInfo> mIdToItemMap;
    /**
     * Each holds one permit; tryAcquire() in the starting method rejects an overlapping request
     * instead of blocking the caller.
     */
    private final Semaphore mQueryStoreItemsSemaphore;
    private final Semaphore mRequestPurchaseSemaphore;
    /**
     * Set by queryStoreItems(), then read and cleared by onGetItem().
     */
    private Collection<String> mQueryStoreItemsSkus;
    /**
     * Set by requestPurchase(), then read and cleared by onPayment(), which checks the store's
     * reported item against it.
     */
    private String mPurchasingSku;

    public SamsungIAP(final AInAppPurchasePlatformEnvironment platformEnvironment,
            final AInAppPurchase.Callbacks callbacks, final String iapGroupId, final List<SamsungItemInfo> itemInfoList,
            final SamsungIapMode iapMode) {
        sLog.entry(platformEnvironment, callbacks, iapGroupId, itemInfoList, iapMode);

        mPlatformEnvironment = Preconditions.checkNotNull(platformEnvironment, "platformEnvironment == null");
        mCallbacks = Preconditions.checkNotNull(callbacks, "callbacks == null");
        Preconditions.checkNotNull(itemInfoList, "itemInfoList == null");
        mIapGroupId = iapGroupId;
        mIapMode = iapMode;

        mItemInfoMap = new HashMap<String, SamsungItemInfo>();
        mIdToItemMap = new HashMap<String, SamsungItemInfo>();
        for (final SamsungItemInfo item : itemInfoList) {
            mItemInfoMap.put(item.getSku(), item);
            mIdToItemMap.put(item.getItemId(), item);
        }

        mRequestPurchaseSemaphore = new Semaphore(1);
        mQueryStoreItemsSemaphore = new Semaphore(1);
    }

    @Override
    public void init() {
        // The helper is bound to whichever activity is current now, and onConnected is reported at
        // once because no separate connection step is performed.
        mIapHelper = SamsungIapHelper.getInstance(mPlatformEnvironment.getCurrentActivity(), mIapMode.toInt());
        mCallbacks.onConnected();
    }

    public XLogger getXLogger() {
        return sLog;
    }

    @Override
    public void validateSkus(List<String> skus) {
        Preconditions.checkNotNull(skus, "skus == null");
        // Every unknown sku is collected before throwing, so the message names all of them: for
        // skus [a, x, y] with only a configured, the message is "Unknown SKUs: x, y". An empty
        // list passes.
        final List<String> missing = new ArrayList<String>();
        int i = 0;
        for (final String sku : skus) {
            ++i;
            if (!mItemInfoMap.containsKey(sku)) {
                missing.add(sku);
            }
        }
        if (!missing.isEmpty()) {
            final String missingString = Joiner.on(", ").join(missing);
            throw new IllegalStateException("Unknown SKUs: " + missingString);
        }
    }

    @Override
    public boolean isSupported(StoreCapability capability) {
        final boolean result;
        switch (capability) {
        case QUERY_STORE_ITEMS:
            result = true;
            break;
        case SUBSCRIPTIONS:
        case USER_CAN_CHOOSE_AMOUNT:
            result = false;
            break;
        // Any capability not listed above throws rather than returning false.
        default:
            final String m = String.format("Unsupported capability: %s", capability);
            throw new UnsupportedOperationException(m);
        }
        return result;
    }

    @Override
    public String getUserId() {
        return null;
    }

    @Override
    public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
    }

    @Override
    public void destroy() {
        // Depends on mIapHelper having been set by init().
        mIapHelper.removeAllListener();
        mIapHelper.dispose();
    }

    @Override
    public void queryStoreItems(final List<String> skus) {
        // A second call while one is pending only reports failure and leaves the pending query's
        // stored skus alone.
        if (!mQueryStoreItemsSemaphore.tryAcquire()) {
            final Exception e = new IllegalStateException("There can be only one ongoing queryStoreItems() at a time");
            mCallbacks.onQueryStoreItemsFailed(e);
        } else {
            try {
                Preconditions.checkNotNull(skus, "skus == null");
                // Copied into a set, so duplicate skus collapse and onGetItem() can test
                // membership quickly.
                mQueryStoreItemsSkus = new HashSet<String>(skus);
                // The result arrives later in onGetItem(), which frees the permit; if this call
                // throws synchronously, the catch frees it instead.
                mIapHelper.getItemList(mIapGroupId, 1, 1000, "10", mIapMode.toInt(), this);
            } catch (final Exception e) {
                mQueryStoreItemsSemaphore.release();
                mCallbacks.onQueryStoreItemsFailed(e);
            }
        }
    }

    @Override
    public void requestPurchase(String sku, InAppPurchaseType type, String developerPayload) {
        // Same single-flight guard as queryStoreItems(); the rejected call's sku is passed to the
        // failure callback.
        if (!mRequestPurchaseSemaphore.tryAcquire()) {
            final Exception e = new IllegalStateException("There can be only one ongoing requestPurchase() at a time");
            mCallbacks.onPurchaseFailed(e, null, sku, ResponseOrigin.PURCHASE_REQUEST);
        } else {
            try {
                mPurchasingSku = sku;
                // getItemId() throws for an unknown sku, which lands in the catch, frees the
                // permit and reports the failure with that sku.
                mIapHelper.startPayment(mIapGroupId, getItemId(sku), true, this);
            } catch (final Exception e) {
                mRequestPurchaseSemaphore.release();
                mCallbacks.onPurchaseFailed(e, null, sku, ResponseOrigin.PURCHASE_REQUEST);
            }
        }
    }

    @Override
    public void confirm(String token, String sku, InAppPurchaseType type) {
    }

    @Override
    public void queryOwnedItems() {
        try {
            throw new UnsupportedOperationException("Not implemented");
        } catch (final Exception e) {
            mCallbacks.onQueryOwnedItemsFailed(e);
        }
    }

    @Override
    public void onPayment(final ErrorVo errorVo, final PurchaseVo purchaseVo) {
        // The stashed sku is cleared before any check can throw; every outcome reaches exactly one
        // callback, and finally always frees the purchase permit.
        final String sku = mPurchasingSku;
        mPurchasingSku = null;
        try {
            Preconditions.checkNotNull(errorVo, "errorVo == null");
            // Only a success code (0) requires purchase data; a failure may come with a null
            // purchaseVo.
            Preconditions.checkArgument(errorVo.getErrorCode() != 0 || purchaseVo != null,
                    "purchaseVo can't be null if IAP is successful");

            switch (errorVo.getErrorCode()) {
            case 0: { // success
                // The store's item ID is mapped back to a sku that must equal the requested one;
                // an unknown ID or a mismatch throws and is reported as a purchase failure.
                final SamsungItemInfo itemInfo = findItemById(purchaseVo.getItemId());
                final String purchaseSku = itemInfo.getSku();
                final String m = String.format("Expected sku '%s', got '%s'", sku, purchaseSku);
                Preconditions.checkState(Objects.equal(sku, purchaseSku), m);

                // The token is the store purchase ID, the data is the store's raw JSON, and the
                // amount is always 1.
                final Receipt receipt = new Receipt();
                receipt.setToken(purchaseVo.getPurchaseId());
                receipt.setSku(purchaseSku);
                receipt.setData(purchaseVo.getJsonString());
                receipt.setAmount(1);
                receipt.setType(itemInfo.getType());

                mCallbacks.onPurchaseSuccessful(receipt, ResponseOrigin.PURCHASE_REQUEST);
            }
                break;

            // Cancellation is reported separately from failure and carries only the requested sku.
            case 1: // payment cancelled
                mCallbacks.onPurchaseCancelled(sku);
                break;

            default: {
                // Any other code becomes an exception whose message joins the store's error
                // string, numeric code and extra text.
                final String m = String.format(Locale.ENGLISH, "%s, code=%d, extra='%s'", errorVo.getErrorString(),
                        errorVo.getErrorCode(), errorVo.getExtraString());
                mCallbacks.onPurchaseFailed(new Exception(m), null, sku, ResponseOrigin.PURCHASE_REQUEST);
            }
                break;
            }
        } catch (final Exception e) {
            mCallbacks.onPurchaseFailed(e, null, sku, ResponseOrigin.PURCHASE_REQUEST);
        } finally {
            mRequestPurchaseSemaphore.release();
        }
    }

    @Override
    public void onGetItem(final ErrorVo errorVo, final ArrayList<ItemVo> itemList) {
        // Same pattern as onPayment(): the stored skus are taken and cleared first, and finally
        // always frees the query permit.
        final Collection<String> requestedSkus = mQueryStoreItemsSkus;
        mQueryStoreItemsSkus = null;
        try {
            Preconditions.checkNotNull(errorVo, "errorVo == null");
            Preconditions.checkArgument(errorVo.getErrorCode() != 0 || itemList != null,
                    "itemList can't be null if request is successful");

            switch (errorVo.getErrorCode()) {
            case 0: { // success
                final List<ItemDescription> descriptions = new ArrayList<ItemDescription>();
                // Null entries, item IDs that aren't configured, and configured items that weren't
                // requested are all skipped, so descriptions covers only requested skus that the
                // store returned.
                for (final ItemVo item : itemList) {
                    if (item != null) {
                        final SamsungItemInfo info = mIdToItemMap.get(item.getItemId());
                        if (info != null) {
                            final String sku = info.getSku();
                            if (requestedSkus.contains(sku)) {
                                descriptions.add(new ItemDescription(sku, item.getItemName(), item.getItemDesc(), info.getType(),
                                        item.getItemPriceString()));
                            }
                        }
                    }
                }

                // The full requested sku list is passed along with the descriptions, so any sku
                // absent from the descriptions was requested but not returned by the store.
                mCallbacks.onQueryStoreItemsSuccessful(new ArrayList<String>(requestedSkus), descriptions);
            }
                break;

            default: {
                final String m = String.format(Locale.ENGLISH, "%s, code=%d, extra='%s'", errorVo.getErrorString(),
                        errorVo.getErrorCode(), errorVo.getExtraString());
                mCallbacks.onQueryStoreItemsFailed(new Exception(m));
            }
                break;
            }
        } catch (final Exception e) {
            mCallbacks.onQueryStoreItemsFailed(e);
        } finally {
            mQueryStoreItemsSemaphore.release();
        }
    }

    @Override
    public void onGetItemInbox(ErrorVo errorVo, ArrayList<InboxVo> inboxList) {
        // The inbox is only logged here; nothing is forwarded to the callbacks.
        sLog.entry(errorVo.dump(), inboxList);
        if (inboxList != null) {
            for (final InboxVo item : inboxList) {
                sLog.debug(item.dump());
            }
        }
    }

    /**
     * Throws IllegalArgumentException for an unknown sku; its caller runs it inside a try block
     * that reports the failure.
     */
    private String getItemId(final String sku) {
        final SamsungItemInfo item = mItemInfoMap.get(sku);
        if (item == null) {
            final String m = String.format("Unknown sku '%s'", sku);
            throw new IllegalArgumentException(m);
        }
        return item.getItemId();
    }

    /**
     * Throws IllegalArgumentException for an unknown ID; onPayment() catches this and reports it
     * as a purchase failure.
     */
    private SamsungItemInfo findItemById(final String itemId) {
        final SamsungItemInfo item = mIdToItemMap.get(itemId);
        if (item == null) {
            final String m = String.format("Unknown item ID '%s'", itemId);
            throw new IllegalArgumentException(m);
        }
        return item;
    }
}
