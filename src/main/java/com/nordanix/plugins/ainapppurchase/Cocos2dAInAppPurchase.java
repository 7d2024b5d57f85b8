/*
 * Bridges a store implementation to native C++ code. Calls from the game go to the AInAppPurchase
 * instance built by the factory, and every result callback from it is re-posted to the Cocos2d-x
 * GL thread and handed to a native method along with the handle given at construction. Item
 * descriptions from a successful store query are cached in a map that the getters read, so
 * getTitle, getPrice and the others return null or unknown until queryStoreItems has succeeded for
 * that SKU. Each successful or owned purchase also sets a payer flag in the current activity's
 * private preferences, which isPayerUser reads back.
 */
package com.nordanix.plugins.ainapppurchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.nordanix.plugins.Plugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class Cocos2dAInAppPurchase implements AInAppPurchase.Callbacks, Plugin {
    /**
     * Integer codes sent to native code for a ResponseOrigin; toCppEnum(ResponseOrigin) maps onto
     * exactly these two values.
     */
    private static final int RESPONSE_ORIGIN_PURCHASE_REQUEST = 0;
    private static final int RESPONSE_ORIGIN_OWNED_ITEMS_QUERY = 1;

    /**
     * Item type codes returned by getType; UNKNOWN also covers SKUs that are not in the cache.
     */
    private static final int INAPPPURCHASE_TYPE_UNKNOWN = 0;
    private static final int INAPPPURCHASE_TYPE_MANAGED = 1;
    private static final int INAPPPURCHASE_TYPE_UNMANAGED = 2;

    private static final String PAYER_USER_PROPERTY = "PayerUser";

    private final XLogger mLog = XLoggerFactory.getXLogger(this.getClass());

    /**
     * Native handle passed back unchanged as the first argument of every native callback.
     */
    private final long mNativeCallbacks;
    private final AInAppPurchase mImpl;
    private final AInAppPurchasePlatformEnvironment mPlatformEnvironment;
    /**
     * Keyed by SKU and filled only by onQueryStoreItemsSuccessful; a later result for the same SKU
     * replaces the earlier entry.
     */
    private final Map<String,ItemDescription> mItems;

    public Cocos2dAInAppPurchase(AInAppPurchaseFactory factory, AInAppPurchasePlatformEnvironment platformEnvironment,
                                 Map<String,String> properties, boolean enableLog, long callbacks) {
        mPlatformEnvironment = platformEnvironment;
        mNativeCallbacks = callbacks;
        // Passing this as the callbacks receiver makes the store implementation report back
        // through the callback methods below.
        mImpl = factory.createAInAppPurchase(this, properties, enableLog, null);
        mItems = new HashMap<String,ItemDescription>();
    }

    // Plugin interface

    @Override
    public void destroy() {
        mImpl.destroy();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        mImpl.onActivityResult(activity, requestCode, resultCode, data);
    }

    // API

    public void requestPurchase(String sku) {
        // A RuntimeException thrown synchronously is turned into the same failure callback the
        // store would send, with a null token; an Error is reported the same way and then
        // rethrown.
        try {
            mImpl.requestPurchase(sku, InAppPurchaseType.INAPPPURCHASE, null);
        } catch(RuntimeException ex) {
            onPurchaseFailed(ex, null, sku, ResponseOrigin.PURCHASE_REQUEST);
        } catch(Error ex) {
            onPurchaseFailed(ex, null, sku, ResponseOrigin.PURCHASE_REQUEST);
            throw ex;
        }
    }

    public void queryOwnedItems() {
        try {
            mImpl.queryOwnedItems();
        } catch(RuntimeException ex) {
            onQueryOwnedItemsFailed(ex);
        } catch(Error ex) {
            onQueryOwnedItemsFailed(ex);
            throw ex;
        }
    }

    public void queryStoreItems(String[] skus) {
        try {
            mImpl.queryStoreItems(Arrays.asList(skus));
        } catch(RuntimeException ex) {
            onQueryStoreItemsFailed(ex);
        } catch (Error ex) {
            onQueryStoreItemsFailed(ex);
            throw ex;
        }
    }

    /**
     * Confirmation always uses the unmanaged type, and failures are only logged, so native code
     * gets no callback for a failed confirm.
     */
    public void confirm(String token, String sku) {
        try {
            mImpl.confirm(token, sku, InAppPurchaseType.INAPPPURCHASE_UNMANAGED);
        } catch(RuntimeException ex) {
            String m = String.format("Failed to confirm purchase: %s, %s", token, sku);
            mLog.error(m, ex);
        }
    }

    public boolean isPayerUser() {
        final SharedPreferences prefs = getSharedPreferences();
        boolean ret = false;
        // If the key holds a value of another type, getBoolean throws ClassCastException, and
        // false is returned.
        try {
            ret = prefs.getBoolean(PAYER_USER_PROPERTY, false);
        } catch(ClassCastException ex) {
            mLog.warn("Failed to read user payer property", ex);
        }

        return ret;
    }

    public String getTitle(String sku) {
        final ItemDescription item = mItems.get(sku);
        return  (item != null) ? item.getTitle() : null;
    }

    public String getDescription(String sku) {
        final ItemDescription item = mItems.get(sku);
        return  (item != null) ? item.getDescription() : null;
    }

    public String getPrice(String sku) {
        final ItemDescription item = mItems.get(sku);
        return  (item != null) ? item.getPrice() : null;
    }

    public int getType(String sku) {
        final ItemDescription item = mItems.get(sku);
        // A cached store type is mapped to the int codes above; an uncached SKU yields UNKNOWN.
        return  (item != null) ? toCppEnum(item.getType()) : INAPPPURCHASE_TYPE_UNKNOWN;
    }

    // AInAppPurchase callbacks

    @Override
    public void onConnected() {
        // The native call is deferred to the GL thread instead of being made on the thread that
        // delivered the callback.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dAInAppPurchase.this.onConnected(mNativeCallbacks);
            }
        });
    }

    @Override
    public void onFailed(final Throwable failure) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // getMessage() can be null, and that null is passed through as the error string.
                Cocos2dAInAppPurchase.this.onFailed(mNativeCallbacks, failure.getMessage());
            }
        });
    }

    @Override
    public void onPurchaseSuccessful(Receipt receipt, ResponseOrigin origin) {
        // Receipt fields are read here, on the calling thread, so the runnable captures only plain
        // strings.
        final String token = receipt.getToken();
        final String sku = receipt.getSku();
        final String data = receipt.getData();

        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The flag is committed before the native handler runs on the same thread, so
                // isPayerUser already returns true inside that handler.
                setPayerUser();
                Cocos2dAInAppPurchase.this.onPurchaseSuccessful(mNativeCallbacks, token, sku, data, toCppEnum(origin));
            }
        });
    }

    @Override
    public void onPurchasePending(String token, String sku, ResponseOrigin origin) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dAInAppPurchase.this.onPurchasePending(mNativeCallbacks, token, sku, toCppEnum(origin));
            }
        });
    }

    @Override
    public void onPurchaseFailed(final Throwable failure, final String token, final String sku, final ResponseOrigin origin) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The origin is converted with toCppEnum inside the runnable, so the conversion
                // also happens on the GL thread.
                Cocos2dAInAppPurchase.this.onPurchaseFailed(mNativeCallbacks, failure.getMessage(), token, sku, toCppEnum(origin));
            }
        });
    }

    @Override
    public void onPurchaseCancelled(final String sku) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dAInAppPurchase.this.onPurchaseCancelled(mNativeCallbacks, sku);
            }
        });
    }

    @Override
    public void onQueryOwnedItemsSuccessful(List<Receipt> ownedItems, List<Throwable> errors) {
        // TODO: report any errors to C++ side as well
        for (Receipt receipt : ownedItems) {
            // Each owned receipt is posted as its own runnable and reported as a successful
            // purchase with OWNED_ITEMS_QUERY origin; the errors list is not forwarded, and an
            // empty list produces no native call at all.
            final String token = receipt.getToken();
            final String sku = receipt.getSku();
            final String data = receipt.getData();

            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    setPayerUser();
                    Cocos2dAInAppPurchase.this.onPurchaseSuccessful(mNativeCallbacks, token, sku, data, toCppEnum(ResponseOrigin.OWNED_ITEMS_QUERY));
                }
            });
        }
    }

    @Override
    public void onQueryOwnedItemsFailed(final Throwable failure) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dAInAppPurchase.this.onQueryOwnedItemsFailed(mNativeCallbacks, failure.getMessage());
            }
        });
    }

    @Override
    public void onQueryStoreItemsSuccessful(List<String> requestedSkus, List<ItemDescription> items) {
        for (ItemDescription item : items) {
            // The cache is filled before the native notification is posted, so the getters already
            // see the new items when native code is told.
            mItems.put(item.getSku(), item);
        }

        // All requested SKUs are sent, not only the ones returned; if "a" and "b" are requested
        // and only "a" comes back, both are reported and getTitle("b") stays null.
        final String[] aSkus = new String[requestedSkus.size()];
        requestedSkus.toArray(aSkus);

        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dAInAppPurchase.this.onQueryStoreItemsSuccessful(mNativeCallbacks, aSkus);
            }
        });
    }

    @Override
    public void onQueryStoreItemsFailed(final Throwable failure) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dAInAppPurchase.this.onQueryStoreItemsFailed(mNativeCallbacks, failure.getMessage());
            }
        });
    }

    // Native callbacks

    private native void onConnected(long callbacks);
    private native void onFailed(long callbacks, String error);
    private native void onPurchaseSuccessful(long callbacks, String token, String sku, String data, int origin);
    private native void onPurchasePending(long callbacks, String token, String sku, int origin);
    private native void onPurchaseFailed(long callbacks, String error, String token, String sku, int origin);
    private native void onPurchaseCancelled(long callbacks, String sku);
    private native void onQueryOwnedItemsFailed(long callbacks, String error);
    private native void onQueryStoreItemsSuccessful(long callbacks, String[] items);
    private native void onQueryStoreItemsFailed(long callbacks, String error);

    // Utility

    private int toCppEnum(ResponseOrigin origin) {
        // Every origin other than PURCHASE_REQUEST maps to 1, the owned-items code.
        switch (origin) {
            case PURCHASE_REQUEST:
                return RESPONSE_ORIGIN_PURCHASE_REQUEST;
            default:
                return RESPONSE_ORIGIN_OWNED_ITEMS_QUERY;
        }
    }

    private int toCppEnum(InAppPurchaseType type) {
        // INAPPPURCHASE, the type requestPurchase uses, has no case here and falls to UNKNOWN
        // along with any other value.
        switch (type) {
            case INAPPPURCHASE_MANAGED:
                return INAPPPURCHASE_TYPE_MANAGED;
            case INAPPPURCHASE_UNMANAGED:
                return INAPPPURCHASE_TYPE_UNMANAGED;
            default:
                return INAPPPURCHASE_TYPE_UNKNOWN;
        }
    }

    private void setPayerUser() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PAYER_USER_PROPERTY, true);
        // commit writes synchronously and returns whether it succeeded; that result is ignored.
        editor.commit();
    }
    
    private SharedPreferences getSharedPreferences() {
        // Requires a current activity; the preferences file "AInAppPurchase" is opened in private
        // mode.
        Activity current = mPlatformEnvironment.getCurrentActivity();
        return current.getSharedPreferences("AInAppPurchase", Context.MODE_PRIVATE);
    }
}
