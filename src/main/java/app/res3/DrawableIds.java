/*
 * Re-exports four drawable resource IDs from the generated R class as public constants.
 */
package app.res3;

import com.zalbetec.R;

public final class DrawableIds {
    public static final int drawableRes1 = R.drawable.drawableRes1;
    public static final int drawableRes2 = R.drawable.drawableRes2;
    public static final int drawableRes3 = R.drawable.drawableRes3;
    public static final int drawableRes4 = R.drawable.drawableRes4;
}
