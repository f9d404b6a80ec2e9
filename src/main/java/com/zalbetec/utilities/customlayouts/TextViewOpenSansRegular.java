/*
 * Text view that puts one shared Open Sans typeface, read from the app assets, on every instance.
 * Each constructor calls applyFont after the parent constructor has run. The first call creates
 * the Typeface under a class-wide lock and stores it in the static field, and later calls reuse
 * it.
 */
package com.zalbetec.utilities.customlayouts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

/**
 * TextView in the Open Sans regular font, for plain small texts such as the nick under an avatar.
 */
public class TextViewOpenSansRegular extends TextView {

    private static final String FONT_PATH = "fonts/OpenSans-Regular.ttf";

    /**
     * Loaded once from the assets and shared by every view.
     */
    private static Typeface openSansTypeface;

    public TextViewOpenSansRegular(Context context) {
        super(context);
        applyFont();
    }

    public TextViewOpenSansRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public TextViewOpenSansRegular(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    /**
     * When the font file cannot be read the view keeps the default typeface.
     */
    private void applyFont() {
        // The null check sits inside the lock, so views built at the same time on different
        // threads load the asset only once and all see the stored typeface.
        synchronized (TextViewOpenSansRegular.class) {
            if (openSansTypeface == null) {
                try {
                    openSansTypeface = Typeface.createFromAsset(getContext().getAssets(), FONT_PATH);
                } catch (RuntimeException e) {
                    Log.e("TypeFace", "Error in typeface: " + e);
                    // The static stays null on failure, so the next view built tries the load
                    // again instead of being stuck without the font.
                    return;
                }
            }
        }
        setTypeface(openSansTypeface);
    }
}
