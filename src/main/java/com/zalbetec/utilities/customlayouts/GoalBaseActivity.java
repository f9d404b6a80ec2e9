/*
 * Registers the activity with GoalApplication while it is in front, on top of
 * ImmersiveAppActivity's bar hiding. It registers after super.onResume, once the screen is
 * resumed, and clears before super.onPause, passing itself so the call names the screen that is
 * leaving.
 */
package com.zalbetec.utilities.customlayouts;

import android.app.Application;

import com.zalbetec.utilities.GoalApplication;

/**
 * Immersive screen that tells the application when it comes to the front and when it leaves, so
 * GoalApplication.getCurrentActivity() always names the screen the user sees.
 */
public class GoalBaseActivity extends ImmersiveAppActivity {

    @Override
    protected void onResume() {
        super.onResume();

        Application app = getApplication();
        // Checked, so the screen still works when the manifest names another application class.
        if (app instanceof GoalApplication) {
            ((GoalApplication) app).setCurrentActivity(this);
        }
    }

    @Override
    protected void onPause() {
        Application app = getApplication();
        if (app instanceof GoalApplication) {
            ((GoalApplication) app).clearCurrentActivity(this);
        }

        // Super comes last, so the screen is unregistered while it is still resumed.
        super.onPause();
    }
}
