package com.nordanix.plugins.astats.adx;

import android.content.Context;

import com.AdX.tag.AdXConnect;
import com.nordanix.plugins.astats.util.EventBus;

/**
 * AdX through the AD-X SDK, which reads its client id from the app.
 */
public class AdXImpl implements AdX {

    private final Context mContext;
    private final boolean mDebugEnabled;
    private final boolean mDebugAssets;

    public AdXImpl(Context context, EventBus eventBus, boolean debugEnabled, boolean debugAssets) {
        mContext = context;
        mDebugEnabled = debugEnabled;
        mDebugAssets = debugAssets;
    }

    public void init() {
        AdXConnect.getAdXConnectInstance(mContext, mDebugEnabled, mDebugAssets ? 1 : 0);
    }

    @Override
    public void logEvent(String name) {
        AdXConnect.getAdXConnectEventInstance(mContext, name, "", "");
    }
}
