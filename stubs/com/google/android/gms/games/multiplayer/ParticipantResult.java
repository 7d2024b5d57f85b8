/*
 * Stand-in for Google Play services' ParticipantResult: a participant's result and placing.
 */
package com.google.android.gms.games.multiplayer;

public class ParticipantResult {
    public static final int MATCH_RESULT_UNINITIALIZED = -1;
    public static final int PLACING_UNINITIALIZED = -1;

    private final int mResult;
    private final int mPlacing;

    public ParticipantResult(int result, int placing) {
        mResult = result;
        mPlacing = placing;
    }

    public int getResult() {
        return mResult;
    }

    public int getPlacing() {
        return mPlacing;
    }
}
