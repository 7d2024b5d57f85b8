/*
 * Stand-in for Google Play services' People: the signed-in player's Google+ people who play the
 * game (PlayServices.people).
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PlayServices;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.plus.model.people.PersonBuffer;

public class People {

    public static class LoadPeopleResult implements Result {
        private final PersonBuffer mPersonBuffer;

        LoadPeopleResult(PersonBuffer personBuffer) {
            mPersonBuffer = personBuffer;
        }

        @Override
        public Status getStatus() {
            // In this stub the status is always STATUS_OK, while Play services reports the real
            // outcome of the load.
            return new Status(GamesStatusCodes.STATUS_OK);
        }

        public PersonBuffer getPersonBuffer() {
            return mPersonBuffer;
        }

        /** The stand-in loads everyone in one page. */
        public String getNextPageToken() {
            return null;
        }
    }

    public PendingResult<LoadPeopleResult> loadConnected(GoogleApiClient client) {
        PlayServices.me(client, Plus.API);
        return new PendingResult<>(new LoadPeopleResult(new PersonBuffer(PlayServices.people)));
    }
}
