package com.zalbetec.activities.strategoal;

/**
 * Back pressed from the game's own back button, after its sound.
 */
class DelayedBackTask implements Runnable {

    private StrategoalGameActivity activity;

    DelayedBackTask(StrategoalGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.isFinishing()) {
            activity.onBackPressed();
        }
    }
}
