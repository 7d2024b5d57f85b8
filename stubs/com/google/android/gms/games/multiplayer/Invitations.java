/*
 * Stand-in for Google Play services' Invitations: the invitation inbox screen (its intent).
 */
package com.google.android.gms.games.multiplayer;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PlayServices;
import com.google.android.gms.games.Games;

public class Invitations {
    public static final String ACTION_SHOW_INVITATIONS = "com.google.android.gms.games.SHOW_INVITATIONS";

    public Intent getInvitationInboxIntent(GoogleApiClient client) {
        PlayServices.me(client, Games.API);
        return new Intent(ACTION_SHOW_INVITATIONS);
    }
}
