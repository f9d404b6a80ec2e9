/*
 * Shows the user's position in seven league group rankings for the current and the previous week,
 * and closes itself when no position changed. onCreate calls bindViews, readUserRanks and
 * startAnimations in that order. The views and the key-to-view maps must exist before the
 * userRanks JSON extra is applied, and readUserRanks may already finish the activity before the
 * animations start. Every close goes through finishOnce, which returns RESULT_CANCELED.
 */
package com.zalbetec.activities.popup;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.util.IconResources;
import app.util.SoundPlayer;

import java.util.HashMap;

import app.anim.AnimationHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingChangesWeek extends ImmersiveAppActivity implements View.OnClickListener {

    private RelativeLayout okButton;
    /**
     * Current-week position per league key, filled by the first fillRankings call and compared
     * against by the second.
     */
    private HashMap<String, Integer> positions;
    /**
     * League key to last-week view; currentViews holds the same seven keys for this week.
     */
    private HashMap<String, TextView> lastWeekViews;
    private HashMap<String, TextView> currentViews;

    // Groups_popup
    private View groupsPopup;

    private TextView titleView;
    private View lastArrow;
    private View currentArrow;
    private TextView lastArrowText;
    private TextView currentArrowText;

    private LinearLayout leaguesLayout;

    /**
     * JSON field read from each league entry: group_scorers when the scorers extra is true, group
     * otherwise.
     */
    private String rankingMode;
    /**
     * Guards finishOnce so setResult and finish run at most once, even if a tap follows the
     * automatic close.
     */
    boolean resultPending = true;

    private void finishOnce() {
        if (resultPending) {
            resultPending = false;
            // The result is always cancelled, so no data goes back to the caller.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Looks up all views, builds the two key-to-view maps and shows every league at position 0,
     * displayed as 1, until rankings arrive; the arrows stay hidden until startAnimations reveals
     * them.
     */
    private void bindViews(){
        okButton = (RelativeLayout) findViewById(R.id.btnOk);
        // btnOk may be absent from the layout; when it is present, its clicks close the popup
        // through onClick's id check.
        if (okButton != null) okButton.setOnClickListener(this);

        positions = new HashMap<>();
        currentViews = new HashMap<>();
        lastWeekViews = new HashMap<>();

        currentViews.put("32", (TextView) findViewById(R.id.tvGroupSp));
        currentViews.put("7", (TextView) findViewById(R.id.tvGroupFr));
        currentViews.put("1", (TextView) findViewById(R.id.tvGroupEn));
        currentViews.put("30", (TextView) findViewById(R.id.tvGroupGer));
        currentViews.put("31", (TextView) findViewById(R.id.tvGroupIt));
        currentViews.put("86", (TextView) findViewById(R.id.tvGroupUk));
        currentViews.put("EUR1", (TextView) findViewById(R.id.tvGroupEu));

        lastWeekViews.put("32", (TextView) findViewById(R.id.tvGroupSp_lastWeek));
        lastWeekViews.put("7", (TextView) findViewById(R.id.tvGroupFr_lastWeek));
        lastWeekViews.put("1", (TextView) findViewById(R.id.tvGroupEn_lastWeek));
        lastWeekViews.put("30", (TextView) findViewById(R.id.tvGroupGer_lastWeek));
        lastWeekViews.put("31", (TextView) findViewById(R.id.tvGroupIt_lastWeek));
        lastWeekViews.put("86", (TextView) findViewById(R.id.tvGroupUk_lastWeek));
        lastWeekViews.put("EUR1", (TextView) findViewById(R.id.tvGroupEu_lastWeek));

        setPosition(currentViews.get("32"), 0);
        setPosition(currentViews.get("1"), 0);
        setPosition(currentViews.get("7"), 0);
        setPosition(currentViews.get("EUR1"), 0);
        setPosition(currentViews.get("30"), 0);
        setPosition(currentViews.get("31"), 0);
        setPosition(currentViews.get("86"), 0);

        setPosition(lastWeekViews.get("32"), 0);
        setPosition(lastWeekViews.get("1"), 0);
        setPosition(lastWeekViews.get("7"), 0);
        setPosition(lastWeekViews.get("EUR1"), 0);
        setPosition(lastWeekViews.get("30"), 0);
        setPosition(lastWeekViews.get("31"), 0);
        setPosition(lastWeekViews.get("86"), 0);

        currentArrowText = (TextView) findViewById(R.id.tvArrowCurrent);
        lastArrowText = (TextView) findViewById(R.id.tvArrowLast);
        lastArrow = findViewById(R.id.lyArrowLast);
        currentArrow = findViewById(R.id.lyArrowCurrent);
        lastArrow.setVisibility(View.GONE);
        currentArrow.setVisibility(View.GONE);

        groupsPopup = findViewById(R.id.rlGroupsPopup);
        groupsPopup.setOnClickListener(this);

        leaguesLayout = (LinearLayout) findViewById(R.id.lyLeagues);
        titleView = (TextView) findViewById(R.id.tvTitle);

        leaguesLayout.setOnClickListener(this);
        titleView.setOnClickListener(this);
    }

    private void readUserRanks(){
        // Load user rankings
        Intent intent = getIntent();
        // Stays false when userRanks is missing or not valid JSON, which closes the popup as well.
        boolean anyRankingLoaded = false;
        if(intent.getBooleanExtra("scorers", false)){
            rankingMode = "group_scorers";
        }else{
            rankingMode = "group";
        }

        String userRanks = intent.getStringExtra("userRanks");
        if(userRanks != null) {
            try {
                JSONObject jRanks = new JSONObject(userRanks);

                // The current week must be filled first so that positions holds this week's
                // values; only the last-week call's result decides whether anything changed.
                fillRankings(jRanks, "rankingsUser", currentViews);

                anyRankingLoaded = fillRankings(jRanks, "rankingsUser_lastWeek", lastWeekViews);

            } catch (JSONException e) {
            }
        }

        // There are no changes. Close automatically
        if(!anyRankingLoaded) finishOnce();
    }

    /**
     * Applies each league entry under key to its view and returns true when a value differs from
     * the one already in positions; the first value seen for a league is stored instead. Example:
     * current group 4 and last week 2 for the same key store 4 and then report a change, showing 5
     * and 3.
     */
    private boolean fillRankings(JSONObject jRanks, String key,
                                 HashMap<String, TextView> map) {
        JSONObject rankings;
        JSONArray rankingNames;
        JSONObject ranking;
        boolean changedPosition = false;
        try {
            rankings = jRanks.getJSONObject(key);
            rankingNames = rankings.names();
            // An empty rankings object has null names and counts as no change.
            if (rankingNames == null) return changedPosition;
            int length = rankingNames.length();
            for (int i = 0; i < length; i++) {
                try{
                    String name = rankingNames.getString(i);

                    if (map != null) {
                        // Keys without a view are skipped and never enter positions.
                        TextView positionView = map.get(name);
                        if (positionView != null){
                            // A malformed entry throws and skips only that league; a missing key
                            // object makes the whole method return false.
                            ranking = rankings.getJSONObject(name);
                            int mode = ranking.getInt(rankingMode);

                            Integer previousPos = positions.get(name);
                            if (previousPos == null) {
                                positions.put(name, mode);
                            } else if (previousPos != mode) {
                                // previousPos is unboxed for the comparison above, so it is by
                                // value; a league seen only in the second call is stored, not
                                // counted as a change.
                                changedPosition = true;
                            }

                            setPosition(map.get(name), mode);
                        }

                    }

                } catch (Exception e) {
                }

            }

        } catch (JSONException e) {
        }

        return changedPosition;
    }

    private void applyTypeface(){
        try
        {
            // A missing font asset only logs, and the arrow labels keep their default typeface.
            Typeface typeface = Typeface.createFromAsset(getAssets(),
                    "fonts/Dimbo-Regular.ttf");
            currentArrowText.setTypeface(typeface);
            lastArrowText.setTypeface(typeface);

        }catch (Exception e){
            Log.e("Typeface", "Exc. caught");
        }
    }

    private void setPosition(TextView positionView, int index) {
        // Negative indexes show as position 1; index 2, for example, shows "3" on the icon for
        // index 2.
        if (index < 0) index = 0;
        if (positionView != null) {
            int background = IconResources
                    .getTournamentRankingIcon(index);
            positionView.setBackgroundResource(background);
            positionView.setText(Integer.toString(index + 1));
        }
    }

    private void startAnimations(){
        // Start title animation
        titleView.startAnimation(
                AnimationHelper.titleAnimation(900, 100, titleView));

        // Each league row starts invisible and gets the even or odd animation by its index in
        // lyLeagues.
        int count = leaguesLayout.getChildCount();
        for(int i = 0; i < count; ++i) {

            View child = leaguesLayout.getChildAt(i);
            child.setVisibility(View.INVISIBLE);
            if (i%2 == 0) {
                child.startAnimation(AnimationHelper.evenItemAnimation(900, 900, child));
            } else {
                child.startAnimation(AnimationHelper.oddItemAnimation(900, 900, child));
            }
        }

        AnimationHelper.animateArrow(lastArrowText);

        applyTypeface();

        // The handler posts to the thread running onCreate; after 1800 ms both arrows appear with
        // their week labels.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lastArrow.setVisibility(View.VISIBLE);
                currentArrow.setVisibility(View.VISIBLE);
                currentArrowText.setText(R.string.current_week);
                lastArrowText.setText(R.string.last_week);
            }
        }, 1800);
    }

    @Override
    public void onClick(View v) {
        // Only the popup background and btnOk close the activity, with the button sound played
        // first.
        if (v.getId() == groupsPopup.getId() || v.getId() == R.id.btnOk) {
            SoundPlayer.playSound(this, R.raw.btn_ok);
            finishOnce();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking_changes_week);

        bindViews();
        readUserRanks();
        startAnimations();
    }
}
