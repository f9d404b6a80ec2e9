/*
 * Answers whether a feature flag is on; every call returns false.
 */
package app.limits;

import android.content.Context;

public class FeatureGate {

    public static boolean isEnabled(Context context, int featureFlag) {
        return false;
    }

}
