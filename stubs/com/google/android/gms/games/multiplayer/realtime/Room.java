/*
 * Stand-in for Google Play services' Room: a real-time room and its participants.
 */
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.List;

/**
 * A room with only an id, creator and participants; unlike Play services, it reports no status,
 * description, variant or auto-match criteria.
 */
public class Room {
    private final String mRoomId;
    private final String mCreatorId;
    private final List<Participant> mParticipants;

    Room(String roomId, String creatorId, List<Participant> participants) {
        mRoomId = roomId;
        mCreatorId = creatorId;
        mParticipants = participants;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public String getCreatorId() {
        return mCreatorId;
    }

    public ArrayList<String> getParticipantIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (Participant participant : mParticipants) {
            ids.add(participant.getParticipantId());
        }
        return ids;
    }

    public Participant getParticipant(String participantId) {
        for (Participant participant : mParticipants) {
            if (participant.getParticipantId().equals(participantId)) {
                return participant;
            }
        }
        throw new IllegalStateException("Participant " + participantId + " is not in room " + mRoomId);
    }

    /** The participant id of a player in the room, or null. */
    public String getParticipantId(String playerId) {
        for (Participant participant : mParticipants) {
            if (participant.getPlayer().getPlayerId().equals(playerId)) {
                return participant.getParticipantId();
            }
        }
        return null;
    }
}
