/*
 * Holds a local avatar and a Facebook avatar with the user's name and link, each stamped with the
 * minute it was set. Each getter drops its bitmap once it is older than its lifetime (120 or 72000
 * minutes) and returns null from then on.
 */
package app.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Calendar;

public class BitmapCache {

    private Bitmap avatar = null;
    private int avatarTimeMinutes;
    private Bitmap facebookAvatar = null;
    private int fbTimeMinutes;
    private String userName;
    private String userLink;

    public Bitmap getAvatar() {
        Calendar calendar = Calendar.getInstance();
        // Minutes since the epoch still fit in an int; Math.abs means a clock moved backwards by
        // the same span also expires the bitmap.
        int minutes = (int)(calendar.getTimeInMillis() / 1000 / 60);
        int timeSpanMinutes = Math.abs(avatarTimeMinutes - minutes);
        // Avatar is actual for 2 hours
        if (timeSpanMinutes >= 120) {
            if (avatar != null && !avatar.isRecycled()) {
                Log.e("BITMAP", "Clear bitmap Avatar UsersSavedData");
            }
            // Expiry only drops the reference here and does not recycle the bitmap.
            avatar = null;
        }
        return avatar;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserLink() {
        return userLink;
    }

    public Bitmap getFacebookAvatar() {
        Calendar calendar = Calendar.getInstance();
        int minutes = (int)(calendar.getTimeInMillis() / 1000 / 60);
        int timeSpanMinutes = Math.abs(fbTimeMinutes - minutes);
        // Avatar is actual for 72000 minutes (50 days)
        if (timeSpanMinutes >= 60 * 20 * 60) {
            if (facebookAvatar != null && !facebookAvatar.isRecycled()) {
                Log.e("BITMAP", "Clear bitmap Facebook UsersSavedData");
            }
            // Name and link stay set after the bitmap expires.
            facebookAvatar = null;
        }
        return facebookAvatar;
    }

    public void setAvatar(Bitmap bitmap) {
        Calendar calendar = Calendar.getInstance();
        avatar = bitmap;
        avatarTimeMinutes = (int)(calendar.getTimeInMillis() / 1000 / 60);
    }

    public void setFacebookAvatar(Bitmap bitmap, String name, String link) {
        Calendar calendar = Calendar.getInstance();
        facebookAvatar = bitmap;
        userName = name;
        userLink = link;
        fbTimeMinutes = (int)(calendar.getTimeInMillis() / 1000 / 60);
    }

}
