/*
 * Turns touches on a view into swipe, tap, double-tap and long-press callbacks by passing every
 * event to a GestureDetector whose listener forwards to the overridable methods at the end.
 * Subclasses override those methods. The defaults for swipes, single tap and long press throw
 * NullPointerException, so each of them that a view can trigger must be overridden.
 */
package com.zalbetec.utilities.customlayouts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeListener implements View.OnTouchListener {

    public final GestureDetector detector;

    public SwipeListener(Context ctx){
        detector = new GestureDetector(ctx, new GestureListener());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            onDoubleTap2();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Consuming the down event keeps the view receiving the rest of the gesture; without
            // it no fling or tap would be detected.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            boolean result = false;
            try {

                // Raw screen coordinates keep the distance correct even if the view moves during
                // the gesture.
                float diffY = e2.getRawY() - e1.getRawY();
                float diffX = e2.getRawX() - e1.getRawX();

                // Only mainly horizontal flings count as swipes
                if ((Math.abs(diffX) > 100 || Math.abs(diffY) > 100)) {

                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        // Both the distance and the speed must exceed 100. For example, diffX 150,
                        // diffY 40 and velocityX 300 report a right swipe, and the same values
                        // with diffX -150 report a left swipe.
                        if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                            if (diffX > 0) {
                                onSwipeRight();
                            } else {
                                onSwipeLeft();
                            }
                            result = true;
                        }
                    }
                    return result;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            onLongPress2();
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Called only after the double-tap window has passed, so a double tap never also fires
            // onSingleTap.
            onSingleTap();
            return true;
        }

    }

    public void onSwipeRight() { throw null; }
    public void onSwipeLeft() { throw null; }
    
    public void onSingleTap(){ throw null; };
    public void onDoubleTap2(){};
    public void onLongPress2(){ throw null; };
}
