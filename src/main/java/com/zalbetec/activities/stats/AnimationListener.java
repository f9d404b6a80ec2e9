/*
 * Shows one floating avatar slot while its slide animation runs and hides it when the animation
 * ends, then posts a SlotRestartRunnable so the activity restarts that same slot, which loops each
 * slot with no end.
 */
package com.zalbetec.activities.stats;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

class AnimationListener implements Animation.AnimationListener
{
    final StatsTournamentActivity activity;
    final int index;

    AnimationListener(StatsTournamentActivity activity, int index)
    {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
        ImageView iv = activity.avatarViews.get(index);
        iv.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        ImageView iv = activity.avatarViews.get(index);
        iv.setVisibility(View.INVISIBLE);
        Handler handler = new Handler();
        // The restart is posted, not called directly, so it runs only after this end callback has
        // returned.
        handler.post(new SlotRestartRunnable(this));
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {

    }
}
