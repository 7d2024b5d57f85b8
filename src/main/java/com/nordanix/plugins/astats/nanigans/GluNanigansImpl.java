/*
 * Sets up the Nanigans event manager and records one app launch at init; destroy releases the
 * manager. Every call goes through NanigansEventManager.getInstance(), so init and destroy act on
 * the same manager.
 */
package com.nordanix.plugins.astats.nanigans;

import android.content.Context;

import com.nanigans.android.sdk.NanigansEventManager;

/**
 * GluNanigans through the Nanigans SDK: the app launch is tracked at init, under the Nanigans app
 * id and the Facebook app id (the api key).
 */
public class GluNanigansImpl implements GluNanigans {

    private final Context mContext;
    private final String mAppId;
    private final String mApiKey;
    private final boolean mQaEnv;

    public GluNanigansImpl(Context context, String appId, String apiKey, String apiSecret, boolean qaEnv) {
        mContext = context;
        mAppId = appId;
        mApiKey = apiKey;
        mQaEnv = qaEnv;
    }

    public void init() {
        NanigansEventManager manager = NanigansEventManager.getInstance();
        // The debug flag follows the QA flag and is set before onApplicationCreate and
        // trackAppLaunch, so it is already in place for both calls.
        manager.setDebug(mQaEnv);
        // Note the argument order: the api key comes before the app id.
        manager.onApplicationCreate(mContext, mApiKey, mAppId);
        manager.trackAppLaunch(null);
    }

    @Override
    public void destroy() {
        NanigansEventManager.getInstance().onDestroy();
    }
}
