/*
 * Holds static rules for duel pieces, which are identified by integer ranks 0 to 8, plus helpers
 * for piece names and a notification prompt. isMoveAllowed combines three pair checks with a plain
 * rank comparison. A special combo in one direction forbids a move, while the reverse combo or a
 * rival pair allows it against a lower rank. No state is kept apart from the popup counter that
 * showNotificationPopup stores in the database.
 */
package game.duel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.zalbetec.R;
import com.zalbetec.activities.popup.confirm.ConfirmLightBluePopupActivity;

import app.db.AppDatabase;
import app.util.AppConstants;

public class DuelRules {

    /**
     * Looks up the string resource named strategoal_piece_ plus the rank. A null context gives an
     * empty string, and so does any exception from the lookup, such as a missing resource.
     */
    public static String getPieceName(int rank, Context context) {
        if (context == null) return "";
        String name = "";
        Resources res = context.getResources();
        try {
            name = context.getText(res.getIdentifier("strategoal_piece_" + Integer.toString(rank), "string", context.getPackageName())).toString();
        } catch (Exception ignored) {
        }
        return name;
    }

    /**
     * Case by case: 0 beats only 2, 1 beats 2 or 3, 2 beats 0 or 1, 3 beats 1 or 4, 7 beats 6, and
     * 8 beats nothing. Any other move wins when the ranks differ by exactly one, so 5 against 4 or
     * 6 returns true.
     */
    public static boolean isImmediateWin(int move, int opponent) {
        Log.e("Special", "InmediateWin?");
        boolean ok = false;
        switch (move) {
            case 0: ok = (opponent == 2); break;
            case 1: ok = ((opponent == 2) || (opponent == 3)); break;
            case 2: ok = ((opponent == 0) || (opponent == 1)); break;
            case 3: 
                Log.e("Special", "Check: a: " + move + " / b:" + opponent);
                ok = ((opponent == 1) || (opponent == 4)); 
                break;
            case 7: ok = (opponent == 6); break;
            case 8: break;
            default:
                ok = (Math.abs(move - opponent) == 1);
                break;
        }
        return ok;
    }

    /**
     * The four listed roles decide by role alone, and Star never captures. For any other role, the
     * move captures only a target ranked exactly one below, e.g. 5 against 4.
     */
    public static boolean canCapture(int move, int target) {
        AppConstants.FanRole moveRole = AppConstants.FanRole.fromCode(move);
        AppConstants.FanRole targetRole = AppConstants.FanRole.fromCode(target);

        switch (moveRole) {
            case Hooligan: return targetRole == AppConstants.FanRole.Supporter;
            case Supporter: return targetRole == AppConstants.FanRole.Paparazzi;
            case RiotPolice: return targetRole == AppConstants.FanRole.Hooligan;
            case Star: return false;
        }
        return move - target == 1;
    }

    /**
     * The counter rises on every call and wraps after passing 10, and the popup shows only on a
     * call that reads 0. A stored 0 shows the popup and saves 1. Reads of 1 to 10 only save 2 to
     * 11. A read of 11 wraps to 0, shows the popup again and saves 1. The result is one popup
     * every eleven calls.
     */
    public static void showNotificationPopup(Activity activity, AppDatabase database) {
        if (database.getNotificationCounts().get(AppConstants.sourceOthers).toString().equals("0")) {
            Log.e("Notifications", "Not activated");
            return;
        }

        int times = database.getTrick("STRATEGOAL_NOTIFICATION_DISABLE");
        Log.e("Notifications", "Times showPopup called: " + Integer.toString(times));
        if (times > 10) times = 0;
        database.saveTrickCount(times + 1, "STRATEGOAL_NOTIFICATION_DISABLE");

        if (times > 0) return;

        Intent intent = new Intent(activity.getApplicationContext(), ConfirmLightBluePopupActivity.class);
        intent.putExtra("text", activity.getResources().getString(R.string.popup_notifications_duel_main));
        intent.putExtra("TEXT_AFTER_CLOSE_YES", activity.getResources().getString(R.string.popup_notifications_duel_after_close_enable));
        intent.putExtra("TEXT_AFTER_CLOSE_NO", activity.getResources().getString(R.string.popup_notifications_duel_after_close_disable));
        intent.putExtra("ONLY_ACCEPT", false);
        intent.putExtra("STRATEGOAL_NOTIFICATION_DISABLE", true);
        activity.startActivity(intent);
    }

    /**
     * Checks run in order. A special combo from source to target forbids the move first, then the
     * blocked pair of target 2 with source 1. Otherwise a higher target is allowed, as are the
     * reverse combos (target 1 from 7, target 0 from 8) and target 1 from 2. Example: target 2
     * with source 1 is higher but blocked, so the result is false.
     */
    public static boolean isMoveAllowed(int targetRank, int sourceRank) {
        if (isSpecialCombo(sourceRank, targetRank)) return false;
        if (isBlockedPair(targetRank, sourceRank)) return false;

        return targetRank > sourceRank || isSpecialCombo(targetRank, sourceRank) || isRivalPair(targetRank, sourceRank);
    }
    public static boolean isSpecialCombo(int who, int what) {
        switch (who) {
            case 1:
                return what == 7;
            case 0:
                return what == 8;
        }
        return false;
    }
    public static boolean isBlockedPair(int who, int what) {
        switch (who) {
            case 2:
                return what == 1;
        }
        return false;
    }
    public static boolean isRivalPair(int who, int what) {
        switch (who) {
            case 1:
                return what == 2;
        }
        return false;
    }
    /**
     * With seemsLikeStar, ranks 0 and 1 map to 8 and 7. Otherwise 1 maps to 3, 2 maps to 1, and
     * every other rank maps to rank plus one, so 0 gives 1, 5 gives 6 and 8 gives 9.
     */
    public static int getOpponentRank(int rank, boolean seemsLikeStar) {
        if (seemsLikeStar) {
            if (rank == 0) return 8;
            if (rank == 1) return 7;
        }
        if (rank == 1) return 3;
        if (rank == 2) return 1;
        return rank + 1;
    }
}
