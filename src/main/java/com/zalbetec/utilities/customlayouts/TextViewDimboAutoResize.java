/*
 * Picks the text size at measure time. onMeasure reads the width and height the parent offers,
 * asks fittedSize for the largest size that fits, sets it in pixels and then lets TextView measure
 * at that size. fittedSize tries the maximum first, then halves the range between minTextSize and
 * maxTextSize, testing each size with a StaticLayout that uses the view's line spacing and
 * padding. Results are cached by text and space. A setTextSize from outside sets a new maximum and
 * clears the cache, and each text change requests a new layout so the text is fitted again.
 */
package com.zalbetec.utilities.customlayouts;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;

import java.util.HashMap;

/**
 * TextViewDimbo that shrinks its text until it fits the space the parent gives it. The text size
 * set in the layout (or with setTextSize) is the largest size used; the smallest is 8sp.
 */
public class TextViewDimboAutoResize extends TextViewDimbo {

    /**
     * Lower bound in sp, turned into pixels with the screen's font scaling in initSizes.
     */
    private static final float MIN_TEXT_SIZE_SP = 8f;

    /**
     * Largest size in pixels; 0 until the constructor has finished.
     */
    private float maxTextSize;
    /**
     * Never above maxTextSize: initSizes and setTextSize lower it to the maximum when the layout's
     * size is under 8sp.
     */
    private float minTextSize;

    /**
     * Fitted sizes by text and available space, so rebinding the same text skips the search.
     */
    private HashMap<String, Float> sizeCache;
    private boolean cacheEnabled = true;

    /**
     * True while this class changes the size itself, so that change does not become the new
     * largest size.
     */
    private boolean fitting;

    public TextViewDimboAutoResize(Context context) {
        super(context);
        initSizes();
    }

    public TextViewDimboAutoResize(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSizes();
    }

    public TextViewDimboAutoResize(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSizes();
    }

    private void initSizes() {
        // Read after TextView's constructor has applied the layout's textSize, so that size
        // becomes the maximum.
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        if (minTextSize > maxTextSize) {
            minTextSize = maxTextSize;
        }
        // Created last: a non-null sizeCache tells the overrides that construction has finished.
        sizeCache = new HashMap<>();
    }

    /**
     * Turns the cache of fitted sizes on or off. Lists whose recycled rows get a different text on
     * every bind turn it off, so the cache does not grow with every text shown. Turning it off
     * also empties it.
     */
    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
        if (!enabled && sizeCache != null) {
            sizeCache.clear();
        }
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Runs from TextView's own constructor too, before the fields below are ready.
        if (!fitting && sizeCache != null) {
            // A size set from outside becomes the new maximum; cached fits were made against the
            // old one, so they are dropped.
            maxTextSize = getTextSize();
            if (minTextSize > maxTextSize) {
                minTextSize = maxTextSize;
            }
            sizeCache.clear();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // With a fixed width and height TextView redraws a new text without measuring again, so
        // the measure that fits the size is asked for here.
        if (sizeCache != null) {
            // Every change, including a rebind to the same text, requests a measure; the cache
            // keeps the repeat cheap.
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Before initSizes has run, or with a size of zero, measuring is left to TextView.
        if (sizeCache == null || maxTextSize <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // The space offered by the parent, not the measured size, is what the text must fit:
        // with wrap_content the measured size follows the text and would never ask it to shrink.
        int availableWidth = Integer.MAX_VALUE;
        // UNSPECIFIED means no limit and stays MAX_VALUE; AT_MOST and EXACTLY both limit the text,
        // minus the compound padding, which includes any compound drawables.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            availableWidth = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        }
        int availableHeight = Integer.MAX_VALUE;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            availableHeight = MeasureSpec.getSize(heightMeasureSpec) - getCompoundPaddingTop() - getCompoundPaddingBottom();
        }

        float size = maxTextSize;
        // Only a real width limit starts the search; with no width, or padding that takes all of
        // it, the maximum is used. A missing height limit stays MAX_VALUE, so only width and line
        // count can force a smaller size.
        if (availableWidth > 0 && availableWidth != Integer.MAX_VALUE) {
            size = fittedSize(displayedText(), availableWidth, availableHeight);
        }
        // Set only when it differs, since each change of text size makes TextView ask for layout
        // again.
        if (size != getTextSize()) {
            fitting = true;
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            fitting = false;
        }
        // TextView measures with the fitted size in place, so wrap_content dimensions follow the
        // smaller text.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The text as drawn, after the capitals or single-line transformation.
     */
    private CharSequence displayedText() {
        CharSequence text = getText();
        TransformationMethod transformation = getTransformationMethod();
        if (transformation != null && text != null) {
            // With textAllCaps the fit is measured on the capitals, which can be wider than the
            // raw text.
            text = transformation.getTransformation(text, this);
        }
        return text == null ? "" : text;
    }

    /**
     * Largest size between the minimum and the maximum at which the text fits, found by halving
     * the range. An empty text keeps the maximum.
     */
    private float fittedSize(CharSequence text, int width, int height) {
        if (text.length() == 0) {
            return maxTextSize;
        }
        String key = null;
        if (cacheEnabled) {
            // Example key: "HELLO|200x60". The text, width and height all count, so the same text
            // in a narrower row is fitted again.
            key = text + "|" + width + "x" + height;
            Float cached = sizeCache.get(key);
            if (cached != null) {
                return cached;
            }
        }

        // A copy of the view's paint, so trial sizes never change the paint that draws the view.
        TextPaint paint = new TextPaint(getPaint());
        float size;
        // A text that fits at full size skips the search entirely.
        if (fits(text, paint, maxTextSize, width, height)) {
            size = maxTextSize;
        } else {
            float low = minTextSize;
            float high = maxTextSize;
            // Half a pixel is finer than any visible difference.
            while (high - low > 0.5f) {
                float middle = (low + high) / 2f;
                if (fits(text, paint, middle, width, height)) {
                    low = middle;
                } else {
                    high = middle;
                }
            }
            // low is the minimum or the last size that fitted. With a minimum of 16px and a
            // maximum of 48px, the first trial is 32, then 40 or 24, until the range is under half
            // a pixel. When even the minimum overflows, the minimum is returned.
            size = low;
        }

        if (key != null) {
            // The minimum is cached too when nothing fits, so an overflowing text is not searched
            // again.
            sizeCache.put(key, size);
        }
        return size;
    }

    /**
     * The text fits when no line is wider than the space, it takes no more lines than the view
     * allows (a word too long for one line is broken and so takes more), and the lines are not
     * taller than the space.
     */
    private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        Layout layout = buildLayout(text, paint, width);
        int maxLines = getMaxLines();
        // A maxLines of zero or less is not treated as a limit.
        if (maxLines > 0 && layout.getLineCount() > maxLines) {
            return false;
        }
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineWidth(i) > width) {
                return false;
            }
        }
        // The height includes line spacing and, with font padding on, the extra top and bottom
        // padding; with no height limit this test always passes.
        return layout.getHeight() <= height;
    }

    private Layout buildLayout(CharSequence text, TextPaint paint, int width) {
        // The builder exists from API 23 and older versions use the constructor. The spacing
        // arguments swap order between them: the builder takes extra then multiplier, the
        // constructor multiplier then extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                    .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                    .setIncludePad(getIncludeFontPadding())
                    .build();
        }
        return new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
    }
}
