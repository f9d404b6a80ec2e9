package com.zalbetec.utilities.customlayouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class ArrowScrollView extends ScrollView {

    private ScrollStateListener scrollStateListener;

    public ArrowScrollView(Context context) {
        super(context);
    }

    public ArrowScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArrowScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The check uses the child's top and bottom inside this view, shifted by the current scroll
     * offset as used in onScrollChanged(). Both top checks and both bottom checks are exclusive, so
     * exactly one top event and one bottom event fire on each call. A view with no child throws
     * here.
     */
    private void updateScrollArrows() {
        if (scrollStateListener == null) {
            return;
        }
        View view = getChildAt(0);
        int scrollY = getScrollY();
        if (view.getTop() - scrollY >= 0) {
            scrollStateListener.onTopReached();
        }
        if (view.getTop() - scrollY < 0) {
            scrollStateListener.onNotAtTop();
        }
        if (view.getBottom() - scrollY <= getHeight()) {
            scrollStateListener.onBottomReached();
        }
        if (view.getBottom() - scrollY > getHeight()) {
            scrollStateListener.onNotAtBottom();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Refreshes the arrows after every layout, so content that fits without scrolling reports
        // both top and bottom.
        updateScrollArrows();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(scrollStateListener == null)
            return;

        // onNotAtTop fires only when leaving offset 0, not on every scroll.
        if(t == 0){
            scrollStateListener.onTopReached();
        } else if(oldt == 0){
            scrollStateListener.onNotAtTop();
        }

        // This is the largest scroll offset: child height 1500 in a 1000 view gives 500, and an
        // offset of 500 or more counts as the bottom.
        int scrollPosition = (getChildAt(0).getHeight() - getHeight());

        if (t >= scrollPosition) {
            scrollStateListener.onBottomReached();
        }

        // onNotAtBottom fires only on the step that moves up from the bottom.
        if (oldt >= scrollPosition && t < scrollPosition){
            scrollStateListener.onNotAtBottom();
        }

    }

    public void setScrollStateListener(ScrollStateListener listener) {
        this.scrollStateListener = listener;
    }

    public interface ScrollStateListener {
        void onTopReached();
        void onBottomReached();
        void onNotAtTop();
        void onNotAtBottom();
    }

}
