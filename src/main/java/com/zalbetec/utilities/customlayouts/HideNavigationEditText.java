/*
 * Hides the system bars again after the keyboard goes, and can scroll an enclosing ScrollView when
 * typing changes the input's height. Three triggers lead to restoreImmersive: the back key seen
 * before the IME, an editor action, and loss of focus. restoreImmersive reposts hideNavigation
 * with a delay, so repeated triggers end in one hide. For scrolling, the owner calls
 * setScrollParent once and setChangingText(true) before each text change; onSizeChanged then posts
 * scrollToInput. Both runnables are removed on detach so neither runs after the view leaves its
 * window.
 */
package com.zalbetec.utilities.customlayouts;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ScrollView;

import app.util.ImmersiveMode;

/**
 * EditText that hides the navigation bar again when its keyboard closes: opening the keyboard
 * shows the bar, and closing it with the back key or the action key would otherwise leave it on
 * screen. It can also keep itself in view inside a scroll view while it grows with its text.
 */
public class HideNavigationEditText extends EditText {

    /**
     * Scrolling needs both the flag and a non-null view; setScrollParent(false, view) keeps the
     * view but stops the scrolling.
     */
    private boolean scrollParentEnabled;
    private ScrollView scrollParent;

    /**
     * Set by the owner before each text change; the next change of size that follows scrolls the
     * parent, then it is cleared.
     */
    private boolean changingText;

    /**
     * Looks up the activity when it runs instead of holding one, since the view's context may be a
     * wrapper around it.
     */
    private final Runnable hideNavigation = new Runnable() {
        @Override
        public void run() {
            Activity activity = findActivity();
            if (activity != null) {
                ImmersiveMode.enable(activity.getWindow());
            }
        }
    };

    /**
     * Kept in a field so the same instance can be removed in onDetachedFromWindow.
     */
    private final Runnable scrollToInput = new Runnable() {
        @Override
        public void run() {
            scrollParentToInput();
        }
    };

    public HideNavigationEditText(Context context) {
        super(context);
    }

    public HideNavigationEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HideNavigationEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Marks that the text is about to change, so the growth or shrink of the input that follows
     * moves the scroll parent.
     */
    public void setChangingText(boolean changingText) {
        this.changingText = changingText;
    }

    /**
     * The scroll view that holds this input. While enabled, each change of the input's height
     * caused by typing scrolls it so the bottom of the input stays visible.
     */
    public void setScrollParent(boolean enabled, ScrollView scrollView) {
        this.scrollParentEnabled = enabled;
        this.scrollParent = scrollView;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The back key closes the keyboard before the activity sees it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // Only on release, so one press schedules one hide; the event still goes on to super
            // so the keyboard closes as usual.
            restoreImmersive();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onEditorAction(int actionCode) {
        super.onEditorAction(actionCode);
        // Done, send or search close the keyboard too.
        restoreImmersive();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Losing focus also drops the keyboard, which may have shown the bar.
        if (!focused) {
            restoreImmersive();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A width change alone does not scroll. The flag is used up only by a real height change,
        // so a text change that keeps the height leaves it set for the next one.
        if (changingText && scrollParentEnabled && scrollParent != null && h != oldh) {
            changingText = false;
            // The parent has not laid out the new height yet; scroll once it has.
            post(scrollToInput);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(hideNavigation);
        removeCallbacks(scrollToInput);
        super.onDetachedFromWindow();
    }

    /**
     * The keyboard takes a moment to go; hiding the bar before it has gone would not last.
     */
    private void restoreImmersive() {
        removeCallbacks(hideNavigation);
        // Removing first and then reposting means several triggers within 300ms end in a single
        // hide, 300ms after the last one.
        postDelayed(hideNavigation, 300);
    }

    private void scrollParentToInput() {
        // offsetDescendantRectToMyCoords throws for a view that is not its descendant, so the
        // parent chain is checked first.
        if (scrollParent == null || !isInside(scrollParent)) {
            return;
        }
        Rect bounds = new Rect(0, 0, getWidth(), getHeight());
        scrollParent.offsetDescendantRectToMyCoords(this, bounds);
        // bounds is in the scroll view's content coordinates; this is the smallest scroll that
        // brings its bottom above the scroll view's bottom padding.
        int target = bounds.bottom - scrollParent.getHeight() + scrollParent.getPaddingBottom();
        // Only scrolls down. Example: an input bottom of 900 in a 600-tall scroll view with 20px
        // bottom padding gives a target of 320; at scrollY 400 the bottom is already in view and
        // nothing moves.
        if (target > scrollParent.getScrollY()) {
            scrollParent.smoothScrollTo(0, target);
        }
    }

    private boolean isInside(View ancestor) {
        ViewParent parent = getParent();
        // Walks up until the root, whose parent is null.
        while (parent != null) {
            if (parent == ancestor) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    private Activity findActivity() {
        Context context = getContext();
        // Unwraps ContextWrapper layers until an Activity is found; when the chain ends without
        // one the result is null and the hide is skipped.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
