/*
 * Stand-in for Google Play services (no served package): the device's Play services and the
 * Play Games and Google+ servers that the other stand-in classes answer from. Nobody is signed in
 * and the servers hold nothing unless a test sets it here; results and events reach the app on
 * the main looper.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.OnRequestReceivedListener;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayServices {
    /** The action of the sign-in screen that resolves a connection with nobody signed in. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.SIGN_IN";
    public static final String EXTRA_REQUESTS = "requests";

    /** A ConnectionResult code: SUCCESS, or why Play services can't be used. */
    public static int availability;
    /** The player signed in on the device, or null. */
    public static Player player;
    /** The game's achievements, by id, as the signed-in player has them. */
    public static final Map<String, Achievement> achievements = new LinkedHashMap<>();
    public static final Map<String, Leaderboard> leaderboards = new LinkedHashMap<>();
    /** The signed-in player's Google+ people who play the game. */
    public static final List<Person> people = new ArrayList<>();
    /** Requests sent to the signed-in player, by id. */
    public static final Map<String, GameRequest> requests = new LinkedHashMap<>();
    /** Requests the game is being started from (a tapped request notification). */
    public static final List<GameRequest> launchRequests = new ArrayList<>();
    /** Other players, by player id, for invitations and auto-matching. */
    public static final Map<String, Player> players = new LinkedHashMap<>();
    /** Invitations to the signed-in player: invitation id to the inviting player's id. */
    public static final Map<String, String> invitations = new LinkedHashMap<>();
    /** Messages the game sent in a room; each one's participant id is its recipient. */
    public static final List<RealTimeMessage> sent = new ArrayList<>();

    public static OnRequestReceivedListener requestListener;
    public static Room room;
    public static RealTimeMessageReceivedListener messageListener;

    public static void reset() {
        availability = ConnectionResult.SUCCESS;
        player = null;
        achievements.clear();
        leaderboards.clear();
        people.clear();
        requests.clear();
        launchRequests.clear();
        players.clear();
        invitations.clear();
        sent.clear();
        requestListener = null;
        room = null;
        messageListener = null;
    }

    /** A request reaches the signed-in player while the game runs. */
    public static void receive(final GameRequest request) {
        requests.put(request.getRequestId(), request);
        if (requestListener != null) {
            post(() -> requestListener.onRequestReceived(request));
        }
    }

    /** Another participant of the room sends the game a message. */
    public static void deliver(String senderParticipantId, byte[] data, boolean reliable) {
        final RealTimeMessage message = new RealTimeMessage(senderParticipantId, data, reliable);
        post(() -> messageListener.onRealTimeMessageReceived(message));
    }

    /** The signed-in player, for a call on a client connected with the given service. */
    public static Player me(GoogleApiClient client, Api api) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        if (!client.mApis.contains(api)) {
            throw new IllegalStateException("GoogleApiClient is not configured to use " + api);
        }
        return player;
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
