/*
 * Stand-in for Amazon GameCircle's RequestPlayerProfileResponse (GameCircle has no served package).
 */
package com.amazon.ags.api.profiles;

import com.amazon.ags.api.RequestResponse;

public class RequestPlayerProfileResponse extends RequestResponse {
    private final Player mPlayer;

    RequestPlayerProfileResponse(Player player) {
        super(null);
        mPlayer = player;
    }

    public Player getPlayer() {
        return mPlayer;
    }
}
