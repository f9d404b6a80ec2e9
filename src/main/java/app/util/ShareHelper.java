/*
 * Builds a plain-text share message from two string resources and the nick stored in AppDatabase,
 * then hands it to the system chooser or to one specific app. Each share method creates a fresh
 * ACTION_SEND intent through createShareIntent. The package-targeted variants show a toast when
 * that app is missing. The Twitter variant probes installed activities and otherwise opens a web
 * intent URL.
 */
package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import app.db.AppDatabase;

import com.zalbetec.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ShareHelper {

    private static String getShareText(Activity activity) {
        Resources resources = activity.getResources();
        String shareText = "";
        AppDatabase goalNotDatabase = new AppDatabase(activity);
        String userName = goalNotDatabase.getNick();
        // Produces "<share_text_1> <nick> <share_text_2>" with single spaces; a new AppDatabase is
        // created on every call.
        shareText = shareText + resources.getString(R.string.share_text_1) + " " + userName + " " + resources.getString(R.string.share_text_2);
        return shareText;
    }

    private static Intent createShareIntent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_TEXT, getShareText(activity));
        return intent;
    }

    public static void shareViaChooser(Activity activity, View view) {
        if (activity != null) {
            // Request code 33 identifies this chooser's result in the activity's onActivityResult;
            // a null activity makes the call do nothing.
            activity.startActivityForResult(Intent.createChooser(createShareIntent(activity),
                                            activity.getResources().getText(R.string.share_via)),33);
        }
    }

    public static void shareToFacebook(Activity activity) {
        Intent intent = createShareIntent(activity);
        // setPackage limits resolution to that one app, so startActivity throws
        // ActivityNotFoundException when it is absent, and the catch turns that into a toast.
        intent.setPackage("com.facebook.katana");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "Facebook not found", Toast.LENGTH_SHORT).show();
        }
    }

    public static void shareToInstagram(Activity activity) {
        Intent intent = createShareIntent(activity);
        intent.setPackage("com.instagram.android");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "Instagram not found", Toast.LENGTH_SHORT).show();
        }
    }

    public static void shareToTwitter(Activity activity) {
        Intent intent = createShareIntent(activity);
        boolean twitterFound = false;
        // Picks the first MATCH_DEFAULT_ONLY resolver whose package starts with
        // com.twitter.android and targets its activity explicitly by class name.
        for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            if (info.activityInfo.packageName.startsWith("com.twitter.android")) {
                intent.setClassName(info.activityInfo.packageName,info.activityInfo.name);
                twitterFound = true;
                break;
            }
        }
        if(twitterFound) {
            activity.startActivity(intent);
        } else {
            // The fallback uses ACTION_VIEW on the tweet web intent, with the share text
            // URL-encoded as the text query parameter.
            intent = new Intent();
            String shareText = getShareText(activity);
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://twitter.com/intent/tweet?text=" + encodeUrl(shareText)));
            activity.startActivity(intent);
        }
    }

    public static void shareToWhatsApp(Activity activity) {
        Intent intent = createShareIntent(activity);
        intent.setPackage("com.whatsapp");
        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(activity, "WhatsApp not found", Toast.LENGTH_SHORT).show();
        }
    }

    private static String encodeUrl(String url) {
        try {
            // Form-encodes the text, so spaces become '+'; UTF-8 is required on every Java
            // platform, so the empty-string branch is not expected to run.
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

}
