package com.zalbetec.activities;

/**
 * Runs the next background animation step for the listener's item.
 */
class AnimationEndRunnable implements Runnable {

	final VisibilityAnimationListener listener;

	AnimationEndRunnable(VisibilityAnimationListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		// Reads the activity and index from the listener, so the step that runs is the one for
		// that listener's item.
		listener.activity.animateBackgroundItem(listener.index);
	}
}
