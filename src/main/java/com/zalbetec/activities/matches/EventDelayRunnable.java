/*
 * Middle stage of the event animation chain: it marks the view as having an event in progress,
 * then schedules EventAnimationRunnable 200 ms later, passing itself along.
 */
package com.zalbetec.activities.matches;

import android.os.Handler;

class EventDelayRunnable implements Runnable {
    final EventRunnable runnable;

    EventDelayRunnable(EventRunnable eventRunnable) {
        this.runnable = eventRunnable;
    }

    @Override
    public void run() {
        runnable.view.markEventGoing();
        // Wait some time for the animation to complete.
        new Handler().postDelayed(new EventAnimationRunnable(this), 200);
    }
}
