/*
 * Runs short blink animations on a view and tells the caller how long they last. Each public
 * method first captures what the view shows now and its padding, then hands schedule a Step whose
 * lit, unlit and end callbacks swap the view between a highlight and its plain look. schedule
 * calls lit at once and posts every later call to a main-thread Handler, so each change after the
 * first runs on the UI thread. No state is kept between calls.
 */
package app.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

/**
 * Tap feedback: a view blinks a few times before the screen it opens is started. Each flash
 * lasts flashDuration milliseconds, lit for the first half and back to normal for the second,
 * and every method returns the total time (flashDuration x times) so the caller can post the
 * next step after it. The view ends as it was before the flash unless said otherwise.
 */
public class FlashAnimator {

    /**
     * Blinks the view's background to the colour colorRes. For example (500, 3) lights the view
     * at 0, 500 and 1000 ms and returns 1500.
     */
    public static int flashColor(Context context, final View view, int flashDuration, int times, int colorRes) {
        // A null context or view, or no flashes, schedules nothing and returns 0, so the caller's
        // next step can run at once.
        if (context == null || view == null || times <= 0) return 0;

        // Captured before the first lit call, so end can put back exactly what the view showed.
        final Drawable original = view.getBackground();
        final int[] padding = savePadding(view);
        final int color = context.getResources().getColor(colorRes);

        return schedule(flashDuration, times, new Step() {
            @Override
            public void lit() {
                // A fresh ColorDrawable fills the whole background with the solid colour and
                // replaces any shape or image the background had.
                view.setBackground(new ColorDrawable(color));
                restorePadding(view, padding);
            }

            @Override
            public void unlit() {
                view.setBackground(original);
                restorePadding(view, padding);
            }

            @Override
            public void end() {
                // Finishing is the same as an unlit half: the captured background and padding come
                // back.
                unlit();
            }
        });
    }

    /**
     * Blinks the view between the drawable drawableRes tinted with colorRes and the same drawable
     * untinted, as its background. With restoreOriginal the view gets back the background it had
     * before; otherwise it keeps the untinted drawableRes.
     */
    public static int flashTinted(Context context, final View view, int flashDuration, int times,
                                  int colorRes, int drawableRes, final boolean restoreOriginal) {
        if (context == null || view == null || times <= 0) return 0;

        final Drawable original = view.getBackground();
        final int[] padding = savePadding(view);
        // A separate, untinted instance of the same drawable, used for the unlit halves.
        final Drawable plain = context.getResources().getDrawable(drawableRes, null);
        // mutate() keeps the tint off the drawable state that plain shares.
        final Drawable tinted = context.getResources().getDrawable(drawableRes, null).mutate();
        // SRC_ATOP paints the colour only over the drawable's non-transparent pixels, so the shape
        // keeps its outline.
        tinted.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(colorRes), PorterDuff.Mode.SRC_ATOP));

        return schedule(flashDuration, times, new Step() {
            @Override
            public void lit() {
                view.setBackground(tinted);
                restorePadding(view, padding);
            }

            @Override
            public void unlit() {
                view.setBackground(plain);
                restorePadding(view, padding);
            }

            @Override
            public void end() {
                view.setBackground(restoreOriginal ? original : plain);
                restorePadding(view, padding);
            }
        });
    }

    /**
     * Blinks between two drawables: litRes while lit, unlitRes between flashes. An ImageView
     * swaps its image, any other view its background. With restoreOriginal the view gets back
     * what it showed before; otherwise it is left on unlitRes.
     */
    public static int flashImage(Context context, final View view, int flashDuration, int times,
                                 final int litRes, final int unlitRes, final boolean restoreOriginal) {
        if (context == null || view == null || times <= 0) return 0;

        // Decided once, so every step changes the same property: the image of an ImageView, the
        // background of anything else.
        final boolean isImage = view instanceof ImageView;
        final Drawable original = isImage ? ((ImageView) view).getDrawable() : view.getBackground();
        final int[] padding = savePadding(view);

        return schedule(flashDuration, times, new Step() {
            @Override
            public void lit() {
                show(litRes);
            }

            @Override
            public void unlit() {
                show(unlitRes);
            }

            @Override
            public void end() {
                // Without restoreOriginal the view is left on unlitRes, whatever it showed before.
                if (!restoreOriginal) {
                    show(unlitRes);
                } else if (isImage) {
                    ((ImageView) view).setImageDrawable(original);
                } else {
                    view.setBackground(original);
                    restorePadding(view, padding);
                }
            }

            // An ImageView's padding is not touched, because only its image changes and its
            // background stays as it was.
            private void show(int resId) {
                if (isImage) {
                    ((ImageView) view).setImageResource(resId);
                } else {
                    view.setBackgroundResource(resId);
                    restorePadding(view, padding);
                }
            }
        });
    }

    /**
     * The three callbacks schedule makes: lit and unlit alternate once per flash, and end runs
     * once after the last flash.
     */
    private interface Step {
        void lit();
        void unlit();
        void end();
    }

    // Lights at i x flashDuration, unlights half a flash later, ends at the total. The first
    // flash starts at once, on the calling (UI) thread.
    private static int schedule(int flashDuration, int times, final Step step) {
        // A negative duration is clamped to 0; all posts then share delay 0 and run in the order
        // they were posted, ending with end.
        int duration = Math.max(0, flashDuration);
        // For example 500 ms × 3 flashes gives 1500: lit at 0, 500 and 1000, unlit at 250, 750 and
        // 1250, and end at 1500.
        int total = duration * times;
        // Bound to the main looper, so the posted steps run on the UI thread even when schedule is
        // called from elsewhere.
        Handler handler = new Handler(Looper.getMainLooper());

        // The first lit runs synchronously, so the view changes before schedule returns.
        step.lit();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                step.unlit();
            }
        }, duration / 2);

        // Starts at 1 because the first flash was started above.
        for (int i = 1; i < times; i++) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    step.lit();
                }
            }, (long) i * duration);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    step.unlit();
                }
            }, (long) i * duration + duration / 2);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                step.end();
            }
        }, total);
        // Returned as int; the caller uses it as the delay for its next step.
        return total;
    }

    // A new background brings its own padding (a nine-patch does); the view's layout keeps the
    // padding it had.
    private static int[] savePadding(View view) {
        // Saved in the order left, top, right, bottom, the order that setPadding takes in
        // restorePadding.
        return new int[] {view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()};
    }

    private static void restorePadding(View view, int[] padding) {
        view.setPadding(padding[0], padding[1], padding[2], padding[3]);
    }
}
