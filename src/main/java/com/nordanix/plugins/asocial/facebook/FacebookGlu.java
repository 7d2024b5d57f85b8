/*
 * Both methods look up Session.getActiveSession on every call, so they act on whichever session is
 * active at that moment.
 */
package com.nordanix.plugins.asocial.facebook;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Static entry for ASocial: hands Facebook's activity results and the saved state to the active
 * Facebook session, the one PFFacebook uses.
 */
public class FacebookGlu
{
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Session session = Session.getActiveSession();
        // Without an active session the result is dropped.
        if (session != null)
        {
            // The context comes from Cocos2dxHelper, not from an activity the caller passes.
            session.onActivityResult(Cocos2dxHelper.getContext(), requestCode, resultCode, data);
        }
    }

    public static void onSaveInstanceState(Bundle outState)
    {
        Session.saveSession(Session.getActiveSession(), outState);
    }
}
