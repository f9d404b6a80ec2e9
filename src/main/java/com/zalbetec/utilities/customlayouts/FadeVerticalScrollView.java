/*
 * ScrollView that turns on 40 dp vertical fading edges in every constructor. It forwards each
 * onScrollChanged to an optional listener after ScrollView has handled it. All three constructors
 * share initFading, so views inflated from XML and views built in code look the same.
 */
package com.zalbetec.utilities.customlayouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView whose top and bottom edges fade out, and which reports every scroll change to a
 * ScrollViewListener (PrivacyPolicyActivity uses it to find out when the end of the text is
 * reached).
 */
public class FadeVerticalScrollView extends ScrollView {

    private ScrollViewListener scrollViewListener = null;

    public FadeVerticalScrollView(Context context) {
        super(context);
        initFading();
    }

    public FadeVerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFading();
    }

    public FadeVerticalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFading();
    }

    private void initFading() {
        setVerticalFadingEdgeEnabled(true);
        // The 40 dp edge is converted to pixels, e.g. 80 px at density 2.
        setFadingEdgeLength((int) (40 * getResources().getDisplayMetrics().density));
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // super runs first, so the view's own state is updated before the listener sees the new
        // offsets; with no listener set, nothing else happens.
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }
}
