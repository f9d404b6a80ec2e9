/*
 * Click handler for a player's pitch view. It pauses playback, flashes the view yellow and, once
 * the flash is over, opens the player's matches through PlayerOpenRunnable.
 */
package com.zalbetec.activities.matches;

import android.os.Handler;
import android.view.View;

import com.zalbetec.R;

import app.model.MatchPlayer;

import app.util.FlashAnimator;

class PlayerClickListener implements View.OnClickListener {
    final MatchLineupsActivity superActivity;
    final MatchPlayer scorer;

    PlayerClickListener(final MatchLineupsActivity activity, final MatchPlayer scorer) {
        this.superActivity = activity;
        this.scorer = scorer;
    }

    @Override
    public void onClick(View v) {
        superActivity.stopPlayback();
        // Flash the player view before opening the player's matches.
        int duration = FlashAnimator.flashColor(superActivity, v, 500, 3, R.color.yellow);

        // The value FlashAnimator returns is used as the delay, so the player's matches open after
        // the flash.
        new Handler().postDelayed(new PlayerOpenRunnable(this), duration);
    }
}
