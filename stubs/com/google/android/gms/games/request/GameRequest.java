/*
 * Stand-in for Google Play services' GameRequest: a gift or wish one player sent another.
 */
package com.google.android.gms.games.request;

import com.google.android.gms.games.Player;

public class GameRequest {
    public static final int TYPE_GIFT = 1;
    public static final int TYPE_WISH = 2;
    public static final int TYPE_ALL = TYPE_GIFT | TYPE_WISH;

    private final String mRequestId;
    private final Player mSender;
    private final int mType;
    private final byte[] mData;
    private final long mCreationTimestamp;
    private final long mExpirationTimestamp;
    boolean mConsumed;

    /**
     * Play services' GameRequest is an interface with no public constructor; in this stub requests
     * are built directly, and each one starts out not consumed.
     */
    public GameRequest(String requestId, Player sender, int type, byte[] data, long creationTimestamp, long expirationTimestamp) {
        mRequestId = requestId;
        mSender = sender;
        mType = type;
        mData = data;
        mCreationTimestamp = creationTimestamp;
        mExpirationTimestamp = expirationTimestamp;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public Player getSender() {
        return mSender;
    }

    public int getType() {
        return mType;
    }

    public byte[] getData() {
        return mData;
    }

    public long getCreationTimestamp() {
        return mCreationTimestamp;
    }

    public long getExpirationTimestamp() {
        return mExpirationTimestamp;
    }

    /** Whether the recipient has accepted it (the stand-in has one recipient per request). */
    public boolean isConsumed(String playerId) {
        return mConsumed;
    }

    public GameRequest freeze() {
        GameRequest frozen = new GameRequest(mRequestId, mSender, mType, mData, mCreationTimestamp, mExpirationTimestamp);
        frozen.mConsumed = mConsumed;
        return frozen;
    }
}
