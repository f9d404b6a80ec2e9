/*
 * Runs once a player's click flash is over and asks the activity to open that player's matches,
 * passing the player's squad key and slot key.
 */
package com.zalbetec.activities.matches;

class PlayerOpenRunnable implements Runnable {
    private final PlayerClickListener listener;

    PlayerOpenRunnable(final PlayerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.superActivity.openPlayerMatches(listener.scorer, listener.scorer.getSquadKey(), listener.scorer.getSlotKey());
    }
}
