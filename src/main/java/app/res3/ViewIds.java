/*
 * Re-exports the primary and secondary view IDs from R.
 */
package app.res3;

import com.zalbetec.R;

public final class ViewIds {
    public static final int viewIdPrimary = R.id.viewIdPrimary;
    public static final int viewIdSecondary = R.id.viewIdSecondary;
}
