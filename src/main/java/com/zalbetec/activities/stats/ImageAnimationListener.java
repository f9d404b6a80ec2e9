/*
 * Drives one illustration slot of StatsActivity, picked by index into backgroundImages: its image
 * shows while the animation runs, hides when it ends, and the slot is then restarted.
 */
package com.zalbetec.activities.stats;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * Shows the illustration while its animation runs and restarts it with new values when it ends
 */
class ImageAnimationListener implements Animation.AnimationListener {

    final StatsActivity activity;

    final int index;

    ImageAnimationListener(StatsActivity activity, int i) {
        this.activity = activity;
        this.index = i;
    }

    public void onAnimationStart(Animation _anim) {
        ((ImageView) activity.backgroundImages.get(index)).setVisibility(View.VISIBLE);
    }

    public void onAnimationRepeat(Animation _anim) {
    }

    public void onAnimationEnd(Animation _anim) {
        ((ImageView) activity.backgroundImages.get(index)).setVisibility(View.INVISIBLE);
        // The restart is posted to a Handler on the current thread, so startRandomAnimation runs
        // after this callback has returned.
        Handler handler = new Handler();
        handler.post(new RestartRunnable(this));
    }
}
