/*
 * First stage of the event animation chain: it holds the activity, player view and event that the
 * later stages read through it, refreshes the view's style and schedules EventDelayRunnable 100 ms
 * later.
 */
package com.zalbetec.activities.matches;

import android.os.Handler;

import com.zalbetec.utilities.customlayouts.PlayerLineupView;

import events.MatchEvent;

class EventRunnable implements Runnable {
    final MatchLineupsActivity superActivity;
    final PlayerLineupView view;
    final MatchEvent event;

    EventRunnable(MatchLineupsActivity activity, PlayerLineupView av, MatchEvent scorer) {
        this.superActivity = activity;
        this.view = av;
        this.event = scorer;
    }

    @Override
    public void run() {
        view.refreshLocalStyle();

        new Handler().postDelayed(new EventDelayRunnable(this), 100);
    }
}
