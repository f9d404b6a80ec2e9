/*
 * Restyles the Twitter login button as an icon-only control. Each constructor runs applyStyle
 * after the parent constructor, so the parent's default look is replaced: the left drawable is set
 * and the background, text and padding are cleared.
 */
package com.zalbetec.utilities.customlayouts;

import android.content.Context;
import android.util.AttributeSet;

import com.zalbetec.R;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

public class CustomTwitterButton extends TwitterLoginButton {

    public CustomTwitterButton(Context context) {
        super(context);
        applyStyle();
    }

    public CustomTwitterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle();
    }

    public CustomTwitterButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyStyle();
    }

    private void applyStyle() {
        // Return if in Edit mode
        if (isInEditMode()){
            return;
        }

        setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.button_style_init_login_tw), null, null, null);
        setBackgroundResource(R.color.transparente);
        // TextView.setTextSize with a single argument uses scaled pixels.
        setTextSize(20);
        setText("");
        setPadding(0, 0, 0, 0);
        setTextColor(getResources().getColor(R.color.tw__blue_default));
    }

}
