/*
 * Stand-in for Google Play services' Participant: a player in a real-time room, joined and
 * connected (the stand-in's rooms connect at once; a real-time room has no match result).
 */
package com.google.android.gms.games.multiplayer;

import android.net.Uri;

import com.google.android.gms.games.Player;

public class Participant {
    public static final int STATUS_JOINED = 2;

    private final String mParticipantId;
    private final Player mPlayer;

    public Participant(String participantId, Player player) {
        mParticipantId = participantId;
        mPlayer = player;
    }

    public String getParticipantId() {
        return mParticipantId;
    }

    public Player getPlayer() {
        return mPlayer;
    }

    public String getDisplayName() {
        return mPlayer.getDisplayName();
    }

    /**
     * Always null here, where Play services gives the player's image when one exists.
     */
    public Uri getHiResImageUri() {
        return null;
    }

    public Uri getIconImageUri() {
        return null;
    }

    public int getStatus() {
        return STATUS_JOINED;
    }

    public ParticipantResult getResult() {
        return null;
    }

    public boolean isConnectedToRoom() {
        return true;
    }
}
