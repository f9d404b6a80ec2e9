/*
 * Registers the fragment-hosting activity with GoalApplication while it is in front, on top of
 * ImmersiveAppFragmentActivity. It registers after super.onResume and clears before super.onPause,
 * always passing itself, so set and clear refer to the same screen.
 */
package com.zalbetec.utilities.customlayouts;

import android.app.Application;

import com.zalbetec.utilities.GoalApplication;

/**
 * Same as GoalBaseActivity for the screens that host fragments: immersive, and it tells the
 * application when it comes to the front and when it leaves.
 */
public class GoalBaseFragmentActivity extends ImmersiveAppFragmentActivity {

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

        // Called after clearing, so the application never names a screen that has already paused.
        super.onPause();
    }
}
