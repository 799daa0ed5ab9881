// Stand-in for the Play Games services SDK (com.google.android.gms:play-services-games), which no
// registry serves here: what a room is created with.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

public final class RoomConfig {
    private static final String KEY_MIN_PLAYERS = "min_automatch_players";
    private static final String KEY_MAX_PLAYERS = "max_automatch_players";
    private static final String KEY_EXCLUSIVE_BIT_MASK = "exclusive_bit_mask";

    final RoomUpdateListener updateListener;
    final RealTimeMessageReceivedListener messageListener;
    final RoomStatusUpdateListener statusListener;
    final Bundle autoMatchCriteria;
    final int variant;

    private RoomConfig(Builder builder) {
        updateListener = builder.updateListener;
        messageListener = builder.messageListener;
        statusListener = builder.statusListener;
        autoMatchCriteria = builder.autoMatchCriteria;
        variant = builder.variant;
    }

    public static Builder builder(RoomUpdateListener listener) {
        return new Builder(listener);
    }

    /** Opponents to auto-match, not counting the local player. */
    public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers,
            long exclusiveBitMask) {
        Bundle criteria = new Bundle();
        criteria.putInt(KEY_MIN_PLAYERS, minAutoMatchPlayers);
        criteria.putInt(KEY_MAX_PLAYERS, maxAutoMatchPlayers);
        criteria.putLong(KEY_EXCLUSIVE_BIT_MASK, exclusiveBitMask);
        return criteria;
    }

    int minAutoMatchPlayers() {
        return autoMatchCriteria == null ? 0 : autoMatchCriteria.getInt(KEY_MIN_PLAYERS);
    }

    /**
     * This builder has only these setters; the SDK's builder also takes players to invite and an
     * invitation id to accept, and neither can be given here.
     */
    public static final class Builder {
        private final RoomUpdateListener updateListener;
        private RealTimeMessageReceivedListener messageListener;
        private RoomStatusUpdateListener statusListener;
        private Bundle autoMatchCriteria;
        private int variant = -1;

        private Builder(RoomUpdateListener updateListener) {
            this.updateListener = updateListener;
        }

        public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
            messageListener = listener;
            return this;
        }

        public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
            statusListener = listener;
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle criteria) {
            autoMatchCriteria = criteria;
            return this;
        }

        public Builder setVariant(int variant) {
            this.variant = variant;
            return this;
        }

        public RoomConfig build() {
            return new RoomConfig(this);
        }
    }
}
