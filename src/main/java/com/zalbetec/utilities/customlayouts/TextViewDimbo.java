/*
 * Gives a TextView the Dimbo typeface and, by default, capitals, with the typeface read from the
 * assets once and kept in a static field. Every constructor ends in applyFont, which asks
 * writesInCapitals so a subclass can turn the capitals off. getTypeface is public so other views
 * can share the same cached typeface.
 */
package com.zalbetec.utilities.customlayouts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

/**
 * TextView in the app's Dimbo font, written in capitals. TextViewDimboNoCaps keeps the case of the
 * text.
 */
public class TextViewDimbo extends TextView {

    /**
     * Path inside the app's assets folder.
     */
    private static final String FONT_PATH = "fonts/Dimbo-Regular.ttf";

    /**
     * Loaded once from the assets and shared by every view and caller.
     */
    private static Typeface dimboTypeface;

    public TextViewDimbo(Context context) {
        super(context);
        applyFont();
    }

    public TextViewDimbo(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public TextViewDimbo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    /**
     * Runs from every constructor, after the layout attributes, so it wins over any textAllCaps
     * or typeface given there.
     */
    private void applyFont() {
        // Goes through the shared cache, so constructing many views reads the font file only once.
        setTypeface(getTypeface(getContext()));
        if (writesInCapitals()) {
            setAllCaps(true);
        }
    }

    /**
     * Read from the constructors; a subclass that keeps the case of its text answers false.
     */
    protected boolean writesInCapitals() {
        return true;
    }

    /**
     * The Dimbo typeface, for views that are not TextViewDimbo (edit texts, spans). When the font
     * file cannot be read this gives the default typeface, so the text still shows.
     */
    public static synchronized Typeface getTypeface(Context context) {
        // Synchronized, so two threads asking at once create the typeface once. A failed load is
        // not cached, and the next call reads the file again.
        if (dimboTypeface == null) {
            try {
                dimboTypeface = Typeface.createFromAsset(context.getAssets(), FONT_PATH);
            } catch (RuntimeException e) {
                Log.e("TypeFace", "Error in typeface: " + e);
                return Typeface.DEFAULT;
            }
        }
        return dimboTypeface;
    }
}
