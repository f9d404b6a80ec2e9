/*
 * Runnable that restarts the ended slide animation for the listener's image index through the
 * listener's owner activity.
 */
package com.zalbetec.activities.matches;

class ImageAnimationRestarter implements Runnable {

	final ImageAnimationListener listener;

	ImageAnimationRestarter(ImageAnimationListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.owner.startImageAnimation(listener.index);
	}
}
