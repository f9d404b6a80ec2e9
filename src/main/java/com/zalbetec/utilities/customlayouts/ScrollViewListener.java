/*
 * Callback that receives a ScrollView's new and previous scroll offsets.
 */
package com.zalbetec.utilities.customlayouts;

import android.widget.ScrollView;

public interface ScrollViewListener
{
	void onScrollChanged(ScrollView scrollView, int x, int y, int oldX, int oldY);
}
