/*
 * Follows the animation of one tile index: it makes that tile's ImageView visible when the run
 * starts and hides it when the run ends. It then posts a TileRefreshRunnable, so that
 * StatsDuelsActivity.animateTile restarts the same tile with a new illustration and the tile keeps
 * cycling.
 */
package com.zalbetec.activities.stats;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

class TileAnimationListener implements Animation.AnimationListener {
    final StatsDuelsActivity activity;
    final int index;

    TileAnimationListener(StatsDuelsActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }


    @Override
    public void onAnimationStart(Animation animation) {
        ImageView imageView = activity.imageViews.get(index);
        imageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        ImageView imageView = activity.imageViews.get(index);
        imageView.setVisibility(View.INVISIBLE);
        // Posting moves the restart into a later main-thread message, out of the end callback.
        Handler handler = new Handler();
        handler.post(new TileRefreshRunnable(this));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
