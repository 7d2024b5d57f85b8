/*
 * Store-neutral purchase interface: callers ask through its methods and learn the outcome through
 * Callbacks, so only isSupported and getUserId return a value. There is one implementation per
 * store, chosen by AInAppPurchaseFactory, which calls init before handing it out.
 */
package com.nordanix.plugins.ainapppurchase;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * One app store's purchases. Results come back through {@link Callbacks}.
 */
public interface AInAppPurchase {

    void validateSkus(List<String> skus);

    /**
     * Lets callers check a StoreCapability before relying on it.
     */
    boolean isSupported(StoreCapability capability);

    String getUserId();

    void init();

    void destroy();

    void queryStoreItems(List<String> skus);

    void requestPurchase(String sku, InAppPurchaseType requestedType, String developerPayload);

    void confirm(String token, String sku, InAppPurchaseType type);

    void queryOwnedItems();

    /**
     * The caller forwards the activity results it receives, so the store can handle them.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    /**
     * What a store reports back.
     */
    interface Callbacks {

        void onConnected();

        void onFailed(Throwable failure);

        /**
         * origin tells whether the result answers a purchase request or an owned-items query.
         */
        void onPurchaseSuccessful(Receipt receipt, ResponseOrigin origin);

        void onPurchasePending(String token, String sku, ResponseOrigin origin);

        void onPurchaseFailed(Throwable failure, String token, String sku, ResponseOrigin origin);

        void onPurchaseCancelled(String sku);

        /**
         * One call carries both the receipts read and the errors met, so some owned items can fail
         * while others succeed.
         */
        void onQueryOwnedItemsSuccessful(List<Receipt> ownedItems, List<Throwable> errors);

        void onQueryOwnedItemsFailed(Throwable failure);

        void onQueryStoreItemsSuccessful(List<String> requestedSkus, List<ItemDescription> items);

        void onQueryStoreItemsFailed(Throwable failure);
    }
}
