package com.zalbetec.activities.popup;

/**
 * Carries only the listener, so the activity and position are read when the task runs, not when it
 * is created.
 */
class HideImageRunnable implements Runnable {
	final ImageAnimationListener listener;
	
	/**
	 * Starts the activity's scorer image animation again for the listener's position.
	 * @param listener The listener whose activity and position are used.
	 */
	HideImageRunnable(ImageAnimationListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		listener.activity.animateScorerImage(listener.position);
	}
}
