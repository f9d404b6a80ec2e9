/*
 * Shows the user's group of a league ranking as the server sends it, and lets the user switch
 * between the current and the last week and between points and scorers. onCreate reads the extras,
 * finds the league, binds the views, starts the looping badge animation and sends two POST
 * requests on one queue: the group ranking and the weekly group summary. The ranking reply goes
 * through parseRanking into the entries list that RankingAdapter draws. The loading flag keeps one
 * ranking request in flight and blocks the toggles meanwhile. onDestroy stops the animations, the
 * adapter's pending work and every queued request.
 */
package com.zalbetec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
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
import com.zalbetec.activities.popup.RankingChangesWeek;
import com.zalbetec.activities.popup.info.HelpPageActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;
import com.zalbetec.utilities.customlayouts.LoadingDialog;

import app.adapter.RankingAdapter;
import app.db.AppDatabase;
import app.limits.AppUrls;
import app.model.MatchStats;
import app.util.AppConstants;
import app.util.DateUtils2;
import app.util.IconResources;
import app.util.SoundPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ranking of the user's group in a league tournament (RankingAdapter rows, item_ranking.xml), by
 * points or by scorers, for the current week or the last one. A tap on a row opens the
 * participant's popup; on a winner row, the winner's matches (MatchesListActivity).
 *
 * Extras: "leagueID" (league id as the server gives it, "32" when missing), "scorers" and "last"
 * (booleans, both false when missing).
 */
public class RankingActivity extends ImmersiveAppActivity implements View.OnClickListener {

    /**
     * The images around the group badge that light up in turn; VisibilityAnimationListener shows
     * each one while its animation runs.
     */
    final ArrayList<ImageView> groupBackgroundImages = new ArrayList<>();
    /** Length of one image's fade in and out, in milliseconds. */
    private static final long BACKGROUND_STEP = 1400;

    /**
     * Set once in onCreate; onClick compares clicked ids against these buttons, so they must be
     * bound before any listener is registered.
     */
    private Button backButton;
    private RelativeLayout infoButton, weekButton, scorersButton, noDataLayout;
    private TextView weekText, scorersText, groupText, lastUpdateText;
    private ImageView groupImage;
    private ListView rankingList;

    private RankingAdapter adapter;
    /**
     * The same list instance is handed to the adapter in onCreate; parseRanking clears and refills
     * it in place so the adapter keeps seeing the current rows.
     */
    private final ArrayList<MatchStats> entries = new ArrayList<>();
    private LoadingDialog loadingDialog;
    private RequestQueue requestQueue;
    /**
     * True from sending a ranking request until either of its listeners runs; loadRanking and the
     * toggle clicks do nothing while it is set. The week-changes request never touches it.
     */
    private boolean loading = false;

    private String leagueId;
    private AppConstants.League league;
    private boolean lastWeek;
    private boolean scorersMode;
    /**
     * Replaced only when the server's "lastUpdate" parses to a non-null date, so a bad value keeps
     * the previous time.
     */
    private Date lastUpdate = new Date();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);

        backButton = (Button) findViewById(R.id.btnBack);
        infoButton = (RelativeLayout) findViewById(R.id.btnInfo);
        weekButton = (RelativeLayout) findViewById(R.id.btnWeek);
        scorersButton = (RelativeLayout) findViewById(R.id.btnScorers);
        weekText = (TextView) findViewById(R.id.tvWeek);
        scorersText = (TextView) findViewById(R.id.tvScorers);
        groupText = (TextView) findViewById(R.id.tvGroup);
        groupImage = (ImageView) findViewById(R.id.imGroup);
        lastUpdateText = (TextView) findViewById(R.id.tvLastUpdate);
        noDataLayout = (RelativeLayout) findViewById(R.id.rlNoData);
        rankingList = (ListView) findViewById(R.id.lvRanking);
        groupBackgroundImages.add((ImageView) findViewById(R.id.imGroupBg0));
        groupBackgroundImages.add((ImageView) findViewById(R.id.imGroupBg1));
        groupBackgroundImages.add((ImageView) findViewById(R.id.imGroupBg2));

        backButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        weekButton.setOnClickListener(this);
        scorersButton.setOnClickListener(this);
        noDataLayout.setVisibility(View.GONE);

        Intent intent = getIntent();
        leagueId = intent.getStringExtra("leagueID");
        if (leagueId == null || leagueId.equals(""))
            leagueId = "32";
        scorersMode = intent.getBooleanExtra("scorers", false);
        lastWeek = intent.getBooleanExtra("last", false);
        // The league of the rows; an id no league has leaves it null, and the rows show no arrow.
        for (AppConstants.League l : AppConstants.League.values()) {
            // The loop never breaks, so if two leagues mapped to the same source id, the last one
            // in values() order would win.
            if (AppConstants.League.toSourceId(l).equals(leagueId))
                league = l;
        }

        adapter = new RankingAdapter(this, entries);
        rankingList.setAdapter(adapter);

        loadingDialog = new LoadingDialog(this);
        requestQueue = Volley.newRequestQueue(getApplicationContext());

        updateToggleTexts();
        // Each image starts one step after the one before it, so they light up in turn.
        for (int i = 0; i < groupBackgroundImages.size(); i++) {
            final int index = i;
            groupBackgroundImages.get(i).setVisibility(View.INVISIBLE);
            // Delay is BACKGROUND_STEP times the index: with three images, image 0 starts at 0 ms,
            // image 1 at 1400 ms and image 2 at 2800 ms.
            groupBackgroundImages.get(i).postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateBackgroundItem(index);
                }
            }, BACKGROUND_STEP * i);
        }
        // Both requests are queued at once; the week-changes popup does not wait for the ranking
        // to arrive.
        loadRanking();
        loadWeekChanges();
    }

    public String getLeagueName() {
        return leagueId;
    }

    public boolean isLastWeek() {
        return lastWeek;
    }

    public boolean isScorersMode() {
        return scorersMode;
    }

    /**
     * When the server last computed the ranking shown ("lastUpdate"); now until it answers.
     */
    public Date getLastUpdate() {
        return lastUpdate;
    }

    /**
     * One fade in and out of the group image at that index, after the steps of the other images.
     * VisibilityAnimationListener calls this again when it ends, so it loops until the screen
     * closes.
     */
    void animateBackgroundItem(int index) {
        // Bounds check for the posted index; isFinishing ends the loop once the screen is closing.
        if (isFinishing() || index < 0 || index >= groupBackgroundImages.size())
            return;
        Animation animation = new AlphaAnimation(0f, 1f);
        // 700 ms fade in plus one reversed repeat of 700 ms fade out makes one 1400 ms step.
        animation.setDuration(BACKGROUND_STEP / 2);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(1);
        // Waits for the other images' steps: with three images the offset is 2800 ms. Image 0
        // plays 2800 to 4200 ms, image 1 4200 to 5600, image 2 5600 to 7000; if image 0 restarts
        // at 4200 ms it plays again from 7000 ms, so they never overlap.
        animation.setStartOffset(BACKGROUND_STEP * (groupBackgroundImages.size() - 1));
        animation.setAnimationListener(new VisibilityAnimationListener(this, index));
        groupBackgroundImages.get(index).startAnimation(animation);
    }

    private void updateToggleTexts() {
        // Called before every reload so the labels follow the flags at once, even if the request
        // later fails.
        weekText.setText(lastWeek ? R.string.last_week : R.string.current_week);
        scorersText.setText(scorersMode ? R.string.ranking_scorers : R.string.ranking_points);
    }

    private void dismissLoading() {
        // Both listeners call this; dismissing only a dialog that is showing means a late reply
        // leaves a closed dialog alone.
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    /**
     * "1", "2" and "3" mean the session is no longer valid: back to the start, logged out.
     */
    private boolean checkSession(String error) {
        // Any other non-"0" code returns false, and the caller then shows the generic error toast.
        if (error.equals("1") || error.equals("2") || error.equals("3")) {
            Intent i = new Intent(getApplicationContext(), InitActivity.class);
            // NEW_TASK with CLEAR_TASK empties the back stack, so back cannot return to this
            // screen after logout.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("LOGOUT", true);
            startActivity(i);
            finish();
            return true;
        }
        return false;
    }

    /**
     * The user's group of the league's ranking, for the week and mode chosen.
     */
    private void loadRanking() {
        if (loading)
            return;
        loading = true;
        // The first two elements become the last two path segments of the URL.
        String[] u = new AppDatabase(this).getUserIdAndToken();
        String url = AppUrls.getRankingGroupUrl() + u[0] + "/" + u[1];
        loadingDialog.show();
        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Cleared before parsing, so a malformed reply that only gets logged still
                // re-enables the toggles.
                loading = false;
                dismissLoading();
                try {
                    JSONObject json = new JSONObject(response);
                    String error = json.getString("error");
                    // "0" is success; only then are rows parsed.
                    if (error.equals("0"))
                        parseRanking(json);
                    else if (!checkSession(error))
                        Toast.makeText(RankingActivity.this, R.string.error_default, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    Log.e("Ranking", "Bad response: " + e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                loading = false;
                dismissLoading();
                Toast.makeText(RankingActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Sent as the POST form body; the booleans go as "true" or "false", and the
                // current flag values are read when the request is built.
                params.put("leagueID", leagueId);
                params.put("scorers", Boolean.toString(scorersMode));
                params.put("lastWeek", Boolean.toString(lastWeek));
                return params;
            }
        };
        // No cache, so every toggle fetches fresh data; a 30000 ms timeout with zero retries sends
        // a timeout straight to the error listener.
        req.setShouldCache(false);
        req.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0F));
        requestQueue.add(req);
    }

    /**
     * The user's group in each league this week and last week ("rankingsUser",
     * "rankingsUser_lastWeek"), by points or by scorers; RankingChangesWeek shows them and closes
     * itself when no group changed. The ranking's own call reports a session error.
     */
    private void loadWeekChanges() {
        String[] u = new AppDatabase(this).getUserIdAndToken();
        // The endpoint follows scorersMode as it is in onCreate; toggling scorers later does not
        // send this request again.
        String url = (scorersMode ? AppUrls.getAllTournamentsScorersUrl() : AppUrls.getAllTournamentsUrl()) + u[0] + "/" + u[1];
        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Only a "0" reply opens the popup, with the whole raw reply passed as
                    // "userRanks"; other codes and network errors show nothing.
                    if (new JSONObject(response).getString("error").equals("0")) {
                        Intent intent = new Intent(RankingActivity.this, RankingChangesWeek.class);
                        intent.putExtra("userRanks", response);
                        intent.putExtra("scorers", scorersMode);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    Log.e("Ranking", "Bad response: " + e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        req.setShouldCache(false);
        req.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0F));
        requestQueue.add(req);
    }

    /**
     * Reads "group" (zero based), "lastUpdate" and "ranking": each row has "userID", "nick",
     * "language", "position" (one based), "lastPosition" (-1 when none), "points", "played",
     * "percentage", "prize", "winner" and, when the user changes group, "groupFrom" and "groupTo".
     */
    private void parseRanking(JSONObject json) throws JSONException {
        // When parseDate returns null, the earlier lastUpdate stays and is shown again.
        Date update = DateUtils2.parseDate(json.optString("lastUpdate"));
        if (update != null)
            lastUpdate = update;
        lastUpdateText.setText(DateUtils2.formatDateTime(lastUpdate));

        // The server's group is zero based and shown one based: group 0 shows "1" and picks the
        // icon for 0.
        int group = json.optInt("group", 0);
        groupText.setText(Integer.toString(group + 1));
        groupImage.setImageResource(IconResources.getTournamentRankingIcon(group));

        entries.clear();
        JSONArray rows = json.getJSONArray("ranking");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // The position change (last position minus the current one) goes in duration and
            // count: positive when the user went up.
            MatchStats stats = new MatchStats(row.getString("userID"), row.optString("nick"),
                    row.optDouble("points", 0), row.optInt("position", 0), row.optInt("lastPosition", -1),
                    false, false, row.optBoolean("winner", false), null);
            // Count copies the change already put in duration: lastPosition 5 and position 3 give
            // 2 in both.
            stats.setCount(stats.getDuration());
            // A missing "language" becomes null rather than an empty string.
            stats.setLabel(row.has("language") ? row.getString("language") : null);
            stats.setValid(row.optBoolean("played", false));
            stats.setWeight((float) row.optDouble("percentage", 0));
            stats.setValue(row.optDouble("prize", 0));
            // Every row gets the same league; a null league means no arrow on any row.
            stats.setKind(league);
            // -1 in both fields marks a row whose user does not change group.
            stats.setStartMinute(row.optInt("groupFrom", -1));
            stats.setEndMinute(row.optInt("groupTo", -1));
            entries.add(stats);
        }
        // An empty "ranking" array shows the no-data layout over an empty list.
        noDataLayout.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
        // Reset comes before notifyDataSetChanged, so the adapter redraws the new rows after it.
        adapter.resetLastPosition();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Compared by id against the bound buttons, so any other view with an unmatched id is
        // ignored.
        if (id == backButton.getId()) {
            onBackPressed();
        } else if (id == infoButton.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            Intent intent = new Intent(getApplicationContext(), HelpPageActivity.class);
            // The help page receives this class's name under "ACTIVITY".
            intent.putExtra("ACTIVITY", getClass().getName());
            startActivity(intent);
        } else if ((id == weekButton.getId() || id == scorersButton.getId()) && !loading) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            if (id == weekButton.getId())
                lastWeek = !lastWeek;
            else
                scorersMode = !scorersMode;
            updateToggleTexts();
            loadRanking();
        }
    }

    @Override
    public void onBackPressed() {
        // The sound is started before super, which may close the screen.
        SoundPlayer.playSound(getApplicationContext(), R.raw.popup_out);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending adapter work and the badge animations are stopped so nothing keeps running on
        // views of a destroyed screen.
        adapter.cancelPending();
        for (ImageView image : groupBackgroundImages)
            image.clearAnimation();
        if (requestQueue != null) {
            // The filter accepts every request, so both the ranking and week-changes calls are
            // cancelled; Volley does not deliver replies for cancelled requests.
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            requestQueue.stop();
            // Nulled after stop so this block runs only once.
            requestQueue = null;
        }
    }
}
