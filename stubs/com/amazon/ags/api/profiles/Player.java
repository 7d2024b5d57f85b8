/*
 * Stand-in for Amazon GameCircle's Player (GameCircle has no served package): a GameCircle player.
 */
package com.amazon.ags.api.profiles;

public class Player {
    private final String mAlias;
    private final String mPlayerId;

    public Player(String alias, String playerId) {
        mAlias = alias;
        mPlayerId = playerId;
    }

    public String getAlias() {
        return mAlias;
    }

    public String getPlayerId() {
        return mPlayerId;
    }
}
