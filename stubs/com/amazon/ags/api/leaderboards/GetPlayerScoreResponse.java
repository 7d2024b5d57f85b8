/*
 * Stand-in for Amazon GameCircle's GetPlayerScoreResponse (GameCircle has no served package).
 */
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;

public class GetPlayerScoreResponse extends RequestResponse {
    private final long mScoreValue;
    private final int mRank;

    GetPlayerScoreResponse(ErrorCode error, long scoreValue, int rank) {
        super(error);
        mScoreValue = scoreValue;
        mRank = rank;
    }

    public long getScoreValue() {
        return mScoreValue;
    }

    public int getRank() {
        return mRank;
    }
}
