/*
 * Shows a popup with one of three panels, chosen from the launching intent. With no
 * "league_standings" extra it shows the win-lose panel; otherwise it shows a team-standings panel
 * or a regular league-standings panel. onCreate binds the views first, because the visibility and
 * window-width steps both read the bound fields. Tapping the background or OK plays a sound and
 * backs out, while taps on the content area do nothing.
 */
package com.zalbetec.activities.popup.faq;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.util.SoundPlayer;

public class WinLosePopupActivity extends ImmersiveAppActivity implements View.OnClickListener {
    private RelativeLayout rootLayout;
    private RelativeLayout contentLayout;
    private RelativeLayout okButton;
    private RelativeLayout winLoseRegularLayout;
    private RelativeLayout leagueStandingsRegularLayout;
    private RelativeLayout leagueStandingsTeamsLayout;


    private void bindViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.rl);
        contentLayout = (RelativeLayout) findViewById(R.id.rlContent);
        okButton = (RelativeLayout) findViewById(R.id.btnOk);
        winLoseRegularLayout = (RelativeLayout) findViewById(R.id.rlWinLoseRegular);
        leagueStandingsRegularLayout = (RelativeLayout) findViewById(R.id.lyLeagueStandingRegular);
        leagueStandingsTeamsLayout = (RelativeLayout) findViewById(R.id.lyLeagueStandingTeams);

        // Registering the content area as well keeps taps on it from reaching the background,
        // where they would close the popup.
        rootLayout.setOnClickListener(this);
        contentLayout.setOnClickListener(this);
        okButton.setOnClickListener(this);

    }

    /**
     * Each branch leaves exactly one of the three panels visible.
     */
    private void applyStandingsVisibility() {
        Intent intent = getIntent();

        if (intent.hasExtra("league_standings")) {
            // Hides regular layout
            winLoseRegularLayout.setVisibility(View.GONE);

            String leagueStandings = intent.getStringExtra("league_standings");
            switch (leagueStandings) {
                case "teams":
                    // Hides regular layout, shows specific teams layout
                    leagueStandingsRegularLayout.setVisibility(View.GONE);
                    leagueStandingsTeamsLayout.setVisibility(View.VISIBLE);
                    break;

                // "league" and any other value end up here; for example, "cups" shows the regular
                // standings panel.
                case "league":
                default:
                    // Shows regular layout, hides specific teams layout
                    leagueStandingsRegularLayout.setVisibility(View.VISIBLE);
                    leagueStandingsTeamsLayout.setVisibility(View.GONE);
            }
        } else {
            // Layout is win-lose and not league standings
            winLoseRegularLayout.setVisibility(View.VISIBLE);
            leagueStandingsRegularLayout.setVisibility(View.GONE);
            leagueStandingsTeamsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates layout
        setContentView(R.layout.activity_win_lose_popup);

        bindViews();
        applyStandingsVisibility();
        fitWindowToWidth();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The window width becomes the display width in pixels, and the height keeps rootLayout's
     * layout-param value, so rootLayout must be bound first.
     */
    private void fitWindowToWidth() {
        ViewGroup.LayoutParams lp = rootLayout.getLayoutParams();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        getWindow().setLayout(width, lp.height);
    }

    @Override
    public void onClick(View v) {
        // Taps on the content area do nothing, so the popup stays open.
        if (v.getId() == contentLayout.getId()) {
            // No implementation
        } else if (v.getId() == rootLayout.getId() || v.getId() == okButton.getId()) {
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            // Closes through onBackPressed rather than finish(), so the activity's back handling
            // runs.
            onBackPressed();
        }
    }
}
