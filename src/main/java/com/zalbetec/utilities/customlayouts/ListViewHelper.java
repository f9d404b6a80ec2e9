/*
 * Maps an adapter position to the row view currently on screen, taking header rows into account.
 */
package com.zalbetec.utilities.customlayouts;

import android.view.View;
import android.widget.ListView;

/**
 * Helpers for the rows of a ListView.
 */
public class ListViewHelper {

    private ListViewHelper() {
    }

    /**
     * Returns the row view that shows the item at the given adapter position, or null when that
     * row is not on screen (a ListView keeps views only for its visible rows).
     */
    public static View getChildAtPosition(int position, ListView listView) {
        if (listView == null) {
            return null;
        }
        // Headers shift the list's positions. Example: with 1 header and first visible position 5,
        // this gives 4, so adapter position 7 maps to child index 3.
        int firstPosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
        int childIndex = position - firstPosition;
        // Positions above or below the visible rows, or an empty list, return null instead of
        // reaching getChildAt out of range.
        if (childIndex < 0 || childIndex >= listView.getChildCount()) {
            return null;
        }
        return listView.getChildAt(childIndex);
    }
}
