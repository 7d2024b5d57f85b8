/*
 * Stand-in for Google Play services' RealTimeMessage: a message in a real-time room.
 */
package com.google.android.gms.games.multiplayer.realtime;

/**
 * For messages in PlayServices.sent, the sender participant id holds the recipient.
 */
public class RealTimeMessage {
    private final String mParticipantId;
    private final byte[] mMessageData;
    private final boolean mReliable;

    public RealTimeMessage(String participantId, byte[] messageData, boolean reliable) {
        mParticipantId = participantId;
        mMessageData = messageData;
        mReliable = reliable;
    }

    public String getSenderParticipantId() {
        return mParticipantId;
    }

    public byte[] getMessageData() {
        return mMessageData;
    }

    public boolean isReliable() {
        return mReliable;
    }
}
