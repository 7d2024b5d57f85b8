/*
 * Stand-in for Google Play services' Requests: the signed-in player's inbound gifts and wishes
 * held in PlayServices.requests, the inbox and send screens (their intents), and accepting.
 */
package com.google.android.gms.games.request;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PlayServices;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class Requests {
    public static final int REQUEST_DIRECTION_INBOUND = 0;
    public static final int SORT_ORDER_EXPIRING_SOON_FIRST = 0;
    public static final int REQUEST_UPDATE_OUTCOME_SUCCESS = 0;
    public static final int REQUEST_UPDATE_OUTCOME_FAIL = 1;
    public static final String ACTION_SHOW_INBOX = "com.google.android.gms.games.SHOW_REQUEST_INBOX";
    public static final String ACTION_SEND_REQUEST = "com.google.android.gms.games.SEND_REQUEST";
    /** Extras of the send screen's intent. */
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_LIFETIME = "lifetime";
    public static final String EXTRA_DESCRIPTION = "description";

    public static class LoadRequestsResult implements Result {
        private final int mTypes;
        private final List<GameRequest> mRequests;

        LoadRequestsResult(int types, List<GameRequest> requests) {
            mTypes = types;
            mRequests = requests;
        }

        @Override
        public Status getStatus() {
            // In this stub the status is always STATUS_OK, while the Play services result carries
            // the real outcome of the load.
            return new Status(GamesStatusCodes.STATUS_OK);
        }

        /** The loaded requests of one type, or null when that type was not loaded. */
        public GameRequestBuffer getRequests(int type) {
            if ((mTypes & type) == 0) {
                return null;
            }
            List<GameRequest> ofType = new ArrayList<>();
            for (GameRequest request : mRequests) {
                if (request.getType() == type) {
                    ofType.add(request);
                }
            }
            return new GameRequestBuffer(ofType);
        }
    }

    public static class UpdateRequestsResult implements Result {
        private final String mRequestId;
        private final int mOutcome;

        UpdateRequestsResult(String requestId, int outcome) {
            mRequestId = requestId;
            mOutcome = outcome;
        }

        @Override
        public Status getStatus() {
            return new Status(GamesStatusCodes.STATUS_OK);
        }

        public Set<String> getRequestIds() {
            return Collections.singleton(mRequestId);
        }

        public int getRequestOutcome(String requestId) {
            return mRequestId.equals(requestId) ? mOutcome : REQUEST_UPDATE_OUTCOME_FAIL;
        }
    }

    public void registerRequestListener(GoogleApiClient client, OnRequestReceivedListener listener) {
        PlayServices.me(client, Games.API);
        PlayServices.requestListener = listener;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<GameRequest> getGameRequestsFromInboxResponse(Intent response) {
        return (ArrayList<GameRequest>) response.getSerializableExtra(PlayServices.EXTRA_REQUESTS);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<GameRequest> getGameRequestsFromBundle(Bundle bundle) {
        return (ArrayList<GameRequest>) bundle.getSerializable(PlayServices.EXTRA_REQUESTS);
    }

    /** The requests not yet accepted or expired, of the given types, soonest expiring first. */
    public PendingResult<LoadRequestsResult> loadRequests(GoogleApiClient client, int requestDirection, int types, int sortOrder) {
        // In this stub requestDirection and sortOrder are ignored: only inbound requests are held,
        // and the list is always sorted soonest expiring first. Play services honours both
        // arguments, including outbound requests and its other sort order.
        PlayServices.me(client, Games.API);
        List<GameRequest> loaded = new ArrayList<>();
        for (GameRequest request : PlayServices.requests.values()) {
            if (!request.mConsumed && request.getExpirationTimestamp() > System.currentTimeMillis() && (request.getType() & types) != 0) {
                loaded.add(request);
            }
        }
        loaded.sort((a, b) -> Long.compare(a.getExpirationTimestamp(), b.getExpirationTimestamp()));
        return new PendingResult<>(new LoadRequestsResult(types, loaded));
    }

    public Intent getInboxIntent(GoogleApiClient client) {
        PlayServices.me(client, Games.API);
        return new Intent(ACTION_SHOW_INBOX);
    }

    public Intent getSendIntent(GoogleApiClient client, int type, byte[] data, int requestLifetimeDays, Bitmap icon, String description) {
        PlayServices.me(client, Games.API);
        // The icon argument is dropped here, while the Play services send screen shows the given
        // icon with the request.
        return new Intent(ACTION_SEND_REQUEST).putExtra(EXTRA_TYPE, type).putExtra(EXTRA_DATA, data)
                .putExtra(EXTRA_LIFETIME, requestLifetimeDays).putExtra(EXTRA_DESCRIPTION, description);
    }

    public PendingResult<UpdateRequestsResult> acceptRequest(GoogleApiClient client, String requestId) {
        PlayServices.me(client, Games.API);
        GameRequest request = PlayServices.requests.get(requestId);
        int outcome = REQUEST_UPDATE_OUTCOME_FAIL;
        if (request != null && !request.mConsumed) {
            request.mConsumed = true;
            outcome = REQUEST_UPDATE_OUTCOME_SUCCESS;
        }
        return new PendingResult<>(new UpdateRequestsResult(requestId, outcome));
    }
}
