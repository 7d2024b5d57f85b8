/*
 * Stand-in for the Amazon In-App Purchasing SDK (no package serves it): the Appstore in this
 * process. It answers each request later on the main thread through the registered listener.
 * It sells the products a test adds and holds the receipts of what the user bought; a purchase
 * fails (the user does not pay) unless a test sets approve, and every request fails while a test
 * sets available to false.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PurchasingService {

    public static boolean IS_SANDBOX_MODE;

    /** The products on sale by SKU, the user's receipts, the fulfilled receipt ids. */
    public static final Map<String, Product> products = new ConcurrentHashMap<>();
    public static final List<Receipt> receipts = new CopyOnWriteArrayList<>();
    public static final Set<String> fulfilled = ConcurrentHashMap.newKeySet();

    public static volatile boolean approve;
    public static volatile boolean available = true;

    private static PurchasingListener sListener;
    private static Handler sHandler;

    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
        sHandler = new Handler(context.getMainLooper());
    }

    /**
     * getUserData returns nothing here, where the real SDK returns the RequestId of the request;
     * the answer always carries the same fixed user id.
     */
    public static void getUserData() {
        final UserDataResponse response = new UserDataResponse(available ? UserDataResponse.RequestStatus.SUCCESSFUL
                : UserDataResponse.RequestStatus.FAILED, new UserData("stand-in-user"));
        sHandler.post(() -> sListener.onUserDataResponse(response));
    }

    /**
     * getProductData also returns nothing here instead of the RequestId the real SDK gives back.
     */
    public static void getProductData(Set<String> skus) {
        Map<String, Product> found = new HashMap<>();
        Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            if (products.containsKey(sku)) {
                found.put(sku, products.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        final ProductDataResponse response = new ProductDataResponse(available ? ProductDataResponse.RequestStatus.SUCCESSFUL
                : ProductDataResponse.RequestStatus.FAILED, found, unavailable);
        sHandler.post(() -> sListener.onProductDataResponse(response));
    }

    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        Product product = products.get(sku);
        Receipt receipt = null;
        PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.FAILED;
        if (available && product == null) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (available && approve) {
            receipt = new Receipt(UUID.randomUUID().toString(), sku, product.getProductType(), false);
            receipts.add(receipt);
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
        }
        final PurchaseResponse response = new PurchaseResponse(id, status, receipt);
        sHandler.post(() -> sListener.onPurchaseResponse(response));
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            fulfilled.add(receiptId);
        }
    }

    /** The receipts of entitlements, subscriptions and consumables not yet fulfilled. */
    public static void getPurchaseUpdates(boolean reset) {
        // The reset argument is ignored, so every call answers with all owned receipts at once and
        // hasMore false; in the real SDK, reset false gives only the receipts since the last call.
        List<Receipt> owned = new ArrayList<>();
        for (Receipt receipt : receipts) {
            if (receipt.getProductType() != ProductType.CONSUMABLE || !fulfilled.contains(receipt.getReceiptId())) {
                owned.add(receipt);
            }
        }
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(available ? PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL
                : PurchaseUpdatesResponse.RequestStatus.FAILED, owned, false);
        sHandler.post(() -> sListener.onPurchaseUpdatesResponse(response));
    }
}
