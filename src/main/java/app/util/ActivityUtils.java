/*
 * Static helper that applies the user's stored language to an activity's resource configuration.
 * It reads the language from AppDatabase on every call and changes the configuration only when it
 * differs from the current locale.
 */
package app.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import app.db.AppDatabase;

/**
 * Small helpers for screens.
 */
public class ActivityUtils {

    /**
     * Private so the class is never instantiated; it only holds static helpers.
     */
    private ActivityUtils() {
    }

    /**
     * Puts the user's stored language (en, es, fr) on the activity's resources before a view is
     * inflated, as SplashActivity does at start; the configuration can be reset by the system
     * after a rotation or a process restart. A null activity or no stored language changes
     * nothing.
     */
    public static void prepare(Activity activity) {
        if (activity == null) {
            return;
        }

        // This goes to the database each time, so calling it on every screen start reflects a
        // language changed elsewhere.
        String language = new AppDatabase(activity).getLanguage();
        if (language == null || language.equals("")) {
            return;
        }

        Resources res = activity.getResources();
        Configuration conf = res.getConfiguration();
        // Skipping an unchanged language avoids rewriting the configuration on every call.
        if (conf.locale != null && conf.locale.getLanguage().equals(language)) {
            return;
        }
        // This changes the configuration object returned by the resources and then pushes it back,
        // together with the current display metrics, so that strings loaded after this call use
        // the new locale.
        conf.locale = new Locale(language);
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }
}
