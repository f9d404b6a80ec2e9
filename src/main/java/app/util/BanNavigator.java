package app.util;

import android.content.Context;
import android.content.Intent;

import com.zalbetec.activities.popup.behaviour.BannedActivity;

public class BanNavigator {

    // returns true if a ban is detected and actions taken - false otherwise
    public static boolean handleBanCode (Context context, String banCode) {
        if (null == banCode) {
            return false;
        }
        if (banCode.equals(Integer.toString(20))) {
            // open the ban popup
            Intent intent = new Intent(context, BannedActivity.class);
            context.startActivity(intent);
            return true;
        }
        // deviceID
        if (banCode.equals(Integer.toString(21))) {
            // open the ban popup with deviceID info
            Intent intent = new Intent(context, BannedActivity.class);
            intent.putExtra("deviceID", true);
            context.startActivity(intent);
            return true;
        }

        return false;
    }
}
