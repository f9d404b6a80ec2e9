/*
 * Click handler for scorer rows that delays opening the team screen by posting a ClickRunnable,
 * which reads this listener's fields when it runs.
 */
package app.matches.adapters;

import android.os.Handler;
import android.view.View;

import com.zalbetec.R;

import app.game.model.Lineup;
import app.model.MatchPlayer;

import app.util.FlashAnimator;

// Flashes the clicked row, then opens the player's team once the flash is over.
class DelayedClickListener implements View.OnClickListener {
    final MatchesWeekAdapter adapter; final MatchPlayer player; final Lineup match;

    DelayedClickListener(MatchesWeekAdapter adapter, MatchPlayer player, Lineup match) {
        this.adapter = adapter; this.player = player; this.match = match;
    }

    @Override
    public void onClick(View view) {
        // The value flashColor returns is passed straight to postDelayed as the delay in
        // milliseconds.
        int delay = FlashAnimator.flashColor(adapter.activity, view, 500, 3, R.color.yellow);
        // A Handler built here posts to the calling thread's looper, which for a click is the UI
        // thread, so the runnable can start an activity.
        new Handler().postDelayed (new ClickRunnable (this), delay);
    }

    }
