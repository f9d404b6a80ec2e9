package app.util;

import android.graphics.LightingColorFilter;
import android.widget.ImageView;

/**
 * Tints a thumb image from red through yellow to green, based on how many of the 20 counted
 * replies remain.
 */
public class ProgressColorizer {

    private static Double baseOffset = 1.0;
    private static Double totalCount = 20.0;
    private static int bonusCount = 0;

    /**
     * Percentage is (20 - totalReplies + 1) * 100 / 21. For example, 5 replies give 16 * 100 / 21
     * ≈ 76.2%, and 0 replies give 100%.
     */
    public static void applyProgressFilter (int totalReplies, ImageView thumb) {
        // remaining amount out of the total count
        Double myUnreadReplies = (double) totalReplies;
        Double unreadResponses = totalCount - myUnreadReplies;

        // offset added to both values so that they stay positive
        if (baseOffset < 0) {
            // Since baseOffset is 1.0, this branch is never taken and bonusCount is always 1.
            bonusCount = (int) Math.abs(baseOffset) + 1;
        } else {
            bonusCount = 1;
        }
        // percentage of the remaining amount compared to the total
        Float selfPerc = -1.0f;
        if (null != totalCount) {
            Double helperComparisonValue = totalCount + bonusCount;
            Double mainComparisonValue = unreadResponses + bonusCount;
            // With 21 or more replies, the remaining amount is not positive, so selfPerc stays at
            // -1 and is then clamped to 0, which gives pure red.
            if ((helperComparisonValue > 0) && (mainComparisonValue > 0)){
                // main computation
                selfPerc = (float)(mainComparisonValue * 100 / helperComparisonValue);
            }
        }
        if (selfPerc < 0) {
            selfPerc = 0f;
        }
        // find gradient color based on that percentage
        LightingColorFilter colorFilter;

        if (selfPerc > 75) {
            // above 75% we go from yellow towards green
            float resValue = 25 - (selfPerc - 75);
            float floatValue = resValue / 25;
            colorFilter = new LightingColorFilter(packColor(floatValue, 1.0f, 0.0f), 0);
        } else {
            // up to 75% we go from red towards yellow
            float floatValue = selfPerc / 75;
            colorFilter = new LightingColorFilter(packColor(1.0f, floatValue, 0.0f), 0);
        }
        // apply it to the thumb image
        thumb.setColorFilter(colorFilter);
    }

    // opaque ARGB color from red, green and blue parts between 0 and 1
    private static int packColor(float red, float green, float blue) {
        // Each channel is rounded to 0 to 255 by adding 0.5 before truncating. Alpha is always
        // 0xff, so the color is opaque.
        return (int)(red * 255 + 0.5f) << 16 | 0xff000000 | (int)(green * 255 + 0.5f) << 8
                | (int)(blue * 255 + 0.5f);
    }
}
