/*
 * Turns drawable resource ids into Bitmaps for the screens through a few public entry points. Each
 * of them ends in decode, which retries at doubled subsampling while OutOfMemoryError is thrown,
 * and hands over to drawDrawable when BitmapFactory yields no bitmap. The sampled path first reads
 * only the image bounds to choose a power-of-two sample size, and the scaled path then resizes the
 * sampled result. The class holds no state, so the methods can be called from any thread.
 */
package app.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

/**
 * Decodes drawable resources into bitmaps: whole, subsampled to about a requested size, or
 * scaled to exactly that size. An image that does not fit in memory is decoded again at half the
 * size. A resource that is not a bitmap (a shape, a colour) is drawn into one instead.
 */
public class BitmapUtils {

    /**
     * Log tag for the failures below; every failure is logged and then reported to the caller as a
     * null return or a retry.
     */
    private static final String TAG = "BitmapUtils";

    /** Side used to draw a non-bitmap drawable that has no size of its own and none was asked. */
    private static final int DEFAULT_DRAWN_SIZE = 64;

    /** Retrying after running out of memory stops here, or at the first subsampling if larger. */
    private static final int MAX_SAMPLE_SIZE = 16;

    /**
     * The whole resource at its density-scaled size. Returns null for an id of 0 or a resource
     * that cannot be read.
     */
    public static Bitmap decodeBitmap(Resources res, int resId) {
        // Sample size 1 with no requested size means a non-bitmap drawable is drawn at its own
        // size.
        return decode(res, resId, 1, 0, 0);
    }

    /** Same as decodeBitmap; the screens load their background images with it. */
    public static Bitmap loadBitmap(Resources res, int resId) {
        return decodeBitmap(res, resId);
    }

    /** Same as decodeBitmap. */
    public static Bitmap decodeResource(Resources res, int resId) {
        return decodeBitmap(res, resId);
    }

    /** Same as decodeSampledBitmap. */
    public static Bitmap decodeResource(Resources res, int resId, int reqWidth, int reqHeight) {
        return decodeSampledBitmap(res, resId, reqWidth, reqHeight);
    }

    /**
     * Decodes with the largest power-of-two subsampling that keeps both sides at or above the
     * requested size, so a 1000x800 image asked at 200x200 is read at 250x200. The result is not
     * scaled further. A width or height of 0 or less decodes the whole image.
     */
    public static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
        // A null Resources or an id of 0 returns null at once, before any decoding.
        if (res == null || resId == 0) return null;
        int sampleSize = 1;
        // This bounds-only pass fills outWidth and outHeight without allocating any pixels, so
        // measuring even a very large image is cheap.
        if (reqWidth > 0 && reqHeight > 0) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try {
                BitmapFactory.decodeResource(res, resId, bounds);
            } catch (Resources.NotFoundException e) {
                Log.e(TAG, "Missing resource " + resId);
                return null;
            }
            // A resource that has no bitmap bounds leaves the out sizes non-positive, and
            // calculateSampleSize then keeps 1.
            sampleSize = calculateSampleSize(bounds.outWidth, bounds.outHeight, reqWidth, reqHeight);
        }
        // The requested size is passed on so that, if the resource turns out to be a drawable
        // rather than a bitmap, it is drawn at that size.
        return decode(res, resId, sampleSize, reqWidth, reqHeight);
    }

    /**
     * Subsamples as decodeSampledBitmap and then scales to exactly reqWidth x reqHeight, for
     * images that must fill a measured view. With a width or height of 0 or less (a view not laid
     * out yet) the image is returned at its decoded size.
     */
    public static Bitmap decodeScaledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
        Bitmap sampled = decodeSampledBitmap(res, resId, reqWidth, reqHeight);
        // A failed decode, or a size that was not given, returns the sampled bitmap unchanged.
        if (sampled == null || reqWidth <= 0 || reqHeight <= 0) return sampled;
        // An exact match needs no copy.
        if (sampled.getWidth() == reqWidth && sampled.getHeight() == reqHeight) return sampled;
        Bitmap scaled = Bitmap.createScaledBitmap(sampled, reqWidth, reqHeight, true);
        // createScaledBitmap can hand back the same instance, so the source is recycled only when
        // a new bitmap was made; otherwise the caller would receive a recycled bitmap.
        if (scaled != sampled) sampled.recycle();
        return scaled;
    }

    /** Same as decodeScaledBitmap. */
    public static Bitmap decodeScaled(Resources res, int resId, int reqWidth, int reqHeight) {
        return decodeScaledBitmap(res, resId, reqWidth, reqHeight);
    }

    /**
     * For example 1000x800 asked at 200x200 gives 4: halving once more (8) would make the height
     * 100, under the 200 asked.
     */
    private static int calculateSampleSize(int width, int height, int reqWidth, int reqHeight) {
        // Width and height here are the raw image sizes from the bounds pass.
        int sampleSize = 1;
        // Unknown bounds keep 1, which decodes at full size.
        if (width <= 0 || height <= 0) return sampleSize;
        // Trace for 1000x800 asked at 200x200: at 1, 500 and 400 both fit, giving 2; at 2, 250 and
        // 200 both fit, giving 4; at 4, 125 and 100 are too small, so the loop stops at 4.
        while ((width / (sampleSize * 2)) >= reqWidth && (height / (sampleSize * 2)) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    // Decodes at the given subsampling, doubling it while memory runs out. A resource that
    // BitmapFactory cannot read (an XML drawable) is drawn instead.
    private static Bitmap decode(Resources res, int resId, int sampleSize, int reqWidth, int reqHeight) {
        // The same guard as the sampled path, because decodeBitmap reaches this method directly.
        if (res == null || resId == 0) return null;
        // Non-positive sample sizes are treated as 1.
        int size = Math.max(1, sampleSize);
        // The cap is 16 or the starting size, whichever is larger: from 1 the loop tries 1, 2, 4,
        // 8 and 16 and then returns null, while a start of 32 is tried only once.
        while (size <= Math.max(MAX_SAMPLE_SIZE, Math.max(1, sampleSize))) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A fresh Options object for each attempt, so nothing is carried over from a failed
            // try.
            options.inSampleSize = size;
            try {
                Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
                if (bitmap != null) return bitmap;
                // decodeResource returns null, rather than throwing, for resources it cannot read
                // as images, such as XML shapes, so those are rendered by drawing instead.
                return drawDrawable(res, resId, reqWidth, reqHeight);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "Out of memory decoding " + resId + " at 1/" + size);
                // Doubling the sample size quarters the pixel count for the next attempt.
                size *= 2;
            } catch (Resources.NotFoundException e) {
                Log.e(TAG, "Missing resource " + resId);
                // A missing resource is not retried, because a smaller size would not help.
                return null;
            }
        }
        return null;
    }

    // Draws a non-bitmap drawable at the size asked, or else at its own size.
    private static Bitmap drawDrawable(Resources res, int resId, int reqWidth, int reqHeight) {
        Drawable drawable;
        try {
            // Passing a null theme loads the drawable without theme attributes.
            drawable = res.getDrawable(resId, null);
        } catch (Resources.NotFoundException e) {
            return null;
        }
        if (drawable == null) return null;
        // The requested size wins; otherwise the drawable's intrinsic size, which is -1 for shapes
        // or colours that have none.
        int width = reqWidth > 0 ? reqWidth : drawable.getIntrinsicWidth();
        int height = reqHeight > 0 ? reqHeight : drawable.getIntrinsicHeight();
        // For example, a colour with no request and no intrinsic size is drawn at 64x64.
        if (width <= 0) width = DEFAULT_DRAWN_SIZE;
        if (height <= 0) height = DEFAULT_DRAWN_SIZE;
        // ARGB_8888 keeps transparency for shapes that do not cover the whole canvas.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must be set before draw, or the drawable paints into an empty rectangle.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
