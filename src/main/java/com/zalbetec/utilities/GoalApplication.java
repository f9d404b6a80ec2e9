/*
 * Application subclass that keeps a weak reference to the front activity and clears the duel
 * notifications. Screens call setCurrentActivity when they come forward and clearCurrentActivity
 * with themselves when they leave. The identity check in clearCurrentActivity makes the
 * pause/resume order between two screens harmless.
 */
package com.zalbetec.utilities;

import android.app.Activity;
import android.app.Application;

import java.lang.ref.WeakReference;

/**
 * The application object. It remembers which screen is in front, so code that only holds the
 * application context (sounds, dialogs) can reach the activity the user is looking at.
 */
public class GoalApplication extends Application {

    /**
     * Weak, so a finished activity is never kept alive by the application.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    /**
     * The activity in front, or null when none of the app's screens is resumed.
     */
    public Activity getCurrentActivity() {
        // The result is also null once the referenced activity has been garbage-collected.
        return currentActivity.get();
    }

    public void setCurrentActivity(Activity activity) {
        // A new reference replaces the old one, so the previous activity is no longer reachable
        // from here.
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * Forgets the activity only if it is still the one in front; a screen that pauses after the
     * next one resumed must not clear the newer one.
     */
    public void clearCurrentActivity(Activity activity) {
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }

    /**
     * The server marked the user's duels as seen: the duel notifications still in the status bar
     * (ids 8, 9 and 10, the ones the duel list also cancels) are removed.
     */
    public void onGamesSeen() {
        android.app.NotificationManager manager = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // Cancelling an id that has no notification showing does nothing, so all three are
            // cancelled unconditionally.
            manager.cancel(8);
            manager.cancel(9);
            manager.cancel(10);
        }
    }
}
