/*
 * Builds in code a dialog that the user cannot close: a large indeterminate spinner above an
 * optional text, in a window with a transparent background. Callers either call show or
 * setLoadingText, which updates the text and shows the dialog if it is hidden. show skips owners
 * that are finishing and opens the window unfocusable until the immersive flags are set. dismiss
 * returns quietly when the dialog is not showing or its window is already gone.
 */
package com.zalbetec.utilities.customlayouts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.ImmersiveMode;

/**
 * Spinner shown over a screen while it waits for the server. It cannot be closed by the user: the
 * screen dismisses it when the answer (or the error) arrives. It keeps the navigation bar hidden,
 * like the screens under it.
 */
public class LoadingDialog extends Dialog {

    private final TextView loadingText;

    public LoadingDialog(Context context) {
        super(context);

        // Must come before setContentView; the platform throws when a window feature is requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both the back key and outside touches are ignored, so only a dismiss from code closes
        // it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // 16dp in pixels, used for the outer padding and the gap above the text; at density 2 this
        // is 32px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(padding, padding, padding, padding);

        // Passing the large style attribute as the default style gives the big spinner without an
        // XML layout.
        ProgressBar spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        spinner.setIndeterminate(true);
        content.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Only shown once a text is given.
        loadingText = new TextViewDimbo(context);
        // A TextViewDimbo, so the text is in the app font and in capitals; it is white because the
        // window behind it is transparent.
        loadingText.setTextColor(Color.WHITE);
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        loadingText.setGravity(Gravity.CENTER);
        loadingText.setPadding(0, padding, 0, 0);
        loadingText.setVisibility(View.GONE);
        content.addView(loadingText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(content);

        Window window = getWindow();
        if (window != null) {
            // Only the spinner and the text show, over the dimmed screen.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Wrap content keeps the window only as large as the spinner and the text.
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Writes a text under the spinner and shows the dialog if it is not on screen yet. A null or
     * empty text leaves only the spinner.
     */
    public void setLoadingText(String text) {
        // The text is cleared as well as hidden, so no old text comes back if the view is shown
        // again.
        if (text == null || text.length() == 0) {
            loadingText.setText("");
            loadingText.setVisibility(View.GONE);
        } else {
            loadingText.setText(text);
            loadingText.setVisibility(View.VISIBLE);
        }
        // On a dialog that is already showing, the call only updates the text.
        if (!isShowing()) {
            show();
        }
    }

    /**
     * Does nothing when the screen that owns the dialog is closing, since a dialog cannot be added
     * to a window that is going away.
     */
    @Override
    public void show() {
        // The dialog's context may be a wrapper, so it is unwrapped first; a context with no
        // activity behind it is shown without the check.
        Activity owner = findActivity(getContext());
        if (owner != null && owner.isFinishing()) {
            return;
        }

        Window window = getWindow();
        // Without a window there are no flags to set, so the plain show is used.
        if (window == null) {
            super.show();
            return;
        }
        // A focusable dialog window makes the system show the navigation bar. The window is shown
        // unfocusable, takes the immersive flags, and only then becomes focusable.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        ImmersiveMode.enable(window);
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Safe to call at any time: answers that arrive after their screen was destroyed call it too,
     * when the dialog's window is already gone.
     */
    @Override
    public void dismiss() {
        // A dismiss while the dialog is not showing returns at once, so repeated calls do nothing.
        if (!isShowing()) {
            return;
        }
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            // The window was removed together with its activity.
        }
    }

    /**
     * Follows getBaseContext until an Activity or a context that is not a wrapper is reached; null
     * in the second case.
     */
    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
