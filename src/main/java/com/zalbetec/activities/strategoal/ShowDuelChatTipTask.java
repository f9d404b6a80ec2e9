/*
 * Runnable that shows the duel-chat tip in a confirm popup that only offers accept. It raises the
 * tip's view counter first, so isDuelChatTipSeen can stop later showings.
 */
package com.zalbetec.activities.strategoal;

import android.content.Intent;

import com.zalbetec.R;
import com.zalbetec.activities.popup.confirm.ConfirmLightBluePopupActivity;

import app.db.AppDatabase;

/**
 * Tells a new player once that the rival can be talked to on the chat page.
 */
class ShowDuelChatTipTask implements Runnable {

    private StrategoalGameActivity activity;

    ShowDuelChatTipTask(StrategoalGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Does nothing once the activity is finishing, because the task may run after the screen
        // has closed.
        if (activity.isFinishing()) return;

        AppDatabase db = new AppDatabase(activity);
        // The counter is read and written under the same key "TrickInfoDuelChat", adding one per
        // showing.
        db.saveTrickCount(db.getTrick("TrickInfoDuelChat") + 1, "TrickInfoDuelChat");

        Intent intent = new Intent(activity.getApplicationContext(), ConfirmLightBluePopupActivity.class);
        intent.putExtra("ONLY_ACCEPT", true);
        intent.putExtra("text", activity.getString(R.string.strategoal_duel_chat_tip));
        activity.startActivity(intent);
    }
}
