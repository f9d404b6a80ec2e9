/*
 * Variant of TextViewDimbo whose writesInCapitals hook returns false. Its three constructors
 * forward to the parent unchanged, so the view can be built in code or inflated from XML, with or
 * without a style.
 */
package com.zalbetec.utilities.customlayouts;

import android.content.Context;
import android.util.AttributeSet;

/**
 * TextViewDimbo that shows the text as written instead of in capitals.
 */
public class TextViewDimboNoCaps extends TextViewDimbo {

    public TextViewDimboNoCaps(Context context) {
        super(context);
    }

    public TextViewDimboNoCaps(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewDimboNoCaps(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean writesInCapitals() {
        return false;
    }
}
