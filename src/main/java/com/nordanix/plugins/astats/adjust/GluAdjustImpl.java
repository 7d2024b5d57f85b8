/*
 * Starts the Adjust SDK with the app token and forwards named events as Adjust event tokens. The
 * QA flag picks the SDK environment at init, and logEvent looks each name up in the injected
 * mapping before sending.
 */
package com.nordanix.plugins.astats.adjust;

import android.content.Context;

import com.adjust.sdk.Adjust;

import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * GluAdjust through the Adjust SDK. Events are sent by the token that the event mapping gives
 * their name; a name with no token is not sent.
 */
public class GluAdjustImpl implements GluAdjust {

    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    private final Context mContext;
    private final boolean mQaEnv;
    private final String mToken;
    private final Map<String, String> mEventMapping;

    public GluAdjustImpl(Context context, boolean qaEnv, String token, Map<String, String> eventMapping) {
        mContext = context;
        mQaEnv = qaEnv;
        mToken = token;
        mEventMapping = eventMapping;
    }

    public void init() {
        // A true QA flag selects the sandbox environment and false selects production.
        Adjust.onCreate(mContext, mToken, mQaEnv ? Adjust.ENVIRONMENT_SANDBOX : Adjust.ENVIRONMENT_PRODUCTION);
    }

    @Override
    public void logEvent(String name) {
        // A name with no entry in the mapping gives null.
        String token = mEventMapping.get(name);
        if (token == null) {
            // Unmapped events are only logged as a warning and are never sent to the SDK.
            mLog.warn("No Adjust token for event {}", name);
        } else {
            Adjust.trackEvent(token);
        }
    }
}
