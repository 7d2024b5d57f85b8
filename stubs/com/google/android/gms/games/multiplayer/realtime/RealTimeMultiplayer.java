/*
 * Stand-in for Google Play services' RealTimeMultiplayer: creates a room with the invited players
 * and auto-matched ones taken from PlayServices.players, joins a room of an invitation in
 * PlayServices.invitations, and records the messages the game sends (PlayServices.sent).
 * Rooms connect at once; listeners hear it on the main looper.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PlayServices;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.List;

public class RealTimeMultiplayer {
    public static final String ACTION_SELECT_OPPONENTS = "com.google.android.gms.games.SELECT_OPPONENTS";

    private int mRooms;
    private int mTokens;

    public void create(GoogleApiClient client, final RoomConfig config) {
        Player me = PlayServices.me(client, Games.API);
        List<Player> members = new ArrayList<>();
        members.add(me);
        // Invitees enter the room at once with no invitation to accept, where Play services makes
        // them accept first.
        for (String playerId : config.mInvitees) {
            members.add(PlayServices.players.get(playerId));
        }
        if (config.mAutoMatchCriteria != null) {
            // The exclusive bit mask is ignored; Play services only matches players whose masks
            // share no bit.
            int min = config.mAutoMatchCriteria.getInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS);
            int max = config.mAutoMatchCriteria.getInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS);
            int matched = 0;
            for (Player player : PlayServices.players.values()) {
                if (matched < max && !members.contains(player)) {
                    members.add(player);
                    matched++;
                }
            }
            if (matched < min) {
                // Too few free players fails at once with an error, where Play services creates
                // the room and waits for matches.
                PlayServices.post(() -> config.mListener.onRoomCreated(GamesStatusCodes.STATUS_INTERNAL_ERROR, null));
                return;
            }
        }
        open(config, me, members, true);
    }

    public void join(GoogleApiClient client, final RoomConfig config) {
        Player me = PlayServices.me(client, Games.API);
        String inviterId = PlayServices.invitations.remove(config.mInvitationId);
        if (inviterId == null) {
            PlayServices.post(() -> config.mListener.onJoinedRoom(GamesStatusCodes.STATUS_INTERNAL_ERROR, null));
            return;
        }
        List<Player> members = new ArrayList<>();
        members.add(PlayServices.players.get(inviterId));
        members.add(me);
        open(config, members.get(0), members, false);
    }

    private void open(final RoomConfig config, Player creator, List<Player> members, final boolean created) {
        List<Participant> participants = new ArrayList<>();
        for (Player member : members) {
            participants.add(new Participant("p_" + member.getPlayerId(), member));
        }
        final Room room = new Room("room" + (++mRooms), "p_" + creator.getPlayerId(), participants);
        PlayServices.room = room;
        PlayServices.messageListener = config.mMessageListener;
        PlayServices.post(() -> {
            if (created) {
                config.mListener.onRoomCreated(GamesStatusCodes.STATUS_OK, room);
            } else {
                config.mListener.onJoinedRoom(GamesStatusCodes.STATUS_OK, room);
            }
            config.mListener.onRoomConnected(GamesStatusCodes.STATUS_OK, room);
        });
    }

    public void leave(GoogleApiClient client, final RoomUpdateListener listener, final String roomId) {
        PlayServices.me(client, Games.API);
        PlayServices.room = null;
        PlayServices.messageListener = null;
        PlayServices.post(() -> listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId));
    }

    /** Returns the message's token, or -1 when the game is not in that room. */
    public int sendReliableMessage(GoogleApiClient client, byte[] messageData, String roomId, String recipientParticipantId) {
        // No sent callback is taken, unlike Play services' sendReliableMessage, so no delivery
        // confirmation ever comes.
        return send(client, messageData, roomId, recipientParticipantId, true);
    }

    public int sendUnreliableMessage(GoogleApiClient client, byte[] messageData, String roomId, String recipientParticipantId) {
        return send(client, messageData, roomId, recipientParticipantId, false);
    }

    private int send(GoogleApiClient client, byte[] messageData, String roomId, String recipientParticipantId, boolean reliable) {
        PlayServices.me(client, Games.API);
        if (PlayServices.room == null || !PlayServices.room.getRoomId().equals(roomId)) {
            return -1;
        }
        // The recorded message's getSenderParticipantId() gives the recipient's id.
        PlayServices.sent.add(new RealTimeMessage(recipientParticipantId, messageData, reliable));
        return ++mTokens;
    }

    public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers) {
        PlayServices.me(client, Games.API);
        return new Intent(ACTION_SELECT_OPPONENTS).putExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, minPlayers)
                .putExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, maxPlayers);
    }
}
