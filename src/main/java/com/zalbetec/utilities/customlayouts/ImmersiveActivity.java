/*
 * Gives screens a single static call that passes their window to ImmersiveMode.enable; it keeps no
 * state, so it can be called as often as needed.
 */
package com.zalbetec.utilities.customlayouts;

import android.view.Window;

import app.util.ImmersiveMode;

/**
 * Immersive mode for screens that call it by hand from onResume, on top of what their base
 * activity already does.
 */
public class ImmersiveActivity {

    /**
     * Holds only static methods, so no instance is ever made.
     */
    private ImmersiveActivity() {
    }

    /**
     * Hides the status and navigation bars of the window; the same flags as ImmersiveMode.enable.
     */
    public static void setImmersive(Window window) {
        ImmersiveMode.enable(window);
    }
}
