/*
 * BaseGameImpl creates one helper in onCreate and forwards start, stop and activity results, while
 * GoogleApiClient calls back on onConnected, onConnectionSuspended and onConnectionFailed. Three
 * fields carry the state between those calls: whether start should reconnect, whether the player
 * is signing in, and the cancellation count. A failed connection either opens the sign-in screen,
 * whose result comes back through onActivityResult and reconnects, or ends in signInFailed.
 */
package com.nordanix.plugins.asocial.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.plus.Plus;

import java.util.ArrayList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Signs the player in to Play Game Services over one GoogleApiClient and tells BaseGameImpl how
 * it went. Each sign-in the player asks for starts with a fresh count of cancellations and shows
 * the sign-in screen when the connection needs it, unless that count has reached
 * MAX_SIGN_IN_CANCELLATIONS. Once signed in, the client reconnects on start until the player
 * signs out or a sign-in fails.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /** Bits of the requested clients passed to BaseGameImpl.onCreate. */
    public static final int CLIENT_GAMES = 0x01;
    public static final int CLIENT_PLUS = 0x02;

    /** Request code of the sign-in screen. */
    static final int RC_RESOLVE = 9001;
    /**
     * The sign-in screen opens only while mSignInCancellations is below this.
     */
    static final int MAX_SIGN_IN_CANCELLATIONS = 3;

    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
    private final Activity mActivity;
    private final boolean mDebugLog;
    private final BaseGameImpl mListener;
    private final GoogleApiClient mGoogleApiClient;

    /**
     * Set on every successful connection; cleared by signOut and by any failed sign-in.
     */
    private boolean mConnectOnStart = false;
    /**
     * True from beginUserInitiatedSignIn until the attempt connects or fails; only then may a
     * failure open the sign-in screen.
     */
    private boolean mUserInitiatedSignIn = false;
    private int mSignInCancellations = 0;
    /**
     * Replaced on each connection whose hint is non-null; a null hint leaves the earlier list.
     */
    private ArrayList<GameRequest> mRequests;

    GameHelper(Activity activity, int requestedClients, boolean debugLog, BaseGameImpl listener) {
        mActivity = activity;
        mDebugLog = debugLog;
        mListener = listener;
        // This object is both the connection and the failure listener, so all outcomes of the
        // client come back here.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity, this, this);
        // requestedClients 0x03 adds both APIs; 0x01 adds only Games.
        if ((requestedClients & CLIENT_GAMES) != 0) {
            builder.addApi(Games.API);
        }
        if ((requestedClients & CLIENT_PLUS) != 0) {
            builder.addApi(Plus.API);
        }
        mGoogleApiClient = builder.build();
    }

    private void debugLog(String message) {
        if (mDebugLog) {
            mLog.debug("GameHelper: " + message);
        }
    }

    public GoogleApiClient getApiClient() {
        return mGoogleApiClient;
    }

    /** Requests the game was started from; null when there are none. */
    public ArrayList<GameRequest> getRequests() {
        return mRequests;
    }

    public void clearRequests() {
        mRequests = null;
    }

    public void reconnectClient() {
        debugLog("reconnectClient()");
        mGoogleApiClient.reconnect();
    }

    void onStart() {
        // Before the first successful connection, or after sign-out or a failure, start connects
        // nothing.
        if (mConnectOnStart && !mGoogleApiClient.isConnected()) {
            debugLog("onStart(): connecting");
            mGoogleApiClient.connect();
        }
    }

    void onStop() {
        if (mGoogleApiClient.isConnected()) {
            debugLog("onStop(): disconnecting");
            mGoogleApiClient.disconnect();
        }
    }

    void beginUserInitiatedSignIn() {
        debugLog("beginUserInitiatedSignIn()");
        // An already connected client reports success at once without a new connection.
        if (mGoogleApiClient.isConnected()) {
            mListener.onSignInSucceeded();
            return;
        }
        mUserInitiatedSignIn = true;
        mSignInCancellations = 0;
        mGoogleApiClient.connect();
    }

    public void signOut() {
        debugLog("signOut()");
        mConnectOnStart = false;
        if (mGoogleApiClient.isConnected()) {
            // Only a connected client can sign out, so a disconnected one just loses its
            // reconnect-on-start.
            Games.signOut(mGoogleApiClient);
            mGoogleApiClient.disconnect();
        }
    }

    void setSignInCancelledToMax() {
        mSignInCancellations = MAX_SIGN_IN_CANCELLATIONS;
    }

    void resetSignInCancellations() {
        mSignInCancellations = 0;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        debugLog("onConnected(" + connectionHint + ")");
        if (connectionHint != null) {
            mRequests = Games.Requests.getGameRequestsFromBundle(connectionHint);
        }
        mUserInitiatedSignIn = false;
        mConnectOnStart = true;
        mListener.onSignInSucceeded();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        debugLog("onConnectionSuspended(" + cause + ")");
        // Reconnects right away; the outcome arrives again through onConnected or
        // onConnectionFailed.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        debugLog("onConnectionFailed(" + result.getErrorCode() + ")");
        // A connection started by onStart or after a suspension has mUserInitiatedSignIn false, so
        // it fails straight to signInFailed even when a resolution exists.
        if (mUserInitiatedSignIn && result.hasResolution() && mSignInCancellations < MAX_SIGN_IN_CANCELLATIONS) {
            result.startResolutionForResult(mActivity, RC_RESOLVE);
        } else {
            signInFailed();
        }
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_RESOLVE) {
            debugLog("onActivityResult(sign-in screen, " + resultCode + ")");
            if (resultCode == Activity.RESULT_OK) {
                // RESULT_OK starts a new connection, whose success then reaches onConnected.
                mGoogleApiClient.connect();
            } else {
                // Any other result counts as a cancellation and ends the attempt.
                mSignInCancellations++;
                signInFailed();
            }
        }
    }

    private void signInFailed() {
        // Clearing both flags stops onStart from reconnecting until the next successful
        // connection.
        mUserInitiatedSignIn = false;
        mConnectOnStart = false;
        mListener.onSignInFailed();
    }
}
