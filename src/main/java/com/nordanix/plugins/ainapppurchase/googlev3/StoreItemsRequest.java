/*
 * Fetches store item details for a list of SKUs in batches of at most 20, asking about each batch
 * once as in-app products and once as subscriptions, and joins the raw JSON detail strings in that
 * order; any failed call aborts the whole request with RequestFailedException.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.nordanix.plugins.ainapppurchase.util.RequestFailedException;
import com.nordanix.plugins.ainapppurchase.util.UnaryFunction;

import java.util.ArrayList;
import java.util.List;

public class StoreItemsRequest implements UnaryFunction<List<String>, List<String>> {

    private static final int MAX_SKUS_PER_REQUEST = 20;

    private final IInAppBillingService mService;

    private final String mPackageName;

    public StoreItemsRequest(IInAppBillingService service, String packageName) {
        mService = service;
        mPackageName = packageName;
    }

    @Override
    public List<String> apply(List<String> skus) throws RequestFailedException {
        ArrayList<String> ret = new ArrayList<String>();
        int len = skus.size();
        // With 45 SKUs the batches are 0–20, 20–40 and 40–45, which makes six service calls.
        for (int i = 0; i < len; i += MAX_SKUS_PER_REQUEST) {
            List<String> skuRange = skus.subList(i, Math.min(i + MAX_SKUS_PER_REQUEST, skus.size()));
            ret.addAll(updateSkuDetails(skuRange, "inapp"));
            ret.addAll(updateSkuDetails(skuRange, "subs"));
        }
        return ret;
    }

    private List<String> updateSkuDetails(List<String> skus, String type) throws RequestFailedException {
        Bundle querySkus = new Bundle();
        // The subList view is copied into an ArrayList because putStringArrayList needs one.
        querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle skuDetails;
        try {
            skuDetails = mService.getSkuDetails(3, mPackageName, type, querySkus);
        } catch (RemoteException e) {
            throw new RequestFailedException("getSkuDetails() failed", e);
        }
        long response = IABUtils.getResponseCodeFromBundle(skuDetails);
        // A non-zero response or a missing DETAILS_LIST fails the whole request, including batches
        // that already succeeded.
        if ((response != 0) || !skuDetails.containsKey("DETAILS_LIST")) {
            throw new RequestFailedException("getSkuDetails() failed: " + IABUtils.getResponseDesc(response));
        }

        return skuDetails.getStringArrayList("DETAILS_LIST");
    }
}
