/*
 * Starts the AD-X connection at init and sends each event to the SDK by name alone. The
 * constructor's flags are passed through to the SDK unchanged.
 */
package com.nordanix.plugins.astats.adx;

import android.content.Context;

import com.AdX.tag.AdXConnect;
import com.nordanix.plugins.astats.util.EventBus;

/**
 * AdX through the AD-X SDK, which reads its client id from the app.
 */
public class AdXImpl implements AdX {

    private final Context mContext;
    private final boolean mFirstLaunch;
    private final boolean mDebug;

    public AdXImpl(Context context, EventBus eventBus, boolean firstLaunch, boolean debug) {
        mContext = context;
        mFirstLaunch = firstLaunch;
        mDebug = debug;
    }

    public void init() {
        // The debug flag goes to the SDK as the int 1 or 0, and firstLaunch is passed as given.
        AdXConnect.getAdXConnectInstance(mContext, mFirstLaunch, mDebug ? 1 : 0);
    }

    @Override
    public void logEvent(String name) {
        // Both trailing arguments are empty strings, so the event name is the only thing reported.
        AdXConnect.getAdXConnectEventInstance(mContext, name, "", "");
    }
}
