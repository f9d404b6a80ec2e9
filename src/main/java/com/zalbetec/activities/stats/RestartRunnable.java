package com.zalbetec.activities.stats;

/**
 * Loop through the same index/segment and start it with random values for timings and image
 */
class RestartRunnable implements Runnable {
    final ImageAnimationListener listener;

    RestartRunnable(ImageAnimationListener lst) {
        this.listener = lst;
    }

    @Override
    public void run() {
        // Starts the same index again, so each slot keeps looping for as long as its view exists.
        listener.activity.startRandomAnimation(listener.index);
    }
}
