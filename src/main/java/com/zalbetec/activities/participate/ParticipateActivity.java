/*
 * Walks the user through a five-page prediction for one match and sends it to the server as a new,
 * global or random porra. onCreate resolves the match from the intent extras against the cached
 * matches of the week, builds the pager and, after the first layout, hands the team data to the
 * score, scorers and order pages. Those pages call back onScoreChanged, onScorersLoaded and
 * onPlayersLoaded, which store scores and scorers in fields and move the pager forward until
 * showOptions reveals the porra buttons. A button tap runs sendPrediction, which posts those
 * fields; on success openPorra starts the porra screen and finishes with RESULT_FIRST_USER.
 */
package com.zalbetec.activities.participate;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.zalbetec.activities.escenario.EscenarioPrincipalGlobalActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppFragmentActivity;

import app.adapter.ParticipateNavigationAdapter;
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
 * Taking part in a porra. The pages of ParticipateNavigationAdapter: the matches of the week
 * (MatchesFragment), then for the chosen match the full-time score, the half-time score, the goal
 * scorers and the order of the scorers. The pages report back through onScoreChanged,
 * onScorersLoaded and onPlayersLoaded; once the prediction is complete the user creates a porra
 * with it, joins the match's weekly global porra or a random porra, and the porra screen opens.
 *
 * Extras: none (the new-porra entry of MainActivity: the matches page), "matchID" (a match's
 * participate button, request 41) or "LOCAL_TEAM" and "VISITOR_TEAM" (team names, from the match
 * reminder push). Result RESULT_FIRST_USER once the prediction is stored.
 */
public class ParticipateActivity extends ImmersiveAppFragmentActivity implements View.OnClickListener {

    /**
     * Page indexes in the pager. They must match the order in which ParticipateNavigationAdapter
     * returns its fragments, because every cast of getItem below relies on that order.
     */
    private static final int PAGE_MATCHES = 0;
    private static final int PAGE_SCORE = 1;
    private static final int PAGE_HALF_SCORE = 2;
    private static final int PAGE_SCORERS = 3;
    private static final int PAGE_ORDER = 4;

    private ViewPager pager;
    private ParticipateNavigationAdapter pagesAdapter;
    private Button backButton;
    private Button scorersHelpButton;
    private RelativeLayout menuLayout;
    private TextView matchText;
    private LinearLayout optionsLayout;
    private EditText groupNameText;

    private RequestQueue requestQueue;
    /**
     * Set while a prediction request is in flight, so repeated taps on the porra buttons send only
     * one request; both listeners clear it.
     */
    private boolean sending = false;

    /**
     * The cached match object found by readMatch, and null when the screen opened on the matches
     * page; openPorra reads its category, league and date fields.
     */
    private JSONObject match;
    /**
     * Null means no match was chosen here, and several methods use that to tell the matches-only
     * mode from the prediction mode.
     */
    private String matchId;
    private String localName, visitorName;
    private int localId, visitorId, leagueId;

    /**
     * Prediction state, filled by the page callbacks and read by getParams when the request body
     * is built. playersScorers is the raw list from the scorers page; orderedScorers is the list
     * that is sent, in goal order when the order page was used.
     */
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
        optionsLayout = (LinearLayout) findViewById(R.id.lyParticipateOptions);
        groupNameText = (EditText) findViewById(R.id.etGroupName);
        scorersHelpButton = (Button) findViewById(R.id.btnScorersHelp);
        backButton.setOnClickListener(this);
        scorersHelpButton.setOnClickListener(this);
        scorersHelpButton.setVisibility(View.GONE);
        findViewById(R.id.btnCreatePorra).setOnClickListener(this);
        findViewById(R.id.btnGlobalPorra).setOnClickListener(this);
        findViewById(R.id.btnRandomPorra).setOnClickListener(this);
        optionsLayout.setVisibility(View.GONE);

        Intent intent = getIntent();
        // Either extra asks for a specific match, and with neither the screen shows only the
        // matches page. A requested match that is not in the cache closes the screen before any
        // page is built.
        boolean matchWanted = intent.hasExtra("matchID") || intent.hasExtra("LOCAL_TEAM");
        if (matchWanted && !readMatch(intent)) {
            Toast.makeText(this, R.string.error_match_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        pagesAdapter = new ParticipateNavigationAdapter(this, getSupportFragmentManager());
        // All five pages stay created, so each one can be filled before it is shown.
        pager.setOffscreenPageLimit(4);
        pager.setAdapter(pagesAdapter);
        // The help on picking scorers is offered on the scorers page.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                scorersHelpButton.setVisibility(position == PAGE_SCORERS ? View.VISIBLE : View.GONE);
            }
        });

        // Without a match the bar naming it is hidden and the pager stays on the matches page; the
        // team data below is needed only for a chosen match.
        if (matchId == null) {
            menuLayout.setVisibility(View.GONE);
            return;
        }
        matchText.setText(localName + " - " + visitorName);
        // Opens straight on the full-time score, without animation, skipping the matches page.
        pager.setCurrentItem(PAGE_SCORE, false);
        // The pages get their views during the first layout; the teams go in after it.
        pager.post(new Runnable() {
            @Override
            public void run() {
                // Both score pages are ScoreFragment instances; setHalfTime(true) tells the second
                // one that it is the half-time page.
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
        // An empty cache leaves the loop at once and the method returns false.
        JSONArray matches = MainActivity.getMatchesJson(this);
        for (int i = 0; i < matches.length(); i++) {
            JSONObject candidate = matches.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (candidate == null)
                continue;
            // With a matchID extra only the id is compared and the team names are ignored;
            // otherwise both LOCAL_TEAM and VISITOR_TEAM must be present and equal the cached
            // names. The first entry that matches wins.
            boolean found = wantedId != null ? wantedId.equals(candidate.optString("id"))
                    : wantedLocal != null && wantedLocal.equals(candidate.optString("localName"))
                    && wantedVisitor != null && wantedVisitor.equals(candidate.optString("visitorName"));
            if (found) {
                // optString and optInt give empty text or 0 for missing keys instead of throwing,
                // so a partial cache entry still fills every field.
                match = candidate;
                matchId = candidate.optString("id");
                localName = candidate.optString("localName");
                visitorName = candidate.optString("visitorName");
                localId = candidate.optInt("localID");
                visitorId = candidate.optInt("visitorID");
                leagueId = candidate.optInt("leagueID");
                return true;
            }
        }
        return false;
    }

    /**
     * Turns an id that is not a whole number into null instead of throwing: "17" gives 17, "17a"
     * gives null, and setMatch then receives null.
     */
    private Integer parseId(String id) {
        try {
            return Integer.valueOf(id);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Created on first use; onDestroy cancels its requests, stops it and clears the field.
     */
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
     * scorers, or to the porra choice straight away when no goal was predicted.
     */
    public void onScoreChanged(String local, String visitor, boolean accepted, boolean halfTime, boolean important) {
        if (matchId == null) {
            // Swiped to a score page before choosing a match.
            pager.setCurrentItem(PAGE_MATCHES);
            return;
        }
        // The strings come from the score page and must be whole numbers, because anything else
        // throws NumberFormatException here.
        int localValue = Integer.parseInt(local);
        int visitorValue = Integer.parseInt(visitor);
        // Every report is stored whether or not it is accepted, so getParams sends the last values
        // the pages reported.
        if (!halfTime) {
            localScore = localValue;
            visitorScore = visitorValue;
            if (accepted) {
                // The half-time page becomes current and is then capped: with a full-time 2-1 it
                // gets 2 and 1 as its highest scores.
                pager.setCurrentItem(PAGE_HALF_SCORE);
                ((ScoreFragment) pagesAdapter.getItem(PAGE_HALF_SCORE)).setMaxScores(localScore, visitorScore, true);
            }
        } else {
            localHalfScore = localValue;
            visitorHalfScore = visitorValue;
            if (accepted) {
                // A predicted 0-0 has no scorers to pick, so earlier scorer lists are cleared and
                // the scorers and order pages are skipped.
                if (localScore == 0 && visitorScore == 0) {
                    playersScorers = new JSONArray();
                    orderedScorers = new JSONArray();
                    showOptions();
                    return;
                }
                // The scorers page is told the full-time score and the half-time score before the
                // user picks scorers.
                PlayersScoreFragment scorers = (PlayersScoreFragment) pagesAdapter.getItem(PAGE_SCORERS);
                pager.setCurrentItem(PAGE_SCORERS);
                scorers.updateScore(localScore, visitorScore, true);
                scorers.setHalfScore(localHalfScore, visitorHalfScore);
            }
        }
    }

    /**
     * The scorers page is done. With two or more goals by different scorers the order page comes
     * next; otherwise there is no order to choose and the porra choice follows. Null means no
     * scorers (a 0-0).
     */
    public void onScorersLoaded(JSONArray scorers, ArrayList<MatchPlayer> players) {
        // Null inputs become empty collections, so the loop and getParams never see null.
        // orderedScorers starts as the unsorted list, which is what is sent when the order page is
        // skipped.
        playersScorers = scorers != null ? scorers : new JSONArray();
        scorerPlayers = players != null ? players : new ArrayList<MatchPlayer>();
        orderedScorers = playersScorers;

        // Only neighbouring entries are compared, and the loop ends at the first difference:
        // ["a","a","b"] gives true at i = 2, while ["a","a"] stays false.
        boolean differentScorers = false;
        for (int i = 1; i < playersScorers.length() && !differentScorers; i++)
            differentScorers = !playersScorers.optString(i).equals(playersScorers.optString(i - 1));

        // Both conditions are needed. With 2-1 and scorers [x, y, x] the order page opens; with
        // 1-0, or with [x, x], the order is already fixed and the porra choice appears.
        if (differentScorers && localScore + visitorScore > 1) {
            ScorersOrderFragment order = (ScorersOrderFragment) pagesAdapter.getItem(PAGE_ORDER);
            pager.setCurrentItem(PAGE_ORDER);
            order.setFullTimeScore(localScore, visitorScore);
            order.setHalfTimeScore(localHalfScore, visitorHalfScore);
            // The order page is filled after it is made current; setOrder receives the scorer list
            // and setScorers the player objects.
            order.setOrder(playersScorers);
            order.setScorers(scorerPlayers, false);
        } else {
            showOptions();
        }
    }

    /**
     * The order page gives the scorers in goal order. An automatic answer (at most one goal)
     * only keeps them; the user's OK completes the prediction.
     */
    public void onPlayersLoaded(JSONArray ordered, boolean automatic) {
        // Only replaces the list that is sent; the scores and the raw scorer list stay as they
        // were.
        orderedScorers = ordered;
        if (!automatic)
            showOptions();
    }

    /**
     * The full-time score changed after scorers were picked: they and their order are chosen
     * again.
     */
    public void resetPlayersAndOrderSections() {
        // Clears all three scorer fields and hides the porra buttons. A prediction whose scorers
        // no longer fit the new score then can't be sent until the pages are walked again.
        playersScorers = new JSONArray();
        orderedScorers = new JSONArray();
        scorerPlayers = new ArrayList<>();
        optionsLayout.setVisibility(View.GONE);
        ((ScorersOrderFragment) pagesAdapter.getItem(PAGE_ORDER)).clearSelection();
    }

    /**
     * The prediction is complete: the user picks the porra it goes to.
     */
    private void showOptions() {
        // Making the options visible is what exposes the create, global and random buttons handled
        // in onClick.
        optionsLayout.setVisibility(View.VISIBLE);
        SoundPlayer.playSound(getApplicationContext(), R.raw.btn_ok);
    }

    /**
     * Sends the prediction to create a porra, join the weekly global porra or join a random one.
     * "error" "0" is fine; "1", "2" and "3" mean the session is no longer valid; "4" the match
     * has started, "5" no group name, "6" the user is already in that porra.
     */
    private void sendPrediction(String baseUrl, final String groupName) {
        if (sending)
            return;
        // Set before the request is queued. Both listeners clear it, so a failed send can be tried
        // again.
        sending = true;
        AppDatabase db = new AppDatabase(this);
        // The URL is the base URL of the chosen action followed by the user id and token from the
        // local database, joined by a slash.
        String[] idAndToken = db.getUserIdAndToken();
        String url = baseUrl + idAndToken[0] + "/" + idAndToken[1];

        // The request is a POST whose form parameters come from getParams below. Volley calls
        // getParams when it builds the body, so the field values at that moment are what is sent.
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        sending = false;
                        try {
                            JSONObject json = new JSONObject(response);
                            String error = json.getString("error");
                            // On "0" porraID is required, and a missing one throws into the catch
                            // below; the porra object is optional.
                            if (error.equals("0")) {
                                openPorra(json.getString("porraID"), json.optJSONObject("porra"));
                            } else if (error.equals("1") || error.equals("2") || error.equals("3")) {
                                // An invalid session clears the task and restarts at InitActivity
                                // with LOGOUT set.
                                Intent intent = new Intent(ParticipateActivity.this, InitActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("LOGOUT", true);
                                startActivity(intent);
                                finish();
                            } else if (error.equals("5")) {
                                Toast.makeText(ParticipateActivity.this, R.string.error_group_name_empty, Toast.LENGTH_SHORT).show();
                            } else if (error.equals("6")) {
                                Toast.makeText(ParticipateActivity.this, R.string.error_already_in_porra, Toast.LENGTH_SHORT).show();
                            } else {
                                // Any other code, "4" included, gives the general participation
                                // error.
                                Toast.makeText(ParticipateActivity.this, R.string.error_participate, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // An unreadable reply is only logged. sending is already cleared, so
                            // the user can tap again.
                            Log.e("ParticipateActivity", "Bad participate reply", e);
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
                // groupName is sent only for a new porra; the global and random buttons pass null,
                // which leaves it out.
                if (groupName != null)
                    params.put("groupName", groupName);
                params.put("localScore", Integer.toString(localScore));
                params.put("visitorScore", Integer.toString(visitorScore));
                params.put("localScoreHalf", Integer.toString(localHalfScore));
                params.put("visitorScoreHalf", Integer.toString(visitorHalfScore));
                // The scorers go as JSON array text, in goal order when the order page was used.
                params.put("playersScorers", orderedScorers.toString());
                return params;
            }
        };
        // A 30 second timeout with no retry, so a slow reply ends in the error listener instead of
        // a second POST.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
        request.setShouldCache(false);
        getRequestQueue().add(request);
    }

    /**
     * The prediction is stored: the main list is made due, so it shows the porra on return, and
     * the porra screen opens on it.
     */
    private void openPorra(String porraId, JSONObject porra) {
        SoundPlayer.playSound(getApplicationContext(), R.raw.btn_ok);
        new AppDatabase(this).resetUrlDate("mainMenuCompiled");
        // The porra screen gets the porra JSON when the reply has one, plus the match data;
        // categoryID, league, category and the date come from the cached match object.
        Intent intent = new Intent(this, EscenarioPrincipalGlobalActivity.class);
        if (porra != null)
            intent.putExtra("PORRA", porra.toString());
        intent.putExtra("FIRST_USE", true);
        intent.putExtra("porraID", porraId);
        intent.putExtra("matchID", matchId);
        intent.putExtra("localName", localName);
        intent.putExtra("visitorName", visitorName);
        intent.putExtra("localID", localId);
        intent.putExtra("visitorID", visitorId);
        intent.putExtra("categoryID", match.optString("categoryID"));
        intent.putExtra("league", match.optString("league"));
        intent.putExtra("category", match.optString("category"));
        intent.putExtra("dateFull", match.optString("date"));
        if (porra != null)
            intent.putExtra("groupName", porra.optString("groupName"));
        startActivity(intent);
        // This result tells a caller that started this screen with request 41 that the prediction
        // is stored; see onActivityResult.
        setResult(RESULT_FIRST_USER);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A match picked on the matches page was predicted in its own participate screen.
        if (requestCode == 41 && resultCode == RESULT_FIRST_USER) {
            // The result is passed up, so a chain of participate screens closes back to its first
            // caller.
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the porra choice, then walks the pages backwards before leaving the screen.
        if (optionsLayout != null && optionsLayout.getVisibility() == View.VISIBLE) {
            optionsLayout.setVisibility(View.GONE);
            return;
        }
        // Pages before the first one are not walked to. With a match the score page is first, so
        // back never returns to the matches page: on the order page (4) back goes to 3, and on
        // page 1 it leaves the screen.
        int page = pager == null ? 0 : pager.getCurrentItem();
        int first = matchId == null ? PAGE_MATCHES : PAGE_SCORE;
        if (page > first) {
            pager.setCurrentItem(page - 1);
            return;
        }
        SoundPlayer.playSound(this, R.raw.popup_out);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by view id. The three porra buttons are matched by resource id,
        // since they are not kept in fields.
        int id = v.getId();
        if (id == backButton.getId()) {
            onBackPressed();
        } else if (id == scorersHelpButton.getId()) {
            ((PlayersScoreFragment) pagesAdapter.getItem(PAGE_SCORERS)).openScorersHelp();
        } else if (id == R.id.btnCreatePorra) {
            SoundPlayer.playSound(this, R.raw.btn_generico);
            // The typed group name is trimmed before it is sent, and it may be empty.
            sendPrediction(AppUrls.getCreateUrl(), groupNameText.getText().toString().trim());
        } else if (id == R.id.btnGlobalPorra) {
            SoundPlayer.playSound(this, R.raw.btn_generico);
            sendPrediction(AppUrls.getJoinGlobalPorraUrl(), null);
        } else if (id == R.id.btnRandomPorra) {
            SoundPlayer.playSound(this, R.raw.btn_generico);
            sendPrediction(AppUrls.getRandomPorraUrl(), null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every pending request so no listener runs on the destroyed screen, then stops
        // the queue.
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
}
