/*
 * Pages through a string-array resource one entry at a time in a single TextView. The page index
 * only ever grows, and onClick either moves it on by one or closes the activity.
 */
package com.zalbetec.activities.popup.info;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.util.SoundPlayer;

/**
 * Introduction to the game for new users, page by page. "Next" shows the following page and, on
 * the last one, closes the intro; "close" leaves at any time.
 */
public class NewUserIntroActivity extends ImmersiveAppActivity implements View.OnClickListener {

    private String[] pages;
    /**
     * Index into pages. It starts at 0 and is only increased while it is below pages.length - 1,
     * so it always stays in range.
     */
    private int page = 0;
    private TextView introText;
    private View nextButton;
    private View closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_user_intro);

        pages = getResources().getStringArray(R.array.new_user_intro_pages);
        introText = (TextView) findViewById(R.id.tvIntroText);
        nextButton = findViewById(R.id.btnIntroNext);
        closeButton = findViewById(R.id.btnIntroClose);
        nextButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        showPage();
    }

    private void showPage() {
        // With an empty array nothing is set and the layout's own text stays, which avoids
        // indexing pages[0].
        if (pages.length > 0) introText.setText(pages[page]);
    }

    @Override
    public void onClick(View v) {
        // Every tap that is not "next" on a page before the last closes the activity. With 3 pages
        // and page == 2, the check 2 < 2 is false, so "next" closes. With 0 pages the bound is -1,
        // so "next" closes at once.
        if (v.getId() == nextButton.getId() && page < pages.length - 1) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            page++;
            showPage();
        } else {
            SoundPlayer.playSound(getApplicationContext(), R.raw.popup_out);
            finish();
        }
    }
}
