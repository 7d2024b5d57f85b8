/*
 * Wraps another AInAppPurchase and logs each call as it passes through, then delegates with the
 * arguments unchanged. Most methods log an XLogger entry record with their arguments. isSupported
 * and getUserId delegate without logging, and init logs a fixed version string instead of an
 * entry.
 */
package com.nordanix.plugins.ainapppurchase;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.slf4j.ext.XLogger;

class LoggingDecorator implements AInAppPurchase {
    private final AInAppPurchase mImpl;
    private final XLogger mLog;

    public LoggingDecorator (AInAppPurchase impl, XLogger log) {
        mImpl = impl;
        mLog = log;
    }

    // AInAppPurchase interface
    @Override
    public void validateSkus(List<String> skus) {
        mLog.entry(skus);
        mImpl.validateSkus(skus);
    }

    @Override
    public boolean isSupported(StoreCapability capability) {
        return mImpl.isSupported(capability);
    }

    @Override
    public String getUserId() {
        return mImpl.getUserId();
    }

    @Override
    public void init() {
        // The version is a literal here, not read from the wrapped instance.
        mLog.info("AInAppPurchase Version: {}", "2.7.1");
        mImpl.init();
    }

    @Override
    public void destroy() {
        mLog.entry();
        mImpl.destroy();
    }

    @Override
    public void queryStoreItems(List<String> skus) {
        mLog.entry(skus);
        mImpl.queryStoreItems(skus);
    }

    @Override
    public void requestPurchase(String sku, InAppPurchaseType requestedType, String developerPayload) {
        mLog.entry(sku, requestedType, developerPayload);
        mImpl.requestPurchase(sku, requestedType, developerPayload);
    }

    @Override
    public void confirm(String token, String sku, InAppPurchaseType type) {
        mLog.entry(token, sku, type);
        mImpl.confirm(token, sku, type);
    }

    @Override
    public void queryOwnedItems() {
        mLog.entry();
        mImpl.queryOwnedItems();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int result, Intent intent) {
        // Only the intent's action is logged, not its extras, with the text "null" when no intent
        // is given.
        mLog.entry(activity, requestCode, result, intent == null ? "null" : intent.getAction());
        // This is the one method that checks the wrapped instance for null before delegating.
        if(mImpl != null) {
            mImpl.onActivityResult(activity, requestCode, result, intent);
        }
    }
}
