/*
 * Shows an announcement popup with an optional image, title and text. The content comes either
 * from a JSON "announcement" extra or from plain "text" and "title" extras. For JSON, the user's
 * language from AppDatabase picks locale keys such as title_es or text_en, with a fallback to
 * generic keys, and a "styles" key turns the text into a list of separately aligned lines. For
 * announcements, a five-second CountDownTimer started in onResume shows the remaining seconds on
 * the OK button. Until the shared finished flag is set, or ten back presses have passed, back
 * presses and OK or background taps do not close the popup.
 */
package com.zalbetec.activities.popup.info;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.AppDatabase;
import app.util.SoundPlayer;

public class AnnouncerActivity extends ImmersiveAppActivity implements View.OnClickListener {
    /**
     * Gate read by onBackPressed; once it is true, the next back press, OK tap or background tap
     * closes the popup.
     */
    private boolean finished = false;
    /**
     * Back presses allowed before the popup closes even while the timer runs. Each press takes one
     * off, including the presses that OK and background taps make.
     */
    private int backPressCountdown = 10;
    private boolean countdownCancelled = false;
    /**
     * Timer length in seconds; it is multiplied by 1000 for the CountDownTimer.
     */
    private static int timeoutSeconds = 5;
    private CountDownTimer countdownTimer;
    /**
     * True for JSON announcements and when no extras are given; false only on the plain-text path,
     * where no timer is started.
     */
    private boolean isAnnouncement = true;

    private RelativeLayout okButton;
    private RelativeLayout announcerLayout;
    private RelativeLayout announcerContentLayout;
    private TextView okLabel;
    private TextView titleView;
    private TextView announcerText;
    private ImageView announcerImage;

    /**
     * Sets the same end state as the timer's onFinish: the number label is cleared, the OK button
     * gets the finished background, and back presses now close.
     */
    private void showFinishedState() {
        finished = true;
        okLabel.setText("");
        okButton.setBackgroundResource(R.drawable.button_style_login_play);
    }

    /**
     * Invalid JSON returns before any view is changed, leaving the layout's defaults on screen.
     * The language is read once and passed to the title and text helpers.
     */
    private void showAnnouncement(String announcementString) {
        AppDatabase db = new AppDatabase(this);
        Resources res = getResources();
        String userLanguage = db.getLanguage();

        JSONObject announcement;
        try {
            announcement = new JSONObject(announcementString);
        } catch (JSONException e) {
            return;
        }

        showImage(announcement, res);
        showTitle(announcement, userLanguage);
        showText(announcement, userLanguage);
    }

    /**
     * A missing "image" key throws, and the image view is hidden.
     */
    private void showImage(JSONObject announcement, Resources res) {
        try {
            // Assigns image
            int id = res.getIdentifier(announcement.getString("image"), "drawable", getPackageName());
            announcerImage.setImageResource(id);
            announcerImage.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            announcerImage.setVisibility(View.GONE);
        }
    }

    private void showText(JSONObject announcement, String userLanguage) {
        // The line list is used only when "styles" exists and showTextArray returns true.
        // Otherwise the single text view is filled from a text_xx key or from "text".
        if (announcement.has("styles") && showTextArray(announcement, userLanguage))
            return;

        String text = null;
        try {
            // Assigns text
            switch (userLanguage) {
                case "es":
                    text = announcement.getString("text_es");
                    break;
                case "fr":
                    text = announcement.getString("text_fr");
                    break;
                case "en":
                    text = announcement.getString("text_en");
                    break;
            }
        } catch (Exception e) {
            // Could not get text for a locale, get generic text
            try {
                text = announcement.getString("text");
            } catch (JSONException e1) {
                // No text found
            }
        }

        // Make text visible
        if (text == null) {
            announcerText.setVisibility(View.GONE);
        } else {
            announcerText.setVisibility(View.VISIBLE);
            announcerText.setText(text);
        }
    }

    /**
     * Returns true only after addTextLines has run. It returns false when the language matches no
     * case or the locale array key is missing, which sends showText back to the single-text path.
     * A missing "styles" or "colors" key only leaves that array empty.
     */
    private boolean showTextArray(JSONObject announcement, String userLanguage) {
        JSONArray texts = null;
        JSONArray styles = new JSONArray();
        JSONArray colors = new JSONArray();

        // Assigns text array
        try {
            switch (userLanguage) {
                case "es":
                    texts = announcement.getJSONArray("text_array_es");
                    break;
                case "fr":
                    texts = announcement.getJSONArray("text_array_fr");
                    break;
                case "en":
                    texts = announcement.getJSONArray("text_array_en");
                    break;
            }

            // These inner catches keep a missing styles or colors key from throwing away the texts
            // already read.
            try {
                styles = announcement.getJSONArray("styles");
            } catch (JSONException e) {
                // No styles found
            }

            try {
                colors = announcement.getJSONArray("colors");
            } catch (JSONException e) {
                // No colors found
            }

            // Creates text views of a specific style
            if (texts != null) {
                // Adds additional text lines with a given style
                return addTextLines(texts, styles, colors);
            }
        } catch (JSONException e) {
            return false;
        }
        return false;
    }

    private void showTitle(JSONObject announcement, String userLanguage) {
        String title = null;

        try {
            // Assigns title
            switch (userLanguage) {
                case "es":
                    title = announcement.getString("title_es");
                    break;
                case "fr":
                    title = announcement.getString("title_fr");
                    break;
                case "en":
                    title = announcement.getString("title_en");
                    break;
            }
        } catch (Exception e) {
            // Could not get title for a locale, get generic title
            title = null;
            try {
                title = announcement.getString("title");
            } catch (JSONException e1) {
                // No title found
            }
        }

        // Make title visible
        if (title == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }

    }

    /**
     * On the plain-extra path the image is always hidden. The title and text are set only when
     * their extras exist; a missing extra leaves that view as the layout defines it.
     */
    private void showExtras(Intent initialIntent) {
        announcerImage.setVisibility(View.GONE);
        if (initialIntent.hasExtra("text")) {
            announcerText.setText(initialIntent.getStringExtra("text"));
            announcerText.setVisibility(View.VISIBLE);
        }

        if (initialIntent.hasExtra("title")) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(initialIntent.getStringExtra("title"));
        }
    }

    /**
     * The first line reuses announcerText, and each later line gets a new view_textview_announcer
     * view appended to announcerText's parent. That parent must be a LinearLayout, or the cast
     * throws. For example, three texts give announcerText plus two added views, in array order.
     */
    private boolean addTextLines(JSONArray textsArray, JSONArray stylesArray, JSONArray colorsArray) {
        int length = textsArray.length();
        int stylesLength = stylesArray.length();
        colorsArray.length();

        LinearLayout parent = (LinearLayout) announcerText.getParent();
        TextView textView = null;

        for (int i = 0; i < length; i++) {
            try {
                // Gets text value
                String text = textsArray.getString(i);

                // Makes a replication of base text view
                if (i > 0) {
                    // The text is read above before anything is inflated, so an unreadable entry
                    // is skipped without adding an empty view. Inflating with a null root drops
                    // that XML's root layout attributes, so addView gives the view the parent's
                    // default layout params.
                    textView = (TextView) LayoutInflater.from(this).inflate(R.layout.view_textview_announcer, null);
                    parent.addView(textView);
                } else {
                    textView = announcerText;
                }


                // Handles alignment style
                int gravity = Gravity.START | Gravity.TOP;
                // Gravity starts at top-start and stays there when there are no styles, the style
                // is not recognised, or reading it throws.
                try {
                    // Reads alignment style
                    String style;
                    if (stylesLength > 0) {
                        style = stylesArray.getString(Math.min(i, stylesLength));
                    } else {
                        style = "";
                    }

                    switch (style) {
                        case "center":
                            // Centers a text horizontally
                            gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                            break;

                        case "start":
                            gravity = Gravity.START | Gravity.TOP;
                            break;

                        case "end":
                            gravity = Gravity.END | Gravity.TOP;
                            break;
                    }
                } catch (JSONException e) {
                    // No style for a specific index

                }

                // Sets text to view
                textView.setGravity(gravity);
                textView.setText(text);
            } catch (JSONException e) {
                // Couldn't find a text for index
            }
        }

        // Always reports the text array as shown
        return true;
    }


    /**
     * The window width becomes the display width in pixels, and the height keeps announcerLayout's
     * layout-param value, so announcerLayout must be bound first.
     */
    private void fitWindowToWidth() {
        ViewGroup.LayoutParams lp = announcerLayout.getLayoutParams();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        getWindow().setLayout(width, lp.height);
    }

    @Override
    public void onBackPressed() {
        // Decides if window can be closed
        backPressCountdown--;
        // While the timer still runs, the tenth press takes backPressCountdown from 1 to 0 and
        // closes the popup. Once finished is set, any press closes it. The sound plays only when
        // the popup closes.
        if (finished || backPressCountdown <= 0) {
            SoundPlayer.playSound(this, R.raw.popup_out);
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // OK and background taps both set RESULT_CANCELED and then pass through the back gate, so
        // they close the popup only when onBackPressed would.
        if (v.getId() == okButton.getId()) {
            // Plays sound
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_ok);
            setResult(RESULT_CANCELED);
            onBackPressed();
        } else if (v.getId() == announcerLayout.getId()) {
            // Exits layout
            setResult(RESULT_CANCELED);
            onBackPressed();
        } else if (v.getId() == announcerContentLayout.getId()) {
            // No action
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcer);

        // Binds views
        okLabel = (TextView) findViewById(R.id.tvBtnOk);
        titleView = (TextView) findViewById(R.id.tvTitle);
        announcerText = (TextView) findViewById(R.id.tvAnnouncer);
        announcerImage = (ImageView) findViewById(R.id.imAnnouncer);
        announcerLayout = (RelativeLayout) findViewById(R.id.rlAnnouncer);
        announcerContentLayout = (RelativeLayout) findViewById(R.id.rlAnnouncerContent);
        okButton = (RelativeLayout) findViewById(R.id.btnOk);

        // Sets listeners
        announcerLayout.setOnClickListener(this);
        // Registered so that taps on the content area are handled here and do not reach the
        // background, where they would close the popup.
        announcerContentLayout.setOnClickListener(this);
        okButton.setOnClickListener(this);

        // Deserializes announcement string
        Intent initialIntent = getIntent();
        // The announcement wins when both extras exist. With neither extra, isAnnouncement stays
        // true and the timer still runs on resume.
        if (initialIntent.hasExtra("announcement")) {
            isAnnouncement = true;
            showAnnouncement(initialIntent.getStringExtra("announcement"));
        } else if (initialIntent.hasExtra("text")) {
            // Plain-text popups skip the countdown: the finished state is set now, and onResume
            // starts no timer.
            isAnnouncement = false;
            showFinishedState();
            showExtras(initialIntent);
        }

        // Runs after the views are bound, because it reads announcerLayout's layout params.
        fitWindowToWidth();
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel stops the ticks, and calling onFinish directly applies the finished look.
        // Together with finished = true, this lets the popup close freely after the user leaves
        // and comes back.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.onFinish();
        }
        countdownTimer = null;
        finished = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new timer is created on each resume of an announcement, so the label starts again from
        // five seconds.
        if (!countdownCancelled && isAnnouncement)
            countdownTimer = new CountDownTimer(timeoutSeconds * 1000, 500L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Ticks come every 500 ms and the seconds are rounded up. For example, 4500 ms
                    // left shows "5" and 4000 ms shows "4".
                    okLabel.setText(Integer.toString((int) Math.ceil(millisUntilFinished / 1000.0f)));
                }

                @Override
                public void onFinish() {
                    finished = true;
                    okLabel.setText("");
                    okButton.setBackgroundResource(R.drawable.button_style_login_play);
                }
            }.start();
    }
}
