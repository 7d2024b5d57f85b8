/*
 * Stand-in for Google Play services' GoogleApiClient: connects when Play services is available
 * and a player is signed in on the device (PlayServices.player); otherwise the connection fails,
 * with the sign-in screen as its resolution. Callbacks run on the main looper.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final ConnectionCallbacks mCallbacks;
        private final OnConnectionFailedListener mListener;
        private final Set<Api> mApis = new HashSet<>();

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
            mCallbacks = callbacks;
            mListener = listener;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        /**
         * Building with no API added is allowed in this stub; Play services' builder throws
         * IllegalArgumentException when no API was added.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    final Set<Api> mApis;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mListener;
    private boolean mConnected;

    private GoogleApiClient(Builder builder) {
        mApis = builder.mApis;
        mCallbacks = builder.mCallbacks;
        mListener = builder.mListener;
    }

    public void connect() {
        PlayServices.post(() -> {
            if (mConnected) {
                return;
            }
            int status = PlayServices.availability;
            if (status != ConnectionResult.SUCCESS) {
                mListener.onConnectionFailed(new ConnectionResult(status, null));
            } else if (PlayServices.player == null) {
                mListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent(PlayServices.ACTION_SIGN_IN)));
            } else {
                mConnected = true;
                Bundle hint = null;
                if (!PlayServices.launchRequests.isEmpty()) {
                    hint = new Bundle();
                    hint.putSerializable(PlayServices.EXTRA_REQUESTS, (Serializable) new ArrayList<>(PlayServices.launchRequests));
                    PlayServices.launchRequests.clear();
                }
                mCallbacks.onConnected(hint);
            }
        });
    }

    public void reconnect() {
        mConnected = false;
        connect();
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
