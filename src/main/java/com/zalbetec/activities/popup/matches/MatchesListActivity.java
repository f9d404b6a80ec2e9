/*
 * Loads one participant's matches for a ranking week and shows them in a ListView. onCreate reads
 * the extras and sends a single POST. The reply is checked for session errors, and a good one is
 * parsed into Lineup rows that are sorted and handed to MatchesWeekAdapter through the shared
 * list. The activity owns its own Volley queue, and onDestroy cancels and stops it.
 */
package com.zalbetec.activities.popup.matches;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zalbetec.R;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;
import com.zalbetec.utilities.customlayouts.LoadingDialog;

import app.db.AppDatabase;
import app.game.model.Lineup;
import app.limits.AppUrls;
import app.matches.adapters.MatchesWeekAdapter;
import app.util.DateUtils2;
import app.util.IconResources;
import app.util.SoundPlayer;
import app.util.TeamNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The matches of a ranking's week for one participant (a winner row of RankingAdapter), each
 * with the real score, the participant's prediction and the points it gave.
 *
 * Extras: "userID", "leagueID", "last" (last week), "scorers" (scorers ranking) and "date" (when
 * the ranking was last updated, epoch millis).
 */
public class MatchesListActivity extends ImmersiveAppActivity implements View.OnClickListener {

    private Button backButton;
    private TextView titleText;
    private RelativeLayout noDataLayout;
    private ListView matchesList;

    /**
     * The same list object is given to the adapter, so it is only cleared and refilled in place
     * and then followed by notifyDataSetChanged. Replacing it would leave the adapter showing the
     * old list.
     */
    private final ArrayList<Lineup> matches = new ArrayList<>();
    private MatchesWeekAdapter adapter;
    private LoadingDialog loadingDialog;
    /**
     * Created in onCreate and set back to null in onDestroy. It stays null when the activity
     * finishes early for lack of a userID.
     */
    private RequestQueue requestQueue;

    private String userId, leagueId;
    private boolean lastWeek, scorers;
    private long date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matches_list);

        backButton = (Button) findViewById(R.id.btnBack);
        titleText = (TextView) findViewById(R.id.tvTitle);
        noDataLayout = (RelativeLayout) findViewById(R.id.rlNoData);
        matchesList = (ListView) findViewById(R.id.lvMatches);
        backButton.setOnClickListener(this);
        // Kept hidden until parsing finishes, so an empty message never shows while data is
        // loading.
        noDataLayout.setVisibility(View.GONE);

        Intent intent = getIntent();
        userId = intent.getStringExtra("userID");
        leagueId = intent.getStringExtra("leagueID");
        lastWeek = intent.getBooleanExtra("last", false);
        scorers = intent.getBooleanExtra("scorers", false);
        // Without a "date" extra the current time is used.
        date = intent.getLongExtra("date", System.currentTimeMillis());
        // A missing userID ends the activity before the adapter, the dialog and the queue are
        // created, which is why onDestroy checks the queue for null.
        if (userId == null) {
            finish();
            return;
        }

        adapter = new MatchesWeekAdapter(this, matches, false);
        matchesList.setAdapter(adapter);

        loadingDialog = new LoadingDialog(this);
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        loadMatches();
    }

    private void dismissLoading() {
        // Both listeners call this. The checks make it safe to call when the dialog was never
        // shown or is already gone.
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    /**
     * "1", "2" and "3" mean the session is no longer valid: back to the start, logged out.
     */
    private boolean checkSession(String error) {
        // Returns true when it has handled the code by logging out, so the caller shows no error
        // toast on top of it.
        if (error.equals("1") || error.equals("2") || error.equals("3")) {
            Intent i = new Intent(getApplicationContext(), InitActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("LOGOUT", true);
            startActivity(i);
            finish();
            return true;
        }
        return false;
    }

    private void loadMatches() {
        // The stored id and token become the last two path segments of the URL.
        String[] u = new AppDatabase(this).getUserIdAndToken();
        String url = AppUrls.getMatchesListThisWeekUrl() + u[0] + "/" + u[1];
        // Shown before the request is queued. Each of the two listeners dismisses it, so it never
        // stays up after a reply or a failure.
        loadingDialog.show();
        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissLoading();
                try {
                    JSONObject json = new JSONObject(response);
                    String error = json.getString("error");
                    // "0" means success. Any code other than a session code leads to a generic
                    // error toast.
                    if (error.equals("0"))
                        parseMatches(json);
                    else if (!checkSession(error))
                        Toast.makeText(MatchesListActivity.this, R.string.error_default, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    // A reply that is not valid JSON, or one without "error" or "matches", is only
                    // logged. The dialog is already gone, and the list keeps whatever it showed
                    // before.
                    Log.e("MatchesList", "Bad response: " + e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dismissLoading();
                Toast.makeText(MatchesListActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userID", userId);
                // leagueID is left out of the form when it was not passed in, instead of being
                // sent empty.
                if (leagueId != null)
                    params.put("leagueID", leagueId);
                params.put("lastWeek", Boolean.toString(lastWeek));
                params.put("scorers", Boolean.toString(scorers));
                // The date is sent as epoch milliseconds in decimal form.
                params.put("date", Long.toString(date));
                return params;
            }
        };
        req.setShouldCache(false);
        // 30-second timeout with zero retries, so a failed POST is never sent twice.
        req.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0F));
        requestQueue.add(req);
    }

    /**
     * Reads the optional "nick" and "matches": each match has "localID", "visitorID",
     * "localName", "visitorName", "date", "categoryID", "numParticipants", "points", "score" and
     * "userScore" ("home-away") and "hit". The rows are filled the way the weekly stats do: real
     * score in startIndex/weight, prediction in endIndex/bonus, hit icon in wins.
     */
    private void parseMatches(JSONObject json) throws JSONException {
        // optString returns "" when "nick" is absent, and in that case the layout's title stays.
        String nick = json.optString("nick", "");
        if (!nick.equals(""))
            titleText.setText(getString(R.string.user_matches) + " " + nick);

        // Cleared first so that loading again does not add duplicate rows.
        matches.clear();
        // getJSONArray throws when "matches" is missing. The exception goes up to onResponse's
        // catch, and the list is already empty by then.
        JSONArray array = json.getJSONArray("matches");
        for (int i = 0; i < array.length(); i++) {
            JSONObject match = array.getJSONObject(i);
            Date matchDate = DateUtils2.parseDate(match.optString("date"));
            // A match whose date cannot be parsed is skipped, so it never reaches the adapter or
            // the sort.
            if (matchDate == null)
                continue;
            int localID = match.optInt("localID");
            int visitorID = match.optInt("visitorID");
            String local = TeamNames.formatName(this, match.optString("localName"), localID);
            String visitor = TeamNames.formatName(this, match.optString("visitorName"), visitorID);
            Lineup row = new Lineup(local, visitor, DateUtils2.formatDayOrRelative(this, matchDate, true, true),
                    matchDate.getTime(), DateUtils2.formatTime(this, matchDate), match.optDouble("points", 0.0), -1, 0,
                    match.optInt("numParticipants"));
            // The local and visitor team ids go into teamId and position, and the adapter reads
            // them from there.
            row.setTeamId(localID);
            row.setPosition(visitorID);
            // Each score is split into home and away goals. When either one is malformed, both of
            // its values become -1.
            int[] score = splitScore(match.optString("score"));
            int[] userScore = splitScore(match.optString("userScore"));
            row.setStartIndex(score[0]);
            row.setWeight(score[1]);
            row.setEndIndex(userScore[0]);
            row.setBonus(userScore[1]);
            // A missing "hit" gives -1. Then priority is -1 and wins is 0, so the row has no hit
            // icon.
            int hit = match.optInt("hit", -1);
            row.setPriority(hit);
            row.setWins(hit >= 0 ? IconResources.getParticipantHitIcon(hit) : 0);
            row.setLabel(match.optString("categoryID"));
            // The raw date string is kept in name next to the formatted fields, and the whole JSON
            // object is kept in data.
            row.setName(match.optString("date"));
            row.setData(match);
            matches.add(row);
        }
        // Sorted using Lineup's natural ordering before the list is shown.
        Collections.sort(matches);
        // The no-data view appears only after a successful parse that leaves no rows, including
        // when every date failed to parse.
        noDataLayout.setVisibility(matches.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Any exception returns {-1, -1}. "2-1" gives {2, 1}, and " 3 - 0 " gives {3, 0} after
     * trimming. "2" gives {-1, -1} because parts[1] does not exist. "" gives {-1, -1} because
     * parseInt("") throws. "2-1-0" gives {2, 1} because the extra part is ignored.
     */
    private int[] splitScore(String score) {
        try {
            String[] parts = score.split("-");
            return new int[] { Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()) };
        } catch (Exception e) {
            return new int[] { -1, -1 };
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backButton.getId())
            onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The sound plays on every back action, both the system back button and the back button in
        // the layout.
        SoundPlayer.playSound(getApplicationContext(), R.raw.popup_out);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Every pending request is cancelled so that its listeners never touch views or the
            // dialog of a destroyed activity. Then the queue is stopped and dropped.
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
