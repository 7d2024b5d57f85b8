/*
 * Starts and ends Flurry sessions only after a shared initialization future completes, so neither
 * call reaches the agent before setup finishes.
 */
package com.nordanix.plugins.aads.video;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.nordanix.plugins.aads.ISession;
import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class ManualFlurrySession implements ISession 
{
    /**
     * Used only as a completion gate; its result value is ignored.
     */
    private final ListenableFuture<?> mInit;
    
    public ManualFlurrySession(ListenableFuture<?> init)
    {
        mInit = init;
    }

    @Override
    public void startSession(final Context context)
    {
        // If mInit fails or is cancelled, this callback never runs and no session starts.
        Futures.transform(mInit, new Function<Object,Object>() {
            @Override
            public Object apply(Object input) 
            {
                FlurryAgent.onStartSession(context);
                return null;
            }
        });
    }
    
    @Override
    public void stopSession(final Context context)
    {
        Futures.transform(mInit, new Function<Object,Object>() {
            @Override
            public Object apply(Object input) 
            {
                // A stop requested before initialization finishes is delayed until then, not
                // dropped.
                FlurryAgent.onEndSession(context);
                return null;
            }
        });
    }
}
