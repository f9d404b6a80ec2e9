/*
 * Holds the layout resource ID for the PKCE flow screen.
 */
package app.pkce;

import com.zalbetec.R;

public final class LayoutIds {
    // Layout IDs
    public static final int layoutId = R.layout.layout_pkce_flow;
}
