/*
 * Static help popup that fills four TextViews from string resources when it is created. The OK
 * button and the background layout share one listener, and either one closes the popup with a
 * sound.
 */
package com.zalbetec.activities.popup.info;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.util.SoundPlayer;

/**
 * Help popup of the hit stats screen: what each brick level means, and what the league and level
 * buttons do. A tap on the button or outside the content closes it.
 */
public class StatsHelpActivity extends ImmersiveAppActivity implements View.OnClickListener {

    private RelativeLayout backgroundLayout;
    private RelativeLayout okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats_help);

        backgroundLayout = (RelativeLayout) findViewById(R.id.rlStatsHelp);
        // Unlike the currency and scorers popups, no inner content view gets a listener here, so
        // which taps close the popup depends on how the layout passes clicks to the background.
        backgroundLayout.setOnClickListener(this);
        okButton = (RelativeLayout) findViewById(R.id.btnOk);
        okButton.setOnClickListener(this);

        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.stats_help_title);
        ((TextView) findViewById(R.id.tvStatsHelpLevels)).setText(R.string.stats_help_levels);
        ((TextView) findViewById(R.id.tvStatsHelpLeague)).setText(R.string.stats_help_league);
        ((TextView) findViewById(R.id.tvStatsHelpFilter)).setText(R.string.stats_help_filter);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Ids are compared because both views share this listener. A click with any other id is
        // ignored.
        if (id == okButton.getId() || id == backgroundLayout.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_ok);
            onBackPressed();
        }
    }
}
