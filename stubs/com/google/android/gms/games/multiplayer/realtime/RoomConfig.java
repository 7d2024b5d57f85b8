/*
 * Stand-in for Google Play services' RoomConfig: how to create or join a real-time room.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import com.google.android.gms.games.multiplayer.Multiplayer;

import java.util.ArrayList;

public class RoomConfig {
    public static final int ROOM_VARIANT_DEFAULT = -1;

    final RoomUpdateListener mListener;
    RealTimeMessageReceivedListener mMessageListener;
    Bundle mAutoMatchCriteria;
    final ArrayList<String> mInvitees = new ArrayList<>();
    String mInvitationId;

    private RoomConfig(RoomUpdateListener listener) {
        mListener = listener;
    }

    public static Builder builder(RoomUpdateListener listener) {
        return new Builder(new RoomConfig(listener));
    }

    public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
        Bundle criteria = new Bundle();
        criteria.putInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, minAutoMatchPlayers);
        criteria.putInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, maxAutoMatchPlayers);
        criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
        return criteria;
    }

    public static class Builder {
        private final RoomConfig mConfig;

        Builder(RoomConfig config) {
            mConfig = config;
        }

        public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
            mConfig.mMessageListener = listener;
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
            mConfig.mAutoMatchCriteria = autoMatchCriteria;
            return this;
        }

        public Builder addPlayersToInvite(ArrayList<String> playerIds) {
            mConfig.mInvitees.addAll(playerIds);
            return this;
        }

        /** The stand-in's players play every variant. */
        public Builder setVariant(int variant) {
            return this;
        }

        public Builder setInvitationIdToAccept(String invitationId) {
            mConfig.mInvitationId = invitationId;
            return this;
        }

        /**
         * Returns the builder's own config, so later builder calls still change a built
         * RoomConfig, unlike Play services, which builds a new one.
         */
        public RoomConfig build() {
            return mConfig;
        }
    }
}
