/*
 * Filters touch events before ViewPager handles them, according to a SideFilter the owner sets.
 * Both onInterceptTouchEvent and onTouchEvent ask isSwipeAllowed. It stores the x of each down
 * event in initialXValue and compares later moves with it. A blocked move returns false from both
 * overrides, so the pager neither intercepts nor scrolls. A null filter is stored as all.
 */
package com.zalbetec.utilities.customlayouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import app.util.AppConstants;

/**
 * ViewPager whose swiping can be limited to one direction or switched off: "right" lets the user
 * swipe only towards the next page, "left" only towards the previous one, "none" blocks swiping
 * and "all" (the default) leaves the pager as it is. Pages changed from code are never blocked.
 */
public class LockablePageViewPager extends ViewPager {

    private AppConstants.SideFilter allowedSwipeDirection = AppConstants.SideFilter.all;
    /**
     * Set on every ACTION_DOWN that reaches either override; later moves are measured from it.
     */
    private float initialXValue;

    public LockablePageViewPager(Context context) {
        super(context);
    }

    public LockablePageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAllowedSwipeDirection(AppConstants.SideFilter direction) {
        this.allowedSwipeDirection = direction == null ? AppConstants.SideFilter.all : direction;
    }

    public AppConstants.SideFilter getAllowedSwipeDirection() {
        return allowedSwipeDirection;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isSwipeAllowed(event)) {
            return super.onTouchEvent(event);
        }
        // Returning false without calling super leaves the event unhandled by the pager.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (isSwipeAllowed(event)) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    // The down position is kept so each move can be compared with it: a finger moving left turns
    // to the next page, a finger moving right to the previous one.
    private boolean isSwipeAllowed(MotionEvent event) {
        if (allowedSwipeDirection == AppConstants.SideFilter.all) {
            return true;
        }
        if (allowedSwipeDirection == AppConstants.SideFilter.none) {
            return false;
        }
        // Compared with getAction, so a second finger's pointer-down matches neither branch and is
        // let through.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            initialXValue = event.getX();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float diffX = event.getX() - initialXValue;
            // Example with right: a down at x 300 and a move to 340 gives diffX 40, a drag towards
            // the previous page, which is blocked; a move to 260 gives -40 and passes.
            if (diffX > 0 && allowedSwipeDirection == AppConstants.SideFilter.right) {
                return false;
            } else if (diffX < 0 && allowedSwipeDirection == AppConstants.SideFilter.left) {
                return false;
            }
        }
        // Up, cancel and moves with no horizontal change pass, so the pager can end or settle a
        // drag.
        return true;
    }
}
