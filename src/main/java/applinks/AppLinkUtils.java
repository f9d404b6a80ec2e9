/*
 * Reads the app-link bundle from an intent's "al_applink_data" extra. When that bundle holds a
 * "target_url", it logs an "al_nav_in" event and returns the URL parsed as a Uri; otherwise it
 * returns null.
 */
package applinks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class AppLinkUtils {
    public static Bundle getAppLinkData(Intent intent) {
        return intent.getBundleExtra("al_applink_data");
    }

    public static Uri getTargetUri(Context ctx, Intent intent) {
        Bundle appLinkData = AppLinkUtils.getAppLinkData(intent);
        if (appLinkData == null) {
            return null;
        }
        String uri = appLinkData.getString("target_url");
        if (uri != null) {
            AppEventLogger.logEvent(ctx, "al_nav_in", intent, null);
            return Uri.parse(uri);
        }
        return null;
    }
}
