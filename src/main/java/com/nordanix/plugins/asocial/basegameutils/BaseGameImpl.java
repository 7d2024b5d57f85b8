/*
 * A subclass calls onCreate with the client bits, forwards its host's lifecycle to the matching
 * methods, and implements the four abstract callbacks; GameHelper calls back into the subclass
 * through the listener reference it is given. The sign-in helpers at the end only adjust
 * GameHelper's state.
 */
package com.nordanix.plugins.asocial.basegameutils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitation;

/**
 * Base of a Play Game Services plugin that is not an activity: owns the GameHelper that signs the
 * player in, passes it the host's lifecycle and activity results, and hears the sign-in outcome
 * through onSignInSucceeded and onSignInFailed. onCreate must run before the other methods.
 */
public abstract class BaseGameImpl {

    /**
     * Null until onCreate; every other method dereferences it.
     */
    public GameHelper mHelper;

    /** Set by a subclass when it has handled a failed sign-in. */
    protected boolean mHasSignInFailedAlreadyCalled = false;

    protected void onCreate(int requestedClients, Activity activity, boolean debugLog) {
        // this becomes GameHelper's listener, so its sign-in outcomes arrive at the subclass's
        // abstract methods.
        mHelper = new GameHelper(activity, requestedClients, debugLog, this);
    }

    protected void onStart() {
        mHelper.onStart();
    }

    /** The plugin host forwards resume but not start, so a resume reconnects too. */
    protected void onResume() {
        mHelper.onStart();
    }

    protected void onStop() {
        mHelper.onStop();
    }

    protected void onDestroy() {
        // Destroy disconnects like stop; the helper itself stays.
        mHelper.onStop();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // GameHelper acts only on its own request code, so all results can be forwarded here.
        mHelper.onActivityResult(requestCode, resultCode, data);
    }

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();

    public abstract void onInvitationReceived(Invitation invitation);

    public abstract void onInvitationRemoved(String invitationId);

    protected void beginUserInitiatedSignIn() {
        mHelper.beginUserInitiatedSignIn();
    }

    protected void setSignInCancelledToMax() {
        // Once at the maximum, a failed connection no longer shows the sign-in screen; the next
        // beginUserInitiatedSignIn resets the count to 0.
        mHelper.setSignInCancelledToMax();
    }

    protected void resetSignInCancellations() {
        mHelper.resetSignInCancellations();
    }

    public GoogleApiClient getApiClient() {
        return mHelper.getApiClient();
    }

    public GameHelper getGameHelper() {
        return mHelper;
    }
}
