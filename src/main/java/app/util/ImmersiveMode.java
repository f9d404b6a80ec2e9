/*
 * Puts a window into sticky immersive mode by setting one combination of system UI flags on its
 * decor view, and can keep it there by applying the flags again whenever the system reports the
 * status bar as visible.
 */
package app.util;

import android.view.View;
import android.view.Window;

/**
 * Hides the status bar and the navigation bar of a window. The sticky flag lets a swipe from an
 * edge show the bars for a moment, after which they hide again by themselves.
 */
public class ImmersiveMode {

    /**
     * The LAYOUT flags let the content lay out as if the bars were hidden, so it does not move
     * when they appear or disappear.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
            | View.SYSTEM_UI_FLAG_FULLSCREEN                                       // hide status bar
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    /**
     * Only static methods; no instances.
     */
    private ImmersiveMode() {
    }

    /**
     * Applies the flags to the window's decor view. The flags are lost when the window loses focus
     * or the keyboard opens, so callers apply them again from onResume and after those events. A
     * null window (a dialog not yet built, a finished activity) is ignored.
     */
    public static void enable(Window window) {
        if (window == null) {
            return;
        }
        View decorView = window.getDecorView();
        if (decorView != null) {
            decorView.setSystemUiVisibility(IMMERSIVE_FLAGS);
        }
    }

    /**
     * Enables the mode again each time the system reports the bars visible, which happens when a
     * dialog or the keyboard takes the screen.
     */
    public static void keepEnabled(final Window window) {
        // The window must not be null here. The listener replaces any visibility listener already
        // set on the decor view.
        window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // A cleared FULLSCREEN bit means the status bar is showing, so the flags are
                // applied again.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    enable(window);
                }
            }
        });
    }
}
