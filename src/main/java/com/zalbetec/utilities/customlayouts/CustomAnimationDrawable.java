/*
 * Copies an existing AnimationDrawable's frames into a subclass that times its own end. start
 * posts a runnable after the summed frame durations, stop removes it, and subclasses supply
 * onAnimationFinish.
 */
package com.zalbetec.utilities.customlayouts;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

/**
 * AnimationDrawable that copies the frames of another one and calls onAnimationFinish once the
 * last frame has been shown. AnimationDrawable itself has no end callback, so the total duration
 * of the frames is posted on a handler when the animation starts.
 */
public abstract class CustomAnimationDrawable extends AnimationDrawable {

    private final Handler finishHandler = new Handler();
    private final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            onAnimationFinish();
        }
    };

    public CustomAnimationDrawable(AnimationDrawable animationDrawable) {
        // Frames and durations are copied one by one, then the oneShot flag. The finish callback
        // fires once after one full pass either way.
        for (int i = 0; i < animationDrawable.getNumberOfFrames(); i++) {
            addFrame(animationDrawable.getFrame(i), animationDrawable.getDuration(i));
        }
        setOneShot(animationDrawable.isOneShot());
    }

    @Override
    public void start() {
        super.start();
        // Removing the runnable first means a restart pushes the callback back instead of queuing
        // a second one.
        finishHandler.removeCallbacks(finishRunnable);
        finishHandler.postDelayed(finishRunnable, framesDuration());
    }

    @Override
    public void stop() {
        finishHandler.removeCallbacks(finishRunnable);
        super.stop();
    }

    private int framesDuration() {
        // Example: three frames of 100 ms give a callback 300 ms after start.
        int duration = 0;
        for (int i = 0; i < getNumberOfFrames(); i++) {
            duration += getDuration(i);
        }
        return duration;
    }

    /**
     * Called on the main thread when the last frame's time is over.
     */
    public abstract void onAnimationFinish();
}
