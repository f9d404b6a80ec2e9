/*
 * Plays a GIF resource by decoding it into a Movie and drawing the current frame itself in onDraw.
 * Anything Movie cannot decode falls back to ImageView's normal drawable. setGifImageDrawableId
 * loads the resource, and setActivity (or init, play and their aliases) supplies the activity
 * whose state gates the animation. While that activity is alive, onDraw advances movieTime from
 * the uptime clock, draws the frame scaled into the padded area and schedules the next frame. Once
 * the activity is not alive, no next frame is scheduled and the GIF holds its frame.
 */
package com.zalbetec.utilities.customlayouts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ImageView that plays an animated GIF from the drawables (the spinning box of the token prizes).
 * The frames advance while the activity given to it is alive and the view is shown; the GIF is
 * drawn centred and scaled to fit the view. A drawable that is not a GIF is shown as a normal
 * image, and started if it is an animation.
 */
public class GifView extends ImageView {

    /**
     * Null when no GIF is loaded or decoding failed; every override checks it first and falls back
     * to ImageView.
     */
    private Movie movie;

    /**
     * Position in the GIF, in milliseconds, of the frame on screen.
     */
    private int movieTime;

    /**
     * Clock time at which position 0 would have been shown; 0 while the GIF is not running.
     */
    private long movieStart;

    /**
     * Screen that shows the GIF; without it, or once it is finishing, the frame stays still.
     */
    private Activity hostActivity;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Loads the GIF from a drawable resource. It shows its first frame until an activity is given.
     */
    public void setGifImageDrawableId(int drawableId) {
        // Time and start are reset so a new GIF begins at its first frame even if the previous one
        // was mid-play.
        movie = decodeMovie(drawableId);
        movieTime = 0;
        movieStart = 0;
        if (movie != null) {
            setImageDrawable(null);
            // Movie draws through a software canvas.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            setImageResource(drawableId);
        }
        // onMeasure takes the size from the Movie's dimensions, so a new layout pass is needed as
        // well as a redraw.
        requestLayout();
        invalidate();
    }

    /**
     * Sets the activity whose life bounds the animation, and lets the GIF run from where it is.
     */
    public void setActivity(Activity activity) {
        hostActivity = activity;
        // This only starts a non-GIF Animatable drawable; a GIF starts through the invalidate,
        // whose onDraw now sees a live host.
        startDrawableAnimation();
        invalidate();
    }

    /**
     * Same as setActivity, for rows set up once when they are created.
     */
    public void init(Activity activity) {
        setActivity(activity);
    }

    /**
     * Starts the GIF from its first frame, running while the activity is alive.
     */
    public void play(Activity activity) {
        movieTime = 0;
        // movieStart must be cleared as well as movieTime, because onDraw rebuilds the start from
        // movieTime only when movieStart is 0.
        movieStart = 0;
        setActivity(activity);
    }

    /**
     * Same as play.
     */
    public void startGif(Activity activity) {
        play(activity);
    }

    /**
     * Same as play.
     */
    public void startAnimation(Activity activity) {
        play(activity);
    }

    private Movie decodeMovie(int drawableId) {
        InputStream input = null;
        try {
            input = new BufferedInputStream(getResources().openRawResource(drawableId));
            Movie decoded = Movie.decodeStream(input);
            // A Movie with no width or height counts as a failure too, since onDraw divides by
            // both to get its scale.
            if (decoded == null || decoded.width() <= 0 || decoded.height() <= 0) {
                return null;
            }
            return decoded;
        } catch (RuntimeException | LinkageError e) {
            // Not a raw image resource, or no GIF decoder on this platform: shown as a drawable.
            return null;
        } finally {
            // Runs on every path, including the early null return and the caught errors; a failed
            // close is ignored because the result is already decided.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    private void startDrawableAnimation() {
        Drawable drawable = getDrawable();
        // A GIF is never started here; onDraw drives its frames instead.
        if (movie == null && drawable instanceof Animatable && isHostAlive()) {
            ((Animatable) drawable).start();
        }
    }

    private boolean isHostAlive() {
        // isFinishing covers an activity on its way out, and isDestroyed covers one that is
        // already gone.
        return hostActivity != null && !hostActivity.isFinishing() && !hostActivity.isDestroyed();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // A GIF in the drawables is taken as drawn for a medium-density screen.
        float scale = getResources().getDisplayMetrics().density;
        // Example: a 100x80 GIF at density 2 with 8px padding on each side asks for 216x176 before
        // resolveSize applies the parent's limits.
        int width = (int) (movie.width() * scale) + getPaddingLeft() + getPaddingRight();
        int height = (int) (movie.height() * scale) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            super.onDraw(canvas);
            return;
        }

        boolean running = isHostAlive();
        int duration = movie.duration();
        // A duration of 0 (a still GIF) skips the clock, which also keeps the modulo below from
        // dividing by zero.
        if (running && duration > 0) {
            long now = SystemClock.uptimeMillis();
            // The start is rebuilt from the frame already reached. With movieTime 700 and now
            // 10000 it becomes 9300, so playback resumes at 700 instead of jumping.
            if (movieStart == 0) {
                movieStart = now - movieTime;
            }
            // The modulo loops the GIF: with a duration of 1000 and 2350ms elapsed, the frame at
            // 350 is shown.
            movieTime = (int) ((now - movieStart) % duration);
        } else {
            // Stopped on the frame it had reached; it goes on from there when it runs again.
            movieStart = 0;
        }
        movie.setTime(movieTime);

        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout, or when padding fills the view, nothing is drawn, though the clock above
        // has still moved on.
        if (availableWidth > 0 && availableHeight > 0) {
            // The smaller ratio wins, so the GIF fits inside. A 100x50 GIF in a 300x300 area gets
            // scale 3, is drawn 300x150 and is moved 75px down to centre it.
            float scale = Math.min((float) availableWidth / movie.width(), (float) availableHeight / movie.height());
            float left = getPaddingLeft() + (availableWidth - movie.width() * scale) / 2f;
            float top = getPaddingTop() + (availableHeight - movie.height() * scale) / 2f;
            // Restoring to the saved count undoes the translate and the scale for anything drawn
            // after.
            int saved = canvas.save();
            canvas.translate(left, top);
            canvas.scale(scale, scale);
            movie.draw(canvas, 0, 0);
            canvas.restoreToCount(saved);
        }

        if (running && duration > 0) {
            // Requests the next frame in step with the display. Without this request the loop
            // ends, which is how a dead host freezes the GIF.
            postInvalidateOnAnimation();
        }
    }
}
