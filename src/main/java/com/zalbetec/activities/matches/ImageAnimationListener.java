/*
 * Shows an illustration view when its slide animation starts and hides it when the animation ends.
 * It then posts an ImageAnimationRestarter, so the owner's startImageAnimation restarts the same
 * index after the current callback returns.
 */
package com.zalbetec.activities.matches;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

class ImageAnimationListener implements Animation.AnimationListener {

	final MatchesResultsActivity owner;
	final int index;

	ImageAnimationListener(MatchesResultsActivity activity, int index) {
		owner = activity;
		this.index = index;
	}

	public void onAnimationEnd(Animation animation) {
		ImageView imageView = owner.imageViews.get(index);
		imageView.setVisibility(View.INVISIBLE);
		new Handler().post(new ImageAnimationRestarter(this));
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
		ImageView imageView = owner.imageViews.get(index);
		imageView.setVisibility(View.VISIBLE);
	}
}
