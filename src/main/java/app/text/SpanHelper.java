/*
 * Builds styled text for TextViews: image spans sized from the view's line height and drawn with a
 * custom vertical offset, a single-colour string, and text joined from StyledSegment pieces that
 * each have a colour and an optional asset font. setPlainStyledText and setBoldStyledText differ
 * only in the flag passed to CustomTypefaceSpan. Both cache loaded fonts by path for the length of
 * one call.
 */
package app.text;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalbetec.utilities.customlayouts.CustomTypefaceSpan;

import java.util.ArrayList;
import java.util.HashMap;

public class SpanHelper {


    /**
     * Returns four spaces carrying the image span, or the plain spaces for a null drawable. The
     * drawable is sized to a square of 1.2 line heights, so a 40px line height gives 48x48.
     */
    public static SpannableString createLargeImageSpan(Drawable unwrappedDrawable, TextView textview) {

        SpannableString imageSpannableString = new SpannableString("    ");

        if (unwrappedDrawable != null) {

            unwrappedDrawable.setBounds(0, 0, (int) (textview.getLineHeight() * 1.2), (int) (textview.getLineHeight() * 1.2));

            // The span runs from index 0 up to length-1, so it covers the first three spaces and
            // the fourth stays outside it.
            imageSpannableString.setSpan(new ImageSpan(unwrappedDrawable,ImageSpan.ALIGN_BOTTOM) {
                @Override
                public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                    Drawable b = getDrawable();
                    canvas.save();
                    // Puts the image bottom descent/1.5 above the line bottom: with bottom 100, a
                    // drawable 48 high and descent 9, transY is 100-48-6 = 46.
                    int transY = (int) (bottom - b.getBounds().bottom -  (paint.getFontMetricsInt().descent / 1.5));
                    canvas.translate(x, transY);
                    b.draw(canvas);
                    canvas.restore();


                }
            }, 0, imageSpannableString.length()-1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);


        }

        return imageSpannableString;

    }

    /**
     * Works like createLargeImageSpan with the same draw offset, but the image is 0.8 line heights
     * wide and one high, so a 40px line gives 32x40.
     */
    public static SpannableString createSmallImageSpan(Drawable unwrappedDrawable, TextView textview) {

        SpannableString imageSpannableString = new SpannableString("    ");

        if (unwrappedDrawable != null) {

            //ajustar el height a 1 linea
            unwrappedDrawable.setBounds(0, 0, (int) (textview.getLineHeight() * 0.8), (int) (textview.getLineHeight() * 1));



            imageSpannableString.setSpan(new ImageSpan(unwrappedDrawable,ImageSpan.ALIGN_BOTTOM) {
                @Override
                public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                    Drawable b = getDrawable();
                    canvas.save();
                    int transY = (int) (bottom - b.getBounds().bottom -  (paint.getFontMetricsInt().descent / 1.5));
                    canvas.translate(x, transY);
                    b.draw(canvas);
                    canvas.restore();


                }
            }, 0, imageSpannableString.length()-1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);


        }

        return imageSpannableString;

    }

    /**
     * colorId must be a colour resource id, since it is resolved through ContextCompat.getColor
     * against the activity, and the span covers the whole string.
     */
    public static SpannableString createColoredText(Activity activity, String text, int colorId) {

        SpannableString ss1 =  new SpannableString(text);

        ss1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity,colorId)), 0, ss1.length(), 0);

        return ss1;

    }

    /**
     * One piece of text for the styled setters: colorRes is a colour resource id, and fontPath is
     * an asset path, or null so that no font span is added.
     */
    public static class StyledSegment {
        public String text;
        public int colorRes;
        public String fontPath;

        public StyledSegment(String text, int colorRes, String fontPath) {
            this.text = text;
            this.colorRes = colorRes;
            this.fontPath = fontPath;
        }
    }

    /**
     * Returns at once on a null activity. A non-null textFont sets the base typeface of the whole
     * view, and a failed load is ignored. Segments are then appended in list order, so [("5 ",
     * red, null), ("pts", grey, "f.ttf")] shows "5 pts" in two colours with the font span only on
     * "pts".
     */
    public static void setPlainStyledText(Activity activity, TextView textview, String textFont, ArrayList<StyledSegment> styledSegments) {

        if (activity == null) {
            return;
        }

        HashMap<String, Typeface> typefaceImageNumbers;
        HashMap<String, Spannable> textImageSpan;
        HashMap<String, Spannable> imgImageSpan;

        typefaceImageNumbers = new HashMap<>();
        textImageSpan = new HashMap<>();
        imgImageSpan = new HashMap<>();

        if (textFont != null) {
            try {
                Typeface typeface = Typeface.createFromAsset(activity.getAssets(), textFont);
                textview.setTypeface(typeface);

            } catch (Exception e) {
            }
        }

        // An empty segment list leaves the builder empty, so the view's text is replaced with
        // empty text.
        int numOfTypes = styledSegments.size();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();


        for (int i = 0; i < numOfTypes; i++) {
            StyledSegment styledSegment = styledSegments.get(i);

            SpannableString spannableString1 = new SpannableString(styledSegment.text);

            if (styledSegment.fontPath != null) {

                // A repeated path reuses the cached Typeface. A failed load logs and caches null,
                // so this segment's span gets null and the next segment with that path tries to
                // load it again.
                Typeface tf = typefaceImageNumbers.get(styledSegment.fontPath);

                if (tf == null) {
                    try {
                        tf = (Typeface.createFromAsset(activity.getAssets(), styledSegment.fontPath));

                    } catch (Exception e) {
                        Log.e("TypeFace", "Error in typeface: " + e);
                    }

                    typefaceImageNumbers.put(styledSegment.fontPath, tf);
                }

                spannableString1.setSpan(new CustomTypefaceSpan(tf, false), 0, spannableString1.length(), 0);

            }

            // Every segment gets a colour span, so colorRes must be a valid colour resource even
            // when only the font matters.
            spannableString1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity,styledSegment.colorRes)), 0, spannableString1.length(), 0);

            spannableStringBuilder.append(spannableString1);


        }


        textview.setText(spannableStringBuilder);

    }

    /**
     * Same steps, order and font caching as setPlainStyledText, except CustomTypefaceSpan receives
     * true as its second argument instead of false.
     */
    public static void setBoldStyledText(Activity activity, TextView textview, String textFont, ArrayList<StyledSegment> styledSegments) {

        if (activity == null) {
            return;
        }

        HashMap<String, Typeface> typefaceImageNumbers;
        HashMap<String, Spannable> textImageSpan;
        HashMap<String, Spannable> imgImageSpan;

        typefaceImageNumbers = new HashMap<>();
        textImageSpan = new HashMap<>();
        imgImageSpan = new HashMap<>();

        if (textFont != null) {
            try {
                Typeface typeface = Typeface.createFromAsset(activity.getAssets(), textFont);
                textview.setTypeface(typeface);

            } catch (Exception e) {
            }
        }

        int numOfTypes = styledSegments.size();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();


        for (int i = 0; i < numOfTypes; i++) {
            StyledSegment styledSegment = styledSegments.get(i);

            SpannableString spannableString1 = new SpannableString(styledSegment.text);

            if (styledSegment.fontPath != null) {

                Typeface tf = typefaceImageNumbers.get(styledSegment.fontPath);

                if (tf == null) {
                    try {
                        tf = (Typeface.createFromAsset(activity.getAssets(), styledSegment.fontPath));

                    } catch (Exception e) {
                        Log.e("TypeFace", "Error in typeface: " + e);
                    }

                    typefaceImageNumbers.put(styledSegment.fontPath, tf);
                }

                spannableString1.setSpan(new CustomTypefaceSpan(tf, true), 0, spannableString1.length(), 0);

            }

            spannableString1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity,styledSegment.colorRes)), 0, spannableString1.length(), 0);

            spannableStringBuilder.append(spannableString1);


        }


        textview.setText(spannableStringBuilder);

    }


}
