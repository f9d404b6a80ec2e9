/*
 * Span that sets the paint's typeface in both the measure and the draw pass, so laid-out widths
 * match the drawn glyphs. apply uses the span's typeface or keeps the paint's. For bold it asks
 * Typeface.create for the bold style, and switches on fake bold when the result isn't bold.
 */
package com.zalbetec.utilities.customlayouts;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span that draws its part of a text in a given typeface, optionally in bold. The typeface
 * changes the text metrics, so it applies both when the text is measured and when it is drawn.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;
    private final boolean bold;

    /**
     * A null typeface keeps the one of the view and only the bold flag applies.
     */
    public CustomTypefaceSpan(Typeface typeface, boolean bold) {
        this.typeface = typeface;
        this.bold = bold;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        // The paint's own typeface is the base when none was given, so bold can be added to the
        // view's font.
        Typeface base = typeface != null ? typeface : paint.getTypeface();
        if (bold) {
            Typeface boldTypeface = Typeface.create(base, Typeface.BOLD);
            paint.setTypeface(boldTypeface);
            // A font file with no bold face is drawn bold by thickening the strokes.
            if (boldTypeface == null || !boldTypeface.isBold()) {
                paint.setFakeBoldText(true);
            }
        } else {
            // With neither bold nor a typeface, the paint is left untouched.
            if (typeface != null) {
                paint.setTypeface(typeface);
            }
        }
    }
}
