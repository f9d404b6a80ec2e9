/*
 * Runs the deferred part of a player-row click, reading the adapter, player and match from the
 * listener only when it fires.
 */
package app.matches.adapters;

import app.model.MatchPlayer;

class ClickRunnable implements Runnable {
    final DelayedClickListener listener;
    ClickRunnable(DelayedClickListener listener) { this.listener = listener; }
    @Override
    public void run() {
        MatchesWeekAdapter adapter = listener.adapter;
        MatchPlayer player = listener.player;
        // The squad key goes in as playerID and the slot key as playerName.
        adapter.openMatchesTeam(player, player.getSquadKey(), player.getSlotKey(), listener.match);
    }
}
