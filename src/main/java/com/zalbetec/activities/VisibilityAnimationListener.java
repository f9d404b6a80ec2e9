package com.zalbetec.activities;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

// Shows a background image while its animation runs and hides it afterwards
class VisibilityAnimationListener implements Animation.AnimationListener {

	/**
	 * Kept so the end callback can reach the activity's background image list and start the next
	 * step.
	 */
	final RankingActivity activity;
	final int index;

	VisibilityAnimationListener(RankingActivity activity, int index) {
		this.activity = activity;
		this.index = index;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		((ImageView) activity.groupBackgroundImages.get(index)).setVisibility(View.INVISIBLE);

		/*
		 * Start the next animation step on the next pass of the message loop
		 */
		Handler handler = new Handler();
		// Posting lets this animation's end callback return before the next step starts.
		handler.post(new AnimationEndRunnable(this));
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {
		((ImageView) activity.groupBackgroundImages.get(index)).setVisibility(View.VISIBLE);
	}

}
