/*
 * Shows a popup of spam information. On creation it inflates the layout, binds a title, five body
 * text views and an OK button, widens the window to the display width, sets a font loaded from
 * assets, and fills each text view with colored text. Each body paragraph is built from several
 * string resources, and each piece is colored as a whole, alternating orange and purple. The
 * helper methods read the bound fields, so they run only after the views are found in onCreate.
 * Tapping OK plays a sound and closes the activity.
 */
package com.zalbetec.activities.popup.faq;

import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.util.SoundPlayer;

/**
 * The activity is its own click listener, and only the OK button is registered with it.
 */
public class SpamInfoActivity extends ImmersiveAppActivity implements View.OnClickListener {
    /**
     * Root container of the popup; its layout params supply the window height in fitWindowToWidth.
     */
    private RelativeLayout introLayout;
    private TextView titleText;
    private TextView firstText;
    private TextView secondText;
    private TextView thirdText;
    private TextView fourthText;
    private TextView fifthText;
    /**
     * The OK button is a RelativeLayout, not a Button, so onClick matches it by view id.
     */
    private RelativeLayout okButton;

    /**
     * Loads the font from the app's assets and applies it to the views listed. Any failure, such
     * as a missing asset, is caught and logged, and those views keep the font set by the layout.
     */
    private void applyTypeface() {
        try {
            Typeface type = Typeface.createFromAsset(getAssets(), "fonts/Dimbo-Regular.ttf");
            titleText.setTypeface(type);
            firstText.setTypeface(type);
            secondText.setTypeface(type);
            thirdText.setTypeface(type);
            fourthText.setTypeface(type);
        } catch (Exception e) {
            Log.e("Typeface", "Exc. caught");
        }
    }

    /**
     * Builds each paragraph as a SpannableStringBuilder of pieces. Each piece is one string
     * resource plus a trailing space, with one ForegroundColorSpan over its full length, so words
     * from adjacent resources stay apart and each piece keeps a single color.
     */
    private void populateTexts() {
        SpannableStringBuilder titleSpannable = new SpannableStringBuilder();
        SpannableStringBuilder firstSpannable = new SpannableStringBuilder();
        SpannableStringBuilder secondSpannable = new SpannableStringBuilder();
        SpannableStringBuilder thirdSpannable = new SpannableStringBuilder();
        SpannableStringBuilder fourthSpannable = new SpannableStringBuilder();
        SpannableStringBuilder fifthSpannable = new SpannableStringBuilder();

        // Puts title text
        SpannableString spannableStr = new SpannableString(getString(R.string.spam_info_title));
        // The title is a single purple piece with no trailing space, so the span runs from 0 to
        // the title's length.
        spannableStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spannableStr.length(), 0);
        titleSpannable.append(spannableStr);
        titleText.setText(titleSpannable);

        // Puts first text lines
        SpannableString firstSpannableStr1 = new SpannableString(getString(R.string.spam_info_1_1) + " ");
        // The appended space counts in length(), so the span below covers it too; a 10-character
        // resource gives an 11-character piece with a span from 0 to 11.
        SpannableString firstSpannableStr2 = new SpannableString(getString(R.string.spam_info_1_2) + " ");
        SpannableString firstSpannableStr3 = new SpannableString(getString(R.string.spam_info_1_3) + " ");
        SpannableString firstSpannableStr4 = new SpannableString(getString(R.string.spam_info_1_4) + " ");

        // The first paragraph alternates orange, purple, orange, purple. Changing the order of
        // these lines swaps the colors, not the text.
        firstSpannableStr1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, firstSpannableStr1.length(), 0);
        firstSpannableStr2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, firstSpannableStr2.length(), 0);
        firstSpannableStr3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, firstSpannableStr3.length(), 0);
        firstSpannableStr4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, firstSpannableStr4.length(), 0);

        // Append order sets reading order. The builder carries each piece's span along with its
        // text, so the colors stay on their words in the final paragraph.
        firstSpannable.append(firstSpannableStr1);
        firstSpannable.append(firstSpannableStr2);
        firstSpannable.append(firstSpannableStr3);
        firstSpannable.append(firstSpannableStr4);
        firstText.setText(firstSpannable);

        // Puts second text lines
        SpannableString secondSpannableStr1 = new SpannableString(getString(R.string.spam_info_2_1) + " ");
        SpannableString secondSpannableStr2 = new SpannableString(getString(R.string.spam_info_2_2) + " ");

        // The second paragraph is one orange piece followed by one purple piece.
        secondSpannableStr1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, secondSpannableStr1.length(), 0);
        secondSpannableStr2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, secondSpannableStr2.length(), 0);

        secondSpannable.append(secondSpannableStr1);
        secondSpannable.append(secondSpannableStr2);
        secondText.setText(secondSpannable);

        // Puts third text lines
        SpannableString thirdSpannableStr1 = new SpannableString(getString(R.string.spam_info_3_1) + " ");
        SpannableString thirdSpannableStr2 = new SpannableString(getString(R.string.spam_info_3_2) + " ");
        SpannableString thirdSpannableStr3 = new SpannableString(getString(R.string.spam_info_3_3) + " ");
        SpannableString thirdSpannableStr4 = new SpannableString(getString(R.string.spam_info_3_4) + " ");
        SpannableString thirdSpannableStr5 = new SpannableString(getString(R.string.spam_info_3_5) + " ");
        SpannableString thirdSpannableStr6 = new SpannableString(getString(R.string.spam_info_3_6) + " ");

        // The third paragraph starts purple and alternates through six pieces, so it ends orange.
        thirdSpannableStr1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, thirdSpannableStr1.length(), 0);
        thirdSpannableStr2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, thirdSpannableStr2.length(), 0);
        thirdSpannableStr3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, thirdSpannableStr3.length(), 0);
        thirdSpannableStr4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, thirdSpannableStr4.length(), 0);
        thirdSpannableStr5.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, thirdSpannableStr5.length(), 0);
        thirdSpannableStr6.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, thirdSpannableStr6.length(), 0);

        thirdSpannable.append(thirdSpannableStr1);
        thirdSpannable.append(thirdSpannableStr2);
        thirdSpannable.append(thirdSpannableStr3);
        thirdSpannable.append(thirdSpannableStr4);
        thirdSpannable.append(thirdSpannableStr5);
        thirdSpannable.append(thirdSpannableStr6);
        thirdText.setText(thirdSpannable);

        // Puts fourth text lines
        SpannableString fourthSpannableStr1 = new SpannableString(getString(R.string.spam_info_4_1) + " ");
        SpannableString fourthSpannableStr2 = new SpannableString(getString(R.string.spam_info_4_2) + " ");
        SpannableString fourthSpannableStr3 = new SpannableString(getString(R.string.spam_info_4_3) + " ");
        SpannableString fourthSpannableStr4 = new SpannableString(getString(R.string.spam_info_4_4) + " ");
        SpannableString fourthSpannableStr5 = new SpannableString(getString(R.string.spam_info_4_5) + " ");

        // The fourth paragraph alternates from purple over five pieces, so it starts and ends
        // purple.
        fourthSpannableStr1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, fourthSpannableStr1.length(), 0);
        fourthSpannableStr2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, fourthSpannableStr2.length(), 0);
        fourthSpannableStr3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, fourthSpannableStr3.length(), 0);
        fourthSpannableStr4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, fourthSpannableStr4.length(), 0);
        fourthSpannableStr5.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, fourthSpannableStr5.length(), 0);

        fourthSpannable.append(fourthSpannableStr1);
        fourthSpannable.append(fourthSpannableStr2);
        fourthSpannable.append(fourthSpannableStr3);
        fourthSpannable.append(fourthSpannableStr4);
        fourthSpannable.append(fourthSpannableStr5);
        fourthText.setText(fourthSpannable);

        // Puts fifth text lines
        SpannableString fifthSpannableStr1 = new SpannableString(getString(R.string.spam_info_5_1) + " ");
        SpannableString fifthSpannableStr2 = new SpannableString(getString(R.string.spam_info_5_2) + " ");
        SpannableString fifthSpannableStr3 = new SpannableString(getString(R.string.spam_info_5_3) + " ");
        SpannableString fifthSpannableStr4 = new SpannableString(getString(R.string.spam_info_5_4) + " ");
        SpannableString fifthSpannableStr5 = new SpannableString(getString(R.string.spam_info_5_5) + " ");

        // The fifth paragraph uses the same purple-orange pattern as the fourth, over five pieces.
        fifthSpannableStr1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, fifthSpannableStr1.length(), 0);
        fifthSpannableStr2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, fifthSpannableStr2.length(), 0);
        fifthSpannableStr3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, fifthSpannableStr3.length(), 0);
        fifthSpannableStr4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, fifthSpannableStr4.length(), 0);
        fifthSpannableStr5.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, fifthSpannableStr5.length(), 0);

        fifthSpannable.append(fifthSpannableStr1);
        fifthSpannable.append(fifthSpannableStr2);
        fifthSpannable.append(fifthSpannableStr3);
        fifthSpannable.append(fifthSpannableStr4);
        fifthSpannable.append(fifthSpannableStr5);
        // Like every paragraph here, this one ends with the trailing space of its last piece.
        fifthText.setText(fifthSpannable);
    }

    /**
     * The window width becomes the display width in pixels, from Display.getSize. The height is
     * taken as is from introLayout's layout params, which may be a pixel size or a MATCH_PARENT or
     * WRAP_CONTENT constant. introLayout must be bound first, so this runs only after
     * setContentView and findViewById.
     */
    private void fitWindowToWidth() {
        ViewGroup.LayoutParams lp = introLayout.getLayoutParams();
        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        int width = size.x;

        getWindow().setLayout(width, lp.height);
    }

    @Override
    public void onClick(View v) {
        // The listener matches views by id; a click from any other view has no effect.
        if(v.getId() == okButton.getId()){
            // The sound is started before finish(), so it plays while the popup closes.
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflates layout
        setContentView(R.layout.activity_spam_info);

        // Binds views
        introLayout = (RelativeLayout)findViewById(R.id.rlNewUserIntro);
        titleText = (TextView)findViewById(R.id.tv_title);
        firstText = (TextView)findViewById(R.id.tv_1);
        secondText = (TextView)findViewById(R.id.tv_2);
        thirdText = (TextView)findViewById(R.id.tv_3);
        fourthText = (TextView)findViewById(R.id.tv_4);
        fifthText = (TextView)findViewById(R.id.tv_5);
        // The cast must match the view type in the layout; a mismatch throws ClassCastException
        // here.
        okButton = (RelativeLayout)findViewById(R.id.btnOk);

        // Adds listeners
        okButton.setOnClickListener(this);

        // Fits to width, apply typeface
        fitWindowToWidth();
        // Both this call and the next need the views bound above; the font and the text are set
        // independently of each other.
        applyTypeface();
        populateTexts();
    }
}
