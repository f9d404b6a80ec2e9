/*
 * Fixed popup that explains how goal scorers work, with its text set from a string resource. Once
 * the layout is in place, its window is stretched to the full display width while keeping the
 * height from the layout. A single onClick closes the popup on OK or on a tap outside the content,
 * and does nothing for a tap on the content.
 */
package com.zalbetec.activities.popup.participate;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.util.SoundPlayer;

/**
 * Popup opened from the scorers page of a prediction (PlayersScoreFragment): explains how the
 * goal scorers are picked and how they score. Tapping outside the content or on OK closes it.
 */
public class ScorersHelpPageActivity extends ImmersiveAppActivity implements View.OnClickListener {

    private RelativeLayout rootLayout;
    private RelativeLayout contentLayout;
    private RelativeLayout okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scorers_help_page);

        // All three views share this activity as their listener. onClick tells them apart by id.
        rootLayout = (RelativeLayout) findViewById(R.id.rlScorersHelp);
        contentLayout = (RelativeLayout) findViewById(R.id.rlScorersHelpContent);
        okButton = (RelativeLayout) findViewById(R.id.btnOk);
        TextView helpText = (TextView) findViewById(R.id.tvScorersHelp);
        helpText.setText(R.string.scorers_help_text);

        // A tap on the content is caught by its own listener, so only taps outside it close.
        rootLayout.setOnClickListener(this);
        // onClick has no branch for the content's id, so giving the content a listener is what
        // keeps a tap inside it from reaching the root and closing the popup.
        contentLayout.setOnClickListener(this);
        okButton.setOnClickListener(this);

        // This must come after setContentView, because the root's layout params are read from the
        // inflated layout.
        fitWindowToWidth();
    }

    private void fitWindowToWidth() {
        ViewGroup.LayoutParams lp = rootLayout.getLayoutParams();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The width is the default display's full pixel width. The height is whatever value the
        // layout gives the root.
        getWindow().setLayout(size.x, lp.height);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == rootLayout.getId() || v.getId() == okButton.getId()) {
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            // Both the tap outside and OK go through onBackPressed, the same path as the system
            // back button.
            onBackPressed();
        }
    }
}
