/*
 * Shows the statistics of one match as a list of home and away values taken from intent extras.
 * onCreate inflates the layout, then setupViews binds the views and an adapter over statRows, and
 * then readIntentExtras sets the team names, shows the minute only when one is given, and parses
 * the "stats" JSON string. populateStats fills statRows through addStat, one row for each known
 * statistic found as an object with integer "local" and "visitor" values. The screen closes itself
 * when the JSON is null or fewer than two rows are found.
 */
package com.zalbetec.activities.matches;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import java.util.ArrayList;

import app.game.model.MatchStats;
import app.matches.adapters.StatsMatchAdapter;
import app.util.BitmapUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * Show the statistics of a match (shots, cards, free kicks,...)
 * of a real football match received in a JSON format.
 */
public class StatsMatchActivity extends ImmersiveAppActivity {

  private TextView localNameView, visitorNameView, minuteView;
  private RelativeLayout contentLayout, statsLayout, okButton;
  private ListView statsList;
  private StatsMatchAdapter statsAdapter;
  private ArrayList<MatchStats> statRows;

  /**
   * Must run before readIntentExtras, because it creates minuteView, statRows and the adapter that
   * the extras fill.
   */
  private void setupViews() {
    contentLayout = (RelativeLayout) findViewById(R.id.rlStatsContent);
    statsLayout = (RelativeLayout) findViewById(R.id.lyStats);
    Resources res = getResources();
    statsLayout.setBackground(new BitmapDrawable(res,
            BitmapUtils.loadBitmap(res, R.drawable.main_bg_green_circle_to_black_from_top)));
    statsLayout.setVisibility(View.VISIBLE);
    okButton = (RelativeLayout) findViewById(R.id.btnOkStats);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    localNameView = (TextView) findViewById(R.id.tvLocalNameStats);
    minuteView = (TextView) findViewById(R.id.tvMinute);
    // The minute is hidden by default and shown only when the intent carries a non-empty "minute"
    // extra.
    minuteView.setVisibility(View.GONE);
    visitorNameView = (TextView) findViewById(R.id.tvVisitorNameStats);
    statsList = (ListView) findViewById(R.id.lvStats);
    statRows = new ArrayList<MatchStats>();
    statsAdapter = new StatsMatchAdapter(this, statRows);
    statsList.setAdapter(statsAdapter);
  }

  private void readIntentExtras(Intent i) {
    String statsString, minute;
    minute = i.getStringExtra("minute");
    if (minute != null && ! minute.equals("")) {
      minuteView.setText(minute);
      minuteView.setVisibility(View.VISIBLE);
    }
    String localName = i.getStringExtra("localName");
    String visitorName = i.getStringExtra("visitorName");
    localNameView.setText(localName);
    visitorNameView.setText(visitorName);
    statsString = i.getStringExtra("stats");
    // If "stats" is missing or is not valid JSON, no rows are added and the list stays empty
    // without closing the screen.
    if (statsString != null) {
      try {
        JSONObject statistics = new JSONObject(statsString);
        populateStats(statistics);
      } catch (JSONException e) {
      }
    }
  }

  /**
   * Adds one row and returns true when jsonKey holds an object with integer "local" and "visitor"
   * values. For example, {"fouls":{"local":12,"visitor":9}} yields a row 12 / 9 labelled with the
   * text of R.string.stats_match_9. A missing key or a non-integer value adds nothing and returns
   * false.
   */
  public boolean addStat(JSONObject jsonObject, String jsonKey, int textId) {
    boolean success = false;
    try {
      JSONObject child = jsonObject.getJSONObject(jsonKey);
      Integer valueLocal = child.getInt("local"),
          valueVisitor = child.getInt("visitor");
      statRows.add(new MatchStats(valueLocal, valueVisitor, getString(textId)));
      success = true;
    } catch (JSONException ignore) {
    }
    return (success);
  }

  /**
   * Rows appear in the order of these calls. Keys absent from the JSON are skipped, so the list
   * shows only the statistics that were sent.
   */
  public void populateStats(JSONObject jsonObject) {
    if (statRows == null) {
      statRows = new ArrayList<MatchStats>();
    }
    // Cleared in place so the adapter, which holds this list, sees the change.
    statRows.clear();
    if (jsonObject == null) {
      finish();
      return;
    }
    addStat(jsonObject, "ballPossession", R.string.stats_match_1);
    addStat(jsonObject, "shotsOnGoal", R.string.stats_match_2);
    addStat(jsonObject, "shotsOffGoal", R.string.stats_match_3);
    addStat(jsonObject, "freeKicks", R.string.stats_match_4);
    addStat(jsonObject, "cornerKicks", R.string.stats_match_5);
    addStat(jsonObject, "offsides", R.string.stats_match_6);
    addStat(jsonObject, "throwIns", R.string.stats_match_7);
    addStat(jsonObject, "goalkeeperSaves", R.string.stats_match_8);
    addStat(jsonObject, "fouls", R.string.stats_match_9);
    addStat(jsonObject, "yellowCards", R.string.stats_match_10);
    addStat(jsonObject, "redCards", R.string.stats_match_11);
    // With fewer than two rows, for example when only ballPossession is present, the screen is
    // closed through onBackPressed.
    if (statRows.size() < 2) {
      onBackPressed();
    }
    statsAdapter.notifyDataSetChanged();
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // make the volume keys modify the music stream when the
    // activity is active
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    setContentView(R.layout.activity_stats_match);
    setupViews();
    // The intent extras are read only once, here, after the views exist.
    readIntentExtras(getIntent());
  }

}
