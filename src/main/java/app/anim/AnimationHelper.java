/*
 * Static helpers that build or start view animations. Highlight fades put a cross-fading
 * TransitionDrawable on a view as its background. setBackgroundFade also records the drawable it
 * replaced in a weak map, so clearBackgroundFade can put it back. All three exit methods go
 * through jumpOut, and all appear builders go through reveal, which hides the target now and shows
 * it on the first frame. The bar illustration posts its next crossing itself until the activity
 * finishes. Every background swap saves and restores padding, because a background drawable with
 * its own padding replaces the view's padding.
 */
package app.anim;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalbetec.R;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * View animations shared by the popups and lists.
 *
 * Appear animations (buildAppearAnimation and the like) take a duration, a start delay and the
 * view they reveal: that view is hidden when the animation is built and made visible when it
 * starts, so the caller only has to start it. Panels drop in from above and bounce, list rows
 * slide in from the sides.
 *
 * Exit animations (animateDisappear and the like) make a panel jump up and out of the screen and
 * return how long that takes, so the caller can close the screen afterwards.
 */
public class AnimationHelper {

    /** A tapped porra row fades to the highlight colour in this time. */
    private static final int FADE_DURATION = 500;

    /** A panel jumping out of the screen. */
    private static final int EXIT_DURATION = 500;

    /** A button popping away once pressed. */
    private static final int POP_DURATION = 400;

    /** The default length of animateIn. */
    private static final int APPEAR_DURATION = 900;

    /** The background illustration crosses the orange bar in 10 to 28 seconds. */
    private static final int ILLUSTRATION_MIN_DURATION = 10000;
    /**
     * Added to ILLUSTRATION_MIN_DURATION with a random factor in [0, 1), so a crossing lasts from
     * 10000 ms to just under 28000 ms.
     */
    private static final int ILLUSTRATION_RANDOM_DURATION = 18000;
    /**
     * Set once in start; the crossing animation never changes alpha, so the picture stays this
     * faint.
     */
    private static final float ILLUSTRATION_ALPHA = 0.4f;

    /** Backgrounds replaced by a fade, kept to be put back by clearBackgroundFade. */
    private static final Map<View, Drawable> fadedBackgrounds = new WeakHashMap<>();

    // region Porra row highlight

    /**
     * Fades the background of a tapped row from its normal drawable normalRes to the highlight
     * colour. Returns the fade time in milliseconds.
     */
    public static int startBackgroundFade(Context context, View view, int normalRes) {
        // With no context or view nothing fades, and 0 tells the caller it need not wait.
        if (context == null || view == null) return 0;
        Drawable normal = context.getResources().getDrawable(normalRes, null);
        // Fades from the given resource rather than the current background, so a row that is still
        // highlighted starts again from its normal look.
        fadeBackground(context, view, normal, FADE_DURATION);
        return FADE_DURATION;
    }

    /**
     * Fades the background of a part of the tapped row (which covers the row's own background)
     * to the same highlight colour over duration milliseconds. clearBackgroundFade undoes it.
     */
    public static void setBackgroundFade(Context context, View view, int duration) {
        if (context == null || view == null) return;
        // Recording only when absent matters: a second fade before clearing would otherwise store
        // the TransitionDrawable, and clearing would bring the highlight back.
        if (!fadedBackgrounds.containsKey(view)) {
            fadedBackgrounds.put(view, view.getBackground());
        }
        // Negative durations are clamped to zero.
        fadeBackground(context, view, view.getBackground(), Math.max(0, duration));
    }

    /**
     * Gives a highlighted row its normal background normalRes again, when the user comes back
     * from the porra.
     */
    public static void startBackgroundHighlight(Context context, View view, int normalRes) {
        // Does not touch fadedBackgrounds, so an entry left by setBackgroundFade stays until
        // clearBackgroundFade removes it.
        if (view == null) return;
        int[] padding = savePadding(view);
        view.setBackgroundResource(normalRes);
        restorePadding(view, padding);
    }

    /**
     * Puts back the background a view had before setBackgroundFade.
     */
    public static void clearBackgroundFade(Context context, View view) {
        // Nothing to restore if the view was never faded or was already cleared; remove returns
        // the drawable and drops the entry, so a second clear does nothing. A stored null removes
        // the background.
        if (view == null || !fadedBackgrounds.containsKey(view)) return;
        int[] padding = savePadding(view);
        view.setBackground(fadedBackgrounds.remove(view));
        restorePadding(view, padding);
    }

    private static void fadeBackground(Context context, View view, Drawable from, int duration) {
        // A view with no background fades from transparent, so the transition always has a first
        // layer.
        Drawable start = from != null ? from : new ColorDrawable(Color.TRANSPARENT);
        Drawable highlight = new ColorDrawable(context.getResources().getColor(R.color.yellow));
        TransitionDrawable transition = new TransitionDrawable(new Drawable[] {start, highlight});
        // With cross-fade on, the first layer fades out while the highlight fades in; without it
        // the old background would stay fully drawn underneath.
        transition.setCrossFadeEnabled(true);
        int[] padding = savePadding(view);
        view.setBackground(transition);
        restorePadding(view, padding);
        // Started only after it is the view's background, so the view redraws each step.
        transition.startTransition(duration);
    }

    // endregion

    // region Exit and press

    /**
     * The panel jumps up and out of the screen; it is left invisible. signRes is the sign drawn
     * above such panels, whose height is added to the way up so that it leaves the screen too.
     * Returns the animation time.
     */
    public static int animateDisappear(Context context, View view, int signRes) {
        // jumpOut does the work for all three exit names, so changing it changes all of them.
        return jumpOut(context, view, signRes);
    }

    /** Same as animateDisappear. */
    public static int playExitAnimation(Context context, View view, int signRes) {
        return jumpOut(context, view, signRes);
    }

    /**
     * A help text jumps out as animateDisappear does, making room for the arrow that follows it.
     * Returns the animation time, after which the popup may close.
     */
    public static int startArrowHint(Context context, View view, int signRes) {
        return jumpOut(context, view, signRes);
    }

    /**
     * A pressed round button takes the background buttonRes (its colour for the result), swells
     * and shrinks away. Returns the time after which the next view can replace it.
     */
    public static int computeDelay(Context context, final View button, int buttonRes) {
        // Returns 0 with no button, so the caller replaces it at once.
        if (button == null) return 0;
        int[] padding = savePadding(button);
        button.setBackgroundResource(buttonRes);
        restorePadding(button, padding);

        // Timeline with POP_DURATION 400: grow takes the button from 1 to 1.2 scale over 0–200 ms
        // and holds there. Shrink and fade then run over 200–400 ms, so the combined scale goes
        // from 1.2 toward 0 while it turns transparent.
        AnimationSet set = new AnimationSet(false);
        ScaleAnimation grow = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        grow.setDuration(POP_DURATION / 2);
        ScaleAnimation shrink = new ScaleAnimation(1f, 0f, 1f, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shrink.setStartOffset(POP_DURATION / 2);
        shrink.setDuration(POP_DURATION / 2);
        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        fade.setStartOffset(POP_DURATION / 2);
        fade.setDuration(POP_DURATION / 2);
        set.addAnimation(grow);
        set.addAnimation(shrink);
        set.addAnimation(fade);
        // fillAfter keeps the button shrunk and transparent after the end; its visibility is never
        // changed, so it still takes its place in the layout.
        set.setFillAfter(true);
        button.startAnimation(set);
        return POP_DURATION;
    }

    private static int jumpOut(Context context, final View view, int signRes) {
        if (view == null) return 0;

        // The sign height stays 0 if there is no context, the drawable is missing or it has no
        // intrinsic height; any lookup exception only makes the jump shorter.
        int signHeight = 0;
        if (context != null) {
            try {
                Drawable sign = context.getResources().getDrawable(signRes, null);
                if (sign != null) signHeight = Math.max(0, sign.getIntrinsicHeight());
            } catch (Exception ignored) { }
        }

        // From its place up past the top edge of the screen.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Example: top at screen y 300, height 200, sign 80 gives 580 px. The bottom edge ends at
        // 300 + 200 − 580 = −80, a sign's height above the screen top.
        float distance = location[1] + view.getHeight() + signHeight;

        Animation jump;
        // distance is 0 or less only when the view has no height and sits at or above the top
        // edge. The fallback then moves it up by its parent's height.
        if (distance > 0) {
            jump = new TranslateAnimation(0, 0, 0, -distance);
        } else {
            // Not laid out yet: a parent's height is enough to leave it.
            jump = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, -1f);
        }
        jump.setDuration(EXIT_DURATION);
        // The anticipate curve first dips the panel slightly downward before it shoots up.
        jump.setInterpolator(new AnticipateInterpolator());
        // Keeps the panel where the jump ended until onAnimationEnd hides it, so it doesn't flash
        // back at its place.
        jump.setFillAfter(true);
        jump.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE rather than GONE, so the layout keeps the panel's space and nothing
                // around it moves.
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        view.startAnimation(jump);
        // The same time is returned whichever translation was chosen.
        return EXIT_DURATION;
    }

    // endregion

    // region Appear

    /**
     * The panel drops in from above with a bounce and fades in, starting after delay ms.
     */
    public static Animation buildAppearAnimation(int duration, int delay, View target) {
        // Sharing the interpolator lets reveal's OvershootInterpolator drive both children. The
        // drop from one parent height above therefore passes its place and settles back.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_SELF, 0f));
        set.addAnimation(new AlphaAnimation(0f, 1f));
        // reveal's setDuration on the set also sets it on every child, so the child animations
        // need no durations of their own.
        return reveal(set, duration, delay, target);
    }

    /** Same as buildAppearAnimation. */
    public static Animation createDelayedAnimation(int duration, int delay, View target) {
        return buildAppearAnimation(duration, delay, target);
    }

    /** A title grows from its centre with a bounce. */
    public static Animation titleAnimation(int duration, int delay, View target) {
        AnimationSet set = new AnimationSet(true);
        // Pivots at half the width and height, so the title grows out of its centre.
        set.addAnimation(new ScaleAnimation(0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        set.addAnimation(new AlphaAnimation(0f, 1f));
        return reveal(set, duration, delay, target);
    }

    /** A row slides in from the left; odd rows come from the right (oddItemAnimation). */
    public static Animation evenItemAnimation(int duration, int delay, View target) {
        // −1 starts one parent width to the left; oddItemAnimation's 1 starts one parent width to
        // the right.
        return slideFromSide(-1f, duration, delay, target);
    }

    public static Animation oddItemAnimation(int duration, int delay, View target) {
        return slideFromSide(1f, duration, delay, target);
    }

    /** Slides in from the left, as evenItemAnimation. */
    public static Animation createSlideInAnimation(int duration, int delay, View target) {
        return slideFromSide(-1f, duration, delay, target);
    }

    /** Slides in from the right, the other way from createSlideInAnimation. */
    public static Animation createSlideOutAnimation(int duration, int delay, View target) {
        return slideFromSide(1f, duration, delay, target);
    }

    /**
     * Starts buildAppearAnimation on the view at once, after delay ms.
     */
    public static void animateIn(Context context, View view, int delay) {
        if (view == null) return;
        // Uses APPEAR_DURATION of 900 ms. Since reveal hides the view at build time, it stays
        // hidden through the delay until the first frame.
        view.startAnimation(buildAppearAnimation(APPEAR_DURATION, delay, view));
    }

    /**
     * fromParentX is in parent widths and the slide ends at the row's own place.
     */
    private static Animation slideFromSide(float fromParentX, int duration, int delay, View target) {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, fromParentX, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f));
        set.addAnimation(new AlphaAnimation(0f, 1f));
        return reveal(set, duration, delay, target);
    }

    // The target is hidden now and shown on the first frame. An animated view is drawn even while
    // invisible, and during the delay it sits at the start of the animation (transparent).
    private static Animation reveal(Animation animation, int duration, int delay, final View target) {
        // Clamped because Animation.setDuration throws IllegalArgumentException on a negative
        // value; a negative delay is likewise clamped to no delay.
        animation.setDuration(Math.max(0, duration));
        animation.setStartOffset(Math.max(0, delay));
        animation.setInterpolator(new OvershootInterpolator());
        // With no target the animation is returned without any visibility handling.
        if (target != null) {
            target.setVisibility(View.INVISIBLE);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation a) {
                    target.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation a) {
                    // Sets VISIBLE again at the end, so the target is left visible however the run
                    // went.
                    target.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation a) { }
            });
        }
        // Nothing is started here; the caller must start the animation on a view, or the target
        // stays invisible.
        return animation;
    }

    // endregion

    // region Layout preparation

    /**
     * Lets the cards added to layout later be drawn outside it while they fly in: neither the
     * layout nor its parent clips them.
     */
    public static void prepareLayout(ViewGroup layout) {
        if (layout == null) return;
        // Clipping is turned off on the layout and on its direct parent only; ancestors above
        // those still clip cards that fly further out.
        layout.setClipChildren(false);
        layout.setClipToPadding(false);
        ViewParent parent = layout.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).setClipChildren(false);
            ((ViewGroup) parent).setClipToPadding(false);
        }
    }

    /**
     * Hides the panels inside layout until their appear animations show them, and lets them be
     * drawn outside it while they drop in.
     */
    public static void prepareForAnimation(ViewGroup layout) {
        if (layout == null) return;
        prepareLayout(layout);
        // Hides every direct child, including ones that never get an appear animation; those stay
        // invisible until something shows them.
        for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the drop-down that holds firstPanel: the container is shown and may draw its panels
     * above itself, and firstPanel waits hidden for its appear animation.
     */
    public static void showBecomePremiumDropDown(View firstPanel) {
        if (firstPanel == null) return;
        ViewParent parent = firstPanel.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) parent;
            // The container is shown and unclipped before its panel is hidden, so the panel's
            // later drop from above is drawn over the container's edge.
            container.setVisibility(View.VISIBLE);
            prepareLayout(container);
        }
        firstPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * Rows slide in one after another each time the list is laid out anew.
     */
    public static void setUpList(AbsListView list) {
        if (list == null) return;
        // Each row drops from half its own height above while fading in over 250 ms. With the
        // controller's delay of 0.2, each row starts 0.2 × 250 = 50 ms after the one before.
        AnimationSet row = new AnimationSet(true);
        row.addAnimation(new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 0f));
        row.addAnimation(new AlphaAnimation(0f, 1f));
        row.setDuration(250);
        LayoutAnimationController controller = new LayoutAnimationController(row, 0.2f);
        list.setLayoutAnimation(controller);
        // A transparent cache colour hint avoids a solid fill behind rows while the list scrolls
        // over its background.
        list.setCacheColorHint(Color.TRANSPARENT);
    }

    // endregion

    // region Attention

    /**
     * A short bounce for a tapped icon: it swells by a fifth and settles back.
     */
    public static Animation createClickAnimation(Context context, View view) {
        // Only built, never started. One reverse repeat gives 150 ms up to 1.2 and 150 ms back,
        // 300 ms in all.
        ScaleAnimation bounce = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        bounce.setDuration(150);
        bounce.setRepeatCount(1);
        bounce.setRepeatMode(Animation.REVERSE);
        return bounce;
    }

    /**
     * The "tap here" hand keeps pressing for as long as the screen is open: it shrinks and grows
     * back without end.
     */
    public static void animateClick(Context context, View hint) {
        if (hint == null) return;
        // Runs 500 ms down to 0.8, then back, repeating until the view's animation is cleared or
        // replaced.
        ScaleAnimation press = new ScaleAnimation(1f, 0.8f, 1f, 0.8f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        press.setDuration(500);
        press.setRepeatCount(Animation.INFINITE);
        press.setRepeatMode(Animation.REVERSE);
        hint.startAnimation(press);
    }

    /**
     * Nudges an arrow's label sideways and back without end, pointing the way.
     */
    public static void animateArrow(View arrow) {
        if (arrow == null) return;
        // Moves left by a tenth of the arrow's own width and back, every 500 ms.
        TranslateAnimation nudge = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -0.1f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        nudge.setDuration(500);
        nudge.setRepeatCount(Animation.INFINITE);
        nudge.setRepeatMode(Animation.REVERSE);
        arrow.startAnimation(nudge);
    }

    // endregion

    // region Orange bar illustration

    /**
     * The illustration in the orange title bar drifts across it from right to left, faint, at a
     * random height and speed, and starts again when it has crossed, until the screen closes.
     */
    public static void start(Activity activity, RelativeLayout bar, ImageView illustration) {
        // With any of them null nothing starts, and the illustration keeps its alpha and
        // visibility.
        if (activity == null || bar == null || illustration == null) return;
        illustration.setAlpha(ILLUSTRATION_ALPHA);
        // Hidden until onAnimationStart of the first crossing shows it.
        illustration.setVisibility(View.INVISIBLE);
        crossBar(activity, bar, illustration);
    }

    /** Same as start. */
    public static void animate(Activity activity, RelativeLayout bar, ImageView illustration) {
        start(activity, bar, illustration);
    }

    /** Same as start. */
    public static void animateIllustration(Activity activity, RelativeLayout bar, ImageView illustration) {
        start(activity, bar, illustration);
    }

    /** Pause between two crossings of the illustration. */
    private static final int ILLUSTRATION_PAUSE = 1000;

    private static void crossBar(final Activity activity, final RelativeLayout bar, final ImageView illustration) {
        int duration = ILLUSTRATION_MIN_DURATION + (int) (Math.random() * ILLUSTRATION_RANDOM_DURATION);

        // A random height inside the bar, keeping the picture within it once both are measured.
        ViewGroup.LayoutParams params = illustration.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            // Example: bar 120 px, picture 40 px gives room 80 and a top margin in [0, 80). Before
            // both are measured both heights are 0, so the margin is 0.
            int room = bar.getHeight() - illustration.getHeight();
            ((ViewGroup.MarginLayoutParams) params).topMargin = room > 0 ? (int) (Math.random() * room) : 0;
            illustration.setLayoutParams(params);
        }

        // X runs from one parent width right of the picture's place to one parent width left of
        // it; a picture at the bar's left edge enters from the right edge and leaves past the
        // left.
        TranslateAnimation cross = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, -1f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        cross.setDuration(duration);
        // Linear, so the picture drifts at a steady speed.
        cross.setInterpolator(new LinearInterpolator());
        cross.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                illustration.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                illustration.setVisibility(View.INVISIBLE);
                // No next crossing is posted once the activity is finishing or the picture has
                // left the window, which ends the loop.
                if (activity.isFinishing() || !illustration.isAttachedToWindow()) return;
                // The next crossing starts after a short pause, never from inside this callback.
                illustration.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the activity may start finishing during the pause.
                        if (!activity.isFinishing()) crossBar(activity, bar, illustration);
                    }
                }, ILLUSTRATION_PAUSE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        illustration.startAnimation(cross);
    }

    // endregion

    private static int[] savePadding(View view) {
        // Order left, top, right, bottom, matching what restorePadding passes to setPadding.
        return new int[] {view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()};
    }

    private static void restorePadding(View view, int[] padding) {
        view.setPadding(padding[0], padding[1], padding[2], padding[3]);
    }
}
