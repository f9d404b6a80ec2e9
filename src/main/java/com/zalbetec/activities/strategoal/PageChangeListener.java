/*
 * Reacts to page changes in the game's ViewPager. Selecting page 2 resets the pending chat count
 * and shows the chat tip if it has not been seen yet. Selecting any other page hides the keyboard
 * for the pager.
 */
package com.zalbetec.activities.strategoal;

import androidx.viewpager.widget.ViewPager;

/**
 * Follows the game pages: the chat page clears the unread badge (and shows the chat tip to a new
 * player); leaving it puts the keyboard away.
 */
class PageChangeListener implements ViewPager.OnPageChangeListener {

    private StrategoalGameActivity activity;

    PageChangeListener(StrategoalGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Page index 2 is taken as the chat page. Scroll callbacks are not used.
        if (position == 2) {
            activity.setPendingChatCount(0);
            if (!activity.isDuelChatTipSeen()) {
                activity.showDuelChatTip();
            }
        } else if (activity.viewPager != null) {
            activity.hideKeyboard(activity.viewPager);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
