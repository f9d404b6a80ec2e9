package com.zalbetec.activities.popup.behaviour;

import android.app.Activity;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.FadeVerticalScrollView;
import com.zalbetec.utilities.customlayouts.TextViewDimboNoCaps;
import com.zalbetec.utilities.customlayouts.ScrollViewListener;

import org.jsoup.Jsoup;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import app.anim.AnimationHelper;

import app.util.SoundPlayer;
import app.limits.AppUrls;
import app.db.AppDatabase;

/**
 * Display a popup with the privacy policy information and a pair of buttons, yes or no.
 */
public class PrivacyPolicyActivity
        extends Activity implements ScrollViewListener, View.OnClickListener {

    private View topPanel;
    private View middlePanel;
    private LinearLayout privacyButtons;

    private LinearLayout scrollContent;

    private FadeVerticalScrollView fadingScrollView;

    private RelativeLayout yesButton;
    private RelativeLayout noButton;

    private String language;

    private Document policy;

    // 1 = accepted, -1 = rejected, 0 = no choice made
    private int result = 0;

    /**
     * Add a paragraph to our view
     */
    private void addParagraph(String text) {
        TextView valueTV = new TextViewDimboNoCaps(this);
        valueTV.setTextAppearance(this, R.style.Privacy_TextView_Body);
        // Two trailing newlines leave a blank line between paragraphs.
        valueTV.setText(text + "\n\n");
        scrollContent.addView(valueTV);
    }

    /**
     * Show the paragraphs of the parsed policy page.
     */
    private boolean showPolicy(Document policy) {
        // Returning false tells the download task to fall back to the bundled copy.
        if (policy == null) return false;

        // Only <p> elements are shown; headings and lists in the page are skipped.
        ArrayList<Element> valuesList = policy.select("p");
        int size = valuesList.size();
        for (int i=0; i<size; i++) {
            String text = valuesList.get(i).text();
            // Adds top spacing before the first paragraph only.
            if (i == 0) text = "\n\n" + text;

            addParagraph(text);
        }
        return true;
    }

    /**
     * Calculates the start animation for the next layer
     */
    private TranslateAnimation createSlideIn(int duration, int startOffset, final View layer) {
        // Hidden until the animation ends, when the listener sets it visible again.
        layer.setVisibility(View.INVISIBLE); //Hide the element

        TranslateAnimation slideIn = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, // From X delta
                Animation.RELATIVE_TO_SELF, 0.0f, // To X delta
                Animation.RELATIVE_TO_PARENT, -1.0f, // From Y delta
                Animation.RELATIVE_TO_SELF, 0.0f //To Y delta
        );
        configureAnimation(slideIn, duration, startOffset, layer);
        return slideIn;
    }

    /**
     * Plays the exit animations and closes the activity when they end
     */
    private void finishAfterDelay() {
        //Calculate the delay and things for the animation on the first page.
        int delay = AnimationHelper.playExitAnimation(this, topPanel, R.drawable.ic_duelo_cartel);
        AnimationHelper.playExitAnimation(this, middlePanel, R.drawable.ic_duelo_cartel);
        AnimationHelper.playExitAnimation(this, privacyButtons, R.drawable.ic_duelo_cartel);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, delay);
    }

    /**
     * Closes the scene adding a delay to allow jump animation
     */
    private void dismissWithDelay() {
        finishAfterDelay();

        // A second close is scheduled at 850 ms, independent of the exit-animation delay, so
        // whichever runs first ends the activity.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Goes through onBackPressed so setResult(result) is applied on this path too.
                onBackPressed();
            }
        }, 850L);
    }

    /**
     * Set all necessary values on our animation object
     */
    private void configureAnimation(Animation anim, int duration, int startOffset, final View layer) {
        anim.setDuration(duration);
        // OvershootInterpolator lets the panel pass its final position and settle back, the "jump"
        // effect.
        anim.setInterpolator(new OvershootInterpolator());
        anim.setStartOffset(startOffset);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Make layer visible
                layer.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Parse policy on background thread
     */
    private void parsePolicy(String html) {
        // Parsing runs on an AsyncTask so large HTML does not block the UI thread.
        new PolicyParseTask().execute(html);
    }

    /**
     * Download privacy policy on background thread
     */
    private void downloadPolicy(String url) {
        new PolicyDownloadTask().execute(url);
    }

    /**
     * Resize dialog
     */
    private void resizeDialog(){
        ViewGroup.LayoutParams params = ((RelativeLayout)findViewById(R.id.rlConfirmDialog)).getLayoutParams();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = params.height;

        getWindow().setLayout(width, height);
    }

    /**
     * Start the slide-in animations of the top and middle panels
     */
    private void startIntroAnimations() {
        // Create first animation
        topPanel.startAnimation(createSlideIn(900, 100, topPanel));
        // Create next animation
        middlePanel.startAnimation(createSlideIn(900, 900, middlePanel));
    }

    /**
     * Called when scrollView is scrolled on any direction or distance.
     */
    @Override
    public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy) {
        // We take the last son in the scrollview
        View view = (View)scrollView.getChildAt(scrollView.getChildCount() - 1);
        // Distance in pixels between the bottom of the last child and the bottom of the visible
        // area; 0 means scrolled to the end.
        int diff = (view.getBottom()-(scrollView.getHeight()+scrollView.getScrollY()));

        // if diff is zero, then the bottom has been reached
        if (diff == 0) {
            // notify that we have reached the bottom
            if (privacyButtons.getVisibility()!= View.VISIBLE) {
                privacyButtons.setVisibility(View.VISIBLE);

                Animation animShow = AnimationUtils.loadAnimation(this, R.anim.appear_grow);
                privacyButtons.startAnimation(animShow);
            }
        }
    }

    /**
     * Read the bundled policy file into a String
     */
    public String readLocalPolicy(Activity c) {
        // English is the fallback when no language was loaded from the database.
        if (language == null) language = "en";

        try {
            // open file and create buffer
            InputStream str = c.getAssets().open("html/privacy/privacy_"+language+".htm"); // Open file
            // available() is taken as the whole file size; a read that returns fewer bytes leaves
            // the rest of the buffer as zeros.
            byte[] buffer = new byte[str.available()]; // Create buffer
            str.read(buffer); // Read data into buffer
            str.close(); // Close stream

            String html = new String(buffer, "UTF-8"); // Make String from UTF-8 encoded file
            return html;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty string is returned on any failure and is then parsed and shown as an empty
        // policy.
        return "";
    }

    /**
     * Reports the chosen result when closing
     */
    @Override
    public void onBackPressed() {
        setResult(result);
        // setResult must precede super.onBackPressed, which finishes the activity and sends the
        // result.
        super.onBackPressed();
    }

    /**
     * OnClick override for the buttons
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == yesButton.getId()) {
            // Reproducir sonido del botón
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_ok);

            // YES pressed
            result = 1;
            dismissWithDelay();
            return;
        }

        if (v.getId() == noButton.getId()) {
            // Reproducir sonido del botón
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_ok);

            result = -1;
            dismissWithDelay();
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Inflate the content
        setContentView(R.layout.activity_privacy_policy);

        //Animated panels
        topPanel = findViewById(R.id.lyTop);
        middlePanel = findViewById(R.id.lyMid);

        //Controllers for the text to display
        fadingScrollView = findViewById(R.id.svFading);
        fadingScrollView.setScrollViewListener(this);

        scrollContent = findViewById(R.id.lyScrollView);
        privacyButtons = findViewById(R.id.lyPrivacyButtons);
        // INVISIBLE rather than GONE keeps the buttons' space reserved until the user reaches the
        // bottom of the text.
        privacyButtons.setVisibility(View.INVISIBLE);

        if (Build.VERSION.SDK_INT >= 19) {
            // setWebContentsDebuggingEnabled only exists from API 19.
            WebView.setWebContentsDebuggingEnabled(false);
        }

        //Obtain the app language
        AppDatabase db = new AppDatabase(this); //Load current db
        language = db.getLanguage();
        // The URL depends on the language, so the language must be read from the database first.
        String url = AppUrls.getAppPrivacyPolicyUrl(language);

        //Buttons controller
        yesButton = findViewById(R.id.btnYes);
        noButton = findViewById(R.id.btnNo);

        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);

        startIntroAnimations();
        // The download starts after the intro animations, so the panels animate while the policy
        // loads.
        downloadPolicy(url);
        resizeDialog();
    }

    /**
     * Parse all the html to display it on the parser.
     */
    private class PolicyParseTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String html = params[0];

            //Parse HTML
            try {
                // Writes the outer field from a background thread; onPostExecute reads it
                // afterwards on the UI thread.
                policy = Jsoup.parse(html);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return html;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            showPolicy(policy);
        }
    }
    /**
     * Download HTML from Web
     */
    private class PolicyDownloadTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String urlS = params[0];

            //Download and parse HTML from URL
            try {
                URL url = new URL(urlS);
                // 5000 is the timeout passed to the fetch; on an IOException policy stays as it
                // was, normally null.
                policy = Jsoup.parse(url, 5000);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return urlS;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The local file is parsed only when nothing usable was downloaded.
            if (!showPolicy(policy)) {
                //If there was an error in the download. Provide a backup.
                parsePolicy(readLocalPolicy(PrivacyPolicyActivity.this));
            }
        }
    }
}
