package com.zalbetec.activities.participate;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zalbetec.R;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppFragmentActivity;

import app.db.AppDatabase;
import app.limits.AppUrls;
import app.matches.PlayersScoreFragment;
import app.matches.ScoreFragment;
import app.matches.ScorersOrderFragment;
import app.model.MatchPlayer;
import app.util.SoundPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prediction for one match of the week: full-time score, half-time score, goal scorers and the
 * order of the scorers, one page each. The pages report back through onScoreChanged,
 * onScorersLoaded and onPlayersLoaded; once the prediction is complete it is sent to join the
 * match's global porra.
 *
 * Extras: "matchID" (from the matches lists, request 41) or "LOCAL_TEAM" and "VISITOR_TEAM" (team
 * names, from the match reminder push). Result RESULT_FIRST_USER once the prediction is stored.
 */
public class ParticipateActivity extends ImmersiveAppFragmentActivity implements View.OnClickListener {

    private static final int PAGE_SCORE = 0;
    private static final int PAGE_HALF_SCORE = 1;
    private static final int PAGE_SCORERS = 2;
    private static final int PAGE_ORDER = 3;

    private ViewPager pager;
    private PagesAdapter pagesAdapter;
    private Button backButton;
    private RelativeLayout menuLayout;
    private TextView matchText;

    private RequestQueue requestQueue;
    private boolean sending = false;

    private String matchId;
    private String localName, visitorName;
    private int localId, visitorId, leagueId;

    private int localScore = 0, visitorScore = 0, localHalfScore = 0, visitorHalfScore = 0;
    private JSONArray playersScorers = new JSONArray();
    private JSONArray orderedScorers = new JSONArray();
    private ArrayList<MatchPlayer> scorerPlayers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_participate);

        backButton = (Button) findViewById(R.id.btnBack);
        menuLayout = (RelativeLayout) findViewById(R.id.rlMenu);
        matchText = (TextView) findViewById(R.id.tvMatch);
        pager = (ViewPager) findViewById(R.id.vpParticipate);
        backButton.setOnClickListener(this);

        if (!readMatch(getIntent())) {
            Toast.makeText(this, R.string.error_match_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        matchText.setText(localName + " - " + visitorName);

        pagesAdapter = new PagesAdapter(getSupportFragmentManager());
        // All four pages stay created, so each one can be filled before it is shown.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(pagesAdapter);

        // The pages get their views during the first layout; the teams go in after it.
        pager.post(new Runnable() {
            @Override
            public void run() {
                ScoreFragment fullTime = (ScoreFragment) pagesAdapter.getItem(PAGE_SCORE);
                fullTime.setTeams(localName, visitorName, localId, visitorId, leagueId);
                ScoreFragment halfTime = (ScoreFragment) pagesAdapter.getItem(PAGE_HALF_SCORE);
                halfTime.setHalfTime(true);
                halfTime.setTeams(localName, visitorName, localId, visitorId, leagueId);
                ((PlayersScoreFragment) pagesAdapter.getItem(PAGE_SCORERS)).setMatch(localName, visitorName, localId, visitorId, parseId(matchId));
                ((ScorersOrderFragment) pagesAdapter.getItem(PAGE_ORDER)).setTeamNames(localName, visitorName, localId, visitorId, null);
            }
        });
    }

    /**
     * Finds the match in the cached matches of the week, by id or else by the two team names.
     */
    private boolean readMatch(Intent intent) {
        String wantedId = intent.getStringExtra("matchID");
        String wantedLocal = intent.getStringExtra("LOCAL_TEAM");
        String wantedVisitor = intent.getStringExtra("VISITOR_TEAM");
        JSONArray matches = MainActivity.getMatchesJson(this);
        for (int i = 0; i < matches.length(); i++) {
            JSONObject match = matches.optJSONObject(i);
            if (match == null)
                continue;
            boolean found = wantedId != null ? wantedId.equals(match.optString("id"))
                    : wantedLocal != null && wantedLocal.equals(match.optString("localName"))
                    && wantedVisitor != null && wantedVisitor.equals(match.optString("visitorName"));
            if (found) {
                matchId = match.optString("id");
                localName = match.optString("localName");
                visitorName = match.optString("visitorName");
                localId = match.optInt("localID");
                visitorId = match.optInt("visitorID");
                leagueId = match.optInt("leagueID");
                return true;
            }
        }
        return false;
    }

    private Integer parseId(String id) {
        try {
            return Integer.valueOf(id);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(this);
        return requestQueue;
    }

    /**
     * Shows or hides the bar over the pages that names the match (View.VISIBLE, View.GONE...).
     */
    public void setMenuVisibility(int visibility) {
        menuLayout.setVisibility(visibility);
    }

    /**
     * A score page changed or accepted its score. Accepting the full-time score moves on to the
     * half-time page, whose scores cannot go over it; accepting the half-time score moves on to the
     * scorers, or sends the prediction straight away when no goal was predicted.
     */
    public void onScoreChanged(String local, String visitor, boolean accepted, boolean halfTime, boolean important) {
        int localValue = Integer.parseInt(local);
        int visitorValue = Integer.parseInt(visitor);
        if (!halfTime) {
            localScore = localValue;
            visitorScore = visitorValue;
            if (accepted) {
                pager.setCurrentItem(PAGE_HALF_SCORE);
                ((ScoreFragment) pagesAdapter.getItem(PAGE_HALF_SCORE)).setMaxScores(localScore, visitorScore, true);
            }
        } else {
            localHalfScore = localValue;
            visitorHalfScore = visitorValue;
            if (accepted) {
                if (localScore == 0 && visitorScore == 0) {
                    sendPrediction();
                    return;
                }
                PlayersScoreFragment scorers = (PlayersScoreFragment) pagesAdapter.getItem(PAGE_SCORERS);
                pager.setCurrentItem(PAGE_SCORERS);
                scorers.updateScore(localScore, visitorScore, true);
                scorers.setHalfScore(localHalfScore, visitorHalfScore);
            }
        }
    }

    /**
     * The scorers page is done. With two or more goals by different scorers the order page comes
     * next; otherwise there is no order to choose and the prediction is sent. Null means no
     * scorers (a 0-0).
     */
    public void onScorersLoaded(JSONArray scorers, ArrayList<MatchPlayer> players) {
        playersScorers = scorers != null ? scorers : new JSONArray();
        scorerPlayers = players != null ? players : new ArrayList<MatchPlayer>();
        orderedScorers = playersScorers;

        boolean differentScorers = false;
        for (int i = 1; i < playersScorers.length() && !differentScorers; i++)
            differentScorers = !playersScorers.optString(i).equals(playersScorers.optString(i - 1));

        if (differentScorers && localScore + visitorScore > 1) {
            ScorersOrderFragment order = (ScorersOrderFragment) pagesAdapter.getItem(PAGE_ORDER);
            pager.setCurrentItem(PAGE_ORDER);
            order.setFullTimeScore(localScore, visitorScore);
            order.setHalfTimeScore(localHalfScore, visitorHalfScore);
            order.setOrder(playersScorers);
            order.setScorers(scorerPlayers, false);
        } else {
            sendPrediction();
        }
    }

    /**
     * The order page gives the scorers in goal order. An automatic answer (at most one goal)
     * only keeps them; the user's OK sends the prediction.
     */
    public void onPlayersLoaded(JSONArray ordered, boolean automatic) {
        orderedScorers = ordered;
        if (!automatic)
            sendPrediction();
    }

    /**
     * The full-time score changed after scorers were picked: they and their order are chosen
     * again.
     */
    public void resetPlayersAndOrderSections() {
        playersScorers = new JSONArray();
        orderedScorers = new JSONArray();
        scorerPlayers = new ArrayList<>();
        ((ScorersOrderFragment) pagesAdapter.getItem(PAGE_ORDER)).clearSelection();
    }

    /**
     * Joins the match's global porra with the prediction. "error" "0" is fine; "1", "2" and "3"
     * mean the session is no longer valid.
     */
    private void sendPrediction() {
        if (sending)
            return;
        sending = true;
        AppDatabase db = new AppDatabase(this);
        String[] idAndToken = db.getUserIdAndToken();
        String url = AppUrls.getJoinGlobalPorraUrl() + idAndToken[0] + "/" + idAndToken[1];

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        sending = false;
                        try {
                            JSONObject json = new JSONObject(response);
                            String error = json.getString("error");
                            if (error.equals("0")) {
                                SoundPlayer.playSound(getApplicationContext(), R.raw.btn_ok);
                                MainActivity.needsRefresh = true;
                                setResult(RESULT_FIRST_USER);
                                finish();
                            } else if (error.equals("1") || error.equals("2") || error.equals("3")) {
                                Intent intent = new Intent(ParticipateActivity.this, InitActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("LOGOUT", true);
                                startActivity(intent);
                                finish();
                            } else {
                                Toast.makeText(ParticipateActivity.this, R.string.error_participate, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Log.e("ParticipateActivity", "Bad join reply", e);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        sending = false;
                        Toast.makeText(ParticipateActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("matchID", matchId);
                params.put("localScore", Integer.toString(localScore));
                params.put("visitorScore", Integer.toString(visitorScore));
                params.put("localScoreHalf", Integer.toString(localHalfScore));
                params.put("visitorScoreHalf", Integer.toString(visitorHalfScore));
                params.put("playersScorers", orderedScorers.toString());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
        request.setShouldCache(false);
        getRequestQueue().add(request);
    }

    @Override
    public void onBackPressed() {
        // Back walks the pages backwards before leaving the screen.
        int page = pager == null ? 0 : pager.getCurrentItem();
        if (page > PAGE_SCORE) {
            pager.setCurrentItem(page - 1);
            return;
        }
        SoundPlayer.playSound(this, R.raw.popup_out);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backButton.getId()) {
            onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            requestQueue.stop();
            requestQueue = null;
        }
    }

    /**
     * The four pages, created once, each with PARENT 0 so that it reports to this activity.
     */
    private static class PagesAdapter extends FragmentStatePagerAdapter {
        private final Fragment[] pages;

        PagesAdapter(FragmentManager fm) {
            super(fm);
            pages = new Fragment[] { new ScoreFragment(), new ScoreFragment(), new PlayersScoreFragment(), new ScorersOrderFragment() };
            for (Fragment page : pages) {
                Bundle args = new Bundle();
                args.putInt("PARENT", 0);
                page.setArguments(args);
            }
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Fragment getItem(int position) {
            return pages[position];
        }
    }
}
