/*
 * Draws an image that fades to transparent along its bottom edge, using the vertical fading edge
 * support built into View. The owner calls init or setFadeLength to turn a dp length into pixels,
 * and setFadeDirection to pick the side. The direction is kept in a field that
 * getBottomFadingEdgeStrength reads at draw time. Enabling the vertical fading edge is what makes
 * View call the strength methods at all. Both setters invalidate, so a change shows on the next
 * frame.
 */
package com.zalbetec.utilities.customlayouts;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * ImageView whose image fades out to transparent along one side, so a picture (an avatar) melts
 * into the row behind it. The fade is drawn by View's fading edges.
 */
public class FadingImageView extends ImageView {

    /**
     * The side of the image that fades out.
     */
    public enum FadeDirection {
        BOTTOM_SIDE
    }

    private FadeDirection fadeDirection;

    public FadingImageView(Context context) {
        super(context);
    }

    public FadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets up the view for a list row: the fade is fadeLengthDp long on the activity's screen.
     */
    public void init(Activity activity, int fadeLengthDp) {
        setFadeLength(activity, fadeLengthDp);
    }

    /**
     * Length of the fade in dp, turned into pixels with the activity's screen density. Until it is
     * set the platform's default fading edge length applies.
     */
    public void setFadeLength(Activity activity, int fadeLengthDp) {
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fadeLengthDp,
                activity.getResources().getDisplayMetrics());
        // Rounded, not truncated: 10dp at density 1.5 is exactly 15px, while 7dp at 1.5 gives 10.5
        // and rounds to 11.
        setFadingEdgeLength(Math.round(pixels));
        invalidate();
    }

    /**
     * Sets the side that fades; null shows the image without fading.
     */
    public void setFadeDirection(FadeDirection direction) {
        fadeDirection = direction;
        // Any value other than BOTTOM_SIDE, null included, turns the vertical edges off, and the
        // strength methods then go unused.
        setVerticalFadingEdgeEnabled(direction == FadeDirection.BOTTOM_SIDE);
        invalidate();
    }

    // View draws the fading edges; these strengths say which edge fades and how much (0 to 1).

    @Override
    protected float getTopFadingEdgeStrength() {
        // setVerticalFadingEdgeEnabled turns the top edge on together with the bottom one, so it
        // is held at zero to keep only the bottom fading.
        return 0f;
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        // Full strength uses the whole fade length; a null direction reads as no fade.
        return fadeDirection == FadeDirection.BOTTOM_SIDE ? 1f : 0f;
    }
}
