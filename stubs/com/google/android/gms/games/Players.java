/*
 * Stand-in for Google Play services' Players: the signed-in player.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PlayServices;

public class Players {
    public Player getCurrentPlayer(GoogleApiClient client) {
        return PlayServices.me(client, Games.API);
    }

    public String getCurrentPlayerId(GoogleApiClient client) {
        return getCurrentPlayer(client).getPlayerId();
    }
}
