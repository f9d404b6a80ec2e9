/*
 * Applies immersive mode at three points of an Activity's life. keepEnabled is attached once per
 * creation, after onCreate, and enable runs again on every resume and each time window focus
 * returns. Every override calls super first, so the platform's own handling runs before the flags
 * are set again.
 */
package com.zalbetec.utilities.customlayouts;

import android.app.Activity;
import android.os.Bundle;

import app.util.ImmersiveMode;

/**
 * Base of the app's screens: keeps the status bar and the navigation bar hidden for the whole life
 * of the activity.
 */
public class ImmersiveAppActivity extends Activity {

    /**
     * The listener goes on the decor view only after the subclass's onCreate: asking for the decor
     * view earlier would make its requestFeature calls throw.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Attached only here; resumes and focus changes call enable but never attach the listener
        // again.
        ImmersiveMode.keepEnabled(getWindow());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Another activity or a dialog may have shown the bars while this one was paused.
        ImmersiveMode.enable(getWindow());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus comes back after a popup activity, a dialog or the keyboard closes.
        if (hasFocus) {
            ImmersiveMode.enable(getWindow());
        }
    }
}
