/*
 * Stand-in for Google Play services' Games: the Play Games services a GoogleApiClient can use.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PlayServices;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.request.Requests;

public final class Games {
    public static final Api API = new Api("Games.API");
    /** The player ids a player picked in the select-opponents screen (a String ArrayList). */
    public static final String EXTRA_PLAYER_IDS = "players";

    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Players Players = new Players();
    public static final Requests Requests = new Requests();
    public static final RealTimeMultiplayer RealTimeMultiplayer = new RealTimeMultiplayer();
    public static final Invitations Invitations = new Invitations();

    /** Signs the player out of the game; the next connection needs the sign-in screen. */
    public static PendingResult<Status> signOut(GoogleApiClient client) {
        PlayServices.me(client, API);
        // The player is cleared before returning and the result is always STATUS_OK, where Play
        // services signs out asynchronously and can report a failure.
        PlayServices.player = null;
        return new PendingResult<>(new Status(GamesStatusCodes.STATUS_OK));
    }
}
