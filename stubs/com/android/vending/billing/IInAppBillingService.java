/*
 * Stand-in for the Google Play Store's in-app billing service, version 3 (no package serves it):
 * the interface with the five calls the code makes, and a Stub that plays the Play Store in this
 * process. It sells the items a test adds; its purchase screen answers as a user who does not pay
 * (cancelled) unless a test sets approve. It holds no signing key, so no purchase it approves
 * carries a valid signature.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        private final Context mContext;

        private final Map<String, JSONObject> mItems = new ConcurrentHashMap<>();

        /** The user's unconsumed "inapp" purchases: token to purchase data. */
        public final Map<String, JSONObject> purchases = new ConcurrentHashMap<>();

        /** Whether the purchase screen approves a buy (set by tests only). */
        public volatile boolean approve;

        /** What the purchase screen of the last buy intent returns to the activity. */
        public volatile int resultCode;
        public volatile Intent result;

        public Stub(Context context) {
            mContext = context;
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            // Only a binder that holds this Stub in the same process yields an interface; any
            // other gives null, whereas AIDL-generated code wraps a binder from another process in
            // a proxy.
            return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        /** Puts an item on sale; type is "inapp" or "subs". */
        public void addItem(String sku, String type, String title, String description, String price) throws JSONException {
            mItems.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title)
                    .put("description", description).put("price", price));
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Always 0 (OK) for any API version and type; the Play Store answers an error code for
            // ones it does not support.
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                JSONObject item = mItems.get(sku);
                if (item != null && type.equals(item.optString("type"))) {
                    details.add(item.toString());
                }
            }
            Bundle ret = new Bundle();
            ret.putInt("RESPONSE_CODE", 0);
            ret.putStringArrayList("DETAILS_LIST", details);
            return ret;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
                throws RemoteException {
            Bundle ret = new Bundle();
            if (!mItems.containsKey(sku)) {
                ret.putInt("RESPONSE_CODE", 4); // item unavailable
                return ret;
            }
            Intent screenResult = new Intent();
            // A second buy of an unconsumed item is approved again here; the Play Store answers
            // such a request with 7, item already owned.
            if (approve) {
                String token = UUID.randomUUID().toString();
                try {
                    JSONObject purchase = new JSONObject().put("packageName", packageName).put("productId", sku)
                            .put("purchaseToken", token).put("purchaseState", 0).put("developerPayload", developerPayload);
                    purchases.put(token, purchase);
                    screenResult.putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", "");
                } catch (JSONException e) {
                    throw new RemoteException(e.getMessage());
                }
                resultCode = Activity.RESULT_OK;
            } else {
                screenResult.putExtra("RESPONSE_CODE", 1); // user cancelled
                resultCode = Activity.RESULT_CANCELED;
            }
            result = screenResult;
            ret.putInt("RESPONSE_CODE", 0);
            ret.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0,
                    new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending"), 0));
            return ret;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            // Purchases are not split by type: "subs" always gets empty lists, even after a
            // subscription was bought, and those purchases are listed under "inapp"; the
            // continuation token is ignored.
            if (type.equals("inapp")) {
                for (JSONObject purchase : purchases.values()) {
                    skus.add(purchase.optString("productId"));
                    data.add(purchase.toString());
                    signatures.add("");
                }
            }
            Bundle ret = new Bundle();
            ret.putInt("RESPONSE_CODE", 0);
            ret.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            ret.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            ret.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return ret;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return purchases.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
        }
    }
}
