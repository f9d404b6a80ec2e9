package com.zalbetec.activities.popup;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

/**
 * Reused for each animated image, so a finished animation is restarted at the same position,
 * looping until the activity stops it.
 */
class ImageAnimationListener implements Animation.AnimationListener {
	final ParticipantPopupActivity activity;
	final int position;
	
	/**
	 * Shows the activity's image at the given position while its animation runs,
	 * hides it when the animation ends and then lets the activity animate that position again.
	 * @param position The position of the image in the list held by the activity.
	 */
	ImageAnimationListener(ParticipantPopupActivity activity, int position) {
		this.activity = activity;
		this.position = position;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// Hidden before the restart so the image is not left showing between runs.
		activity.animImages.get(position).setVisibility(View.INVISIBLE);
		// Posted rather than called directly, so the restart happens after the current animation
		// callback has returned.
		new Handler().post(new HideImageRunnable(this));
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) { /* Not used in this case */ }
	
	@Override
	public void onAnimationStart(Animation animation) {
		activity.animImages.get(position).setVisibility(View.VISIBLE);
	}
}
