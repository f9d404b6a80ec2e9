/*
 * Builds a participant popup from whatever extras the opener passed. onCreate reads each extra
 * and, through showExtra, shows a line only when that extra is present, then draws the avatar from
 * MainActivity's bitmap cache or from avatar JSON. With a user id it posts to the weekly matches
 * endpoint, and parseMatches turns the answer into Lineup rows in the matches list that
 * MatchesWeekAdapter renders. showMatchPopup fills the score overlay for one row. Blocking,
 * following and opening the stats screen hang off onClick. All Volley work runs on one lazily
 * built queue that onDestroy cancels and stops.
 */
package com.zalbetec.activities.popup;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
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
import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.escenario.EscenarioPrincipalGlobalActivity;
import com.zalbetec.activities.stats.StatsActivity;
import com.zalbetec.common.AvatarNoNick;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.db.AppDatabase;
import app.game.model.Lineup;
import app.limits.AppUrls;
import app.matches.adapters.MatchesWeekAdapter;
import app.model.Avatar2;
import app.util.AppConstants;
import app.util.BitmapCache;
import app.util.DateUtils2;
import app.util.IconResources;
import app.util.NumberFormatter;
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
 * Popup with another participant: avatar, nick, duel record, their matches with their predictions
 * and points (MatchesWeekAdapter as the weekly stats use it: a tap on a row shows the real score
 * against the prediction, on the points the points explanation, on the hits the hit info) and a
 * button to their statistics. Opened from the chat (AppConstants.sourceChats),
 * it can also block or unblock the user; the answer goes back as result 23 with "block".
 *
 * Extras: "id", "nick", optional "avatar" (avatar JSON), "blocked", "numWinsStrategoal",
 * "numLosesStrategoal"; from a ranking row "ranking" (0 for the first), "points", "diff" (places
 * gained since last week), "percentage", "type" (AppConstants.League code) and "language"; from the
 * duel stats the last duel's "date" and "hours" and "duel_result_image_id"; from the prize stats
 * "prizes" (the prizes' JSON) and the week's end "date"; from a porra's winners the bet
 * ("userLocalScore"... -1 while hidden), "pointsPorra", "prize", the cards ("hitCards",
 * "yellowCards", "redCards"), "likes", "onGoingDuels", the hit flags ("hitScore"... and their "Half"
 * ones), "hitPlayers" and "hitOrder", "originalBet", the shares ("shareHitScore", "share1x2",
 * "shareHitDiff") and points ("pointsHit", "pointsScorers").
 * The porra screen (request 52) gets a follow button, answered as result 1 with "userID".
 */
public class ParticipantPopupActivity extends ImmersiveAppActivity implements View.OnClickListener {

    /**
     * Result code set only after the server confirms a block change; the "block" extra carries the
     * new state.
     */
    private static final int RESULT_BLOCK_CHANGED = 23;

    private RelativeLayout rootLayout, contentLayout, statsButton, blockButton, matchPopupLayout;
    private Button backButton;
    private ImageView avatarImage, matchHitImage;
    private TextView nickText, duelsText, blockText, matchScoreText, userScoreText;
    private TextView rankingText, pointsText, diffText, percentageText, leagueText, languageText, lastDuelText, prizesText;
    private TextView betText, pointsPorraText, prizeText;
    private TextView cardsText, likesText, onGoingDuelsText, hitsText, hitPlayersText, originalBetText, sharesText;
    private ImageView lastDuelImage;
    private RelativeLayout followButton;
    private ListView matchesList;

    private MatchesWeekAdapter matchesAdapter;
    /**
     * Shared with matchesAdapter: parseMatches refills this same list and then notifies the
     * adapter, so the reference must never be replaced.
     */
    private ArrayList<Lineup> matches = new ArrayList<>();
    /**
     * Built on first use by getRequestQueue and set back to null in onDestroy.
     */
    private RequestQueue requestQueue;

    private String userId;
    private String nick;
    /**
     * The block state as last confirmed: seeded from the "blocked" extra and changed only by a
     * successful toggleBlock answer.
     */
    private boolean blocked;
    /**
     * True while a block request is in flight; toggleBlock returns early so double taps send one
     * request.
     */
    private boolean blockLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_participant_popup);

        rootLayout = (RelativeLayout) findViewById(R.id.rlUserPopup);
        contentLayout = (RelativeLayout) findViewById(R.id.rlContent);
        backButton = (Button) findViewById(R.id.btnBack);
        avatarImage = (ImageView) findViewById(R.id.imAvatar);
        nickText = (TextView) findViewById(R.id.tvNick);
        duelsText = (TextView) findViewById(R.id.tvDuels);
        statsButton = (RelativeLayout) findViewById(R.id.btnStats);
        blockButton = (RelativeLayout) findViewById(R.id.btnBlock);
        blockText = (TextView) findViewById(R.id.tvBlock);
        matchesList = (ListView) findViewById(R.id.lvMatches);
        matchPopupLayout = (RelativeLayout) findViewById(R.id.rlMatchPopup);
        matchScoreText = (TextView) findViewById(R.id.tvMatchScore);
        userScoreText = (TextView) findViewById(R.id.tvUserScore);
        matchHitImage = (ImageView) findViewById(R.id.imMatchHit);
        rankingText = (TextView) findViewById(R.id.tvRanking);
        pointsText = (TextView) findViewById(R.id.tvPoints);
        diffText = (TextView) findViewById(R.id.tvDiff);
        percentageText = (TextView) findViewById(R.id.tvPercentage);
        leagueText = (TextView) findViewById(R.id.tvLeague);
        languageText = (TextView) findViewById(R.id.tvLanguage);
        lastDuelText = (TextView) findViewById(R.id.tvLastDuel);
        lastDuelImage = (ImageView) findViewById(R.id.imLastDuel);
        prizesText = (TextView) findViewById(R.id.tvPrizes);
        betText = (TextView) findViewById(R.id.tvBet);
        pointsPorraText = (TextView) findViewById(R.id.tvPointsPorra);
        prizeText = (TextView) findViewById(R.id.tvPrize);
        cardsText = (TextView) findViewById(R.id.tvCards);
        likesText = (TextView) findViewById(R.id.tvLikes);
        onGoingDuelsText = (TextView) findViewById(R.id.tvOnGoingDuels);
        hitsText = (TextView) findViewById(R.id.tvHits);
        hitPlayersText = (TextView) findViewById(R.id.tvHitPlayers);
        originalBetText = (TextView) findViewById(R.id.tvOriginalBet);
        sharesText = (TextView) findViewById(R.id.tvShares);
        followButton = (RelativeLayout) findViewById(R.id.btnFollow);

        // A tap on the content is caught by its own listener, so only taps outside it close.
        rootLayout.setOnClickListener(this);
        contentLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        statsButton.setOnClickListener(this);
        blockButton.setOnClickListener(this);
        matchPopupLayout.setOnClickListener(this);
        followButton.setOnClickListener(this);
        // The score overlay stays hidden until showMatchPopup opens it.
        matchPopupLayout.setVisibility(View.GONE);

        Intent intent = getIntent();
        // "id" is read as a plain Object, so an int, long or String extra all become the same text
        // (e.g. 1234 becomes "1234"). With no extras at all it stays null, which skips the match
        // load and disables blocking.
        Object rawId = intent.getExtras() == null ? null : intent.getExtras().get("id");
        userId = rawId == null ? null : String.valueOf(rawId);
        nick = intent.getStringExtra("nick");
        blocked = intent.getBooleanExtra("blocked", false);
        // A missing nick shows as empty text rather than "null".
        nickText.setText(nick == null ? "" : nick);

        // The duel record appears only when the wins extra exists; a missing loss count reads as
        // 0, e.g. wins 5 alone shows "5 - 0".
        if (intent.hasExtra("numWinsStrategoal")) {
            duelsText.setText(intent.getIntExtra("numWinsStrategoal", 0) + " - " + intent.getIntExtra("numLosesStrategoal", 0));
            duelsText.setVisibility(View.VISIBLE);
        } else {
            duelsText.setVisibility(View.GONE);
        }

        // The rank is zero-based, so "ranking" 0 shows "#1" and 9 shows "#10".
        showExtra(rankingText, intent.hasExtra("ranking"), "#" + (intent.getIntExtra("ranking", 0) + 1));
        showExtra(pointsText, intent.hasExtra("points"), NumberFormatter.round(intent.getDoubleExtra("points", 0), 2) + " " + getString(R.string.ranking_points));
        int diff = intent.getIntExtra("diff", 0);
        // Positive gains get an explicit sign: 3 shows "+3", -2 shows "-2" and 0 shows "0".
        showExtra(diffText, intent.hasExtra("diff"), (diff > 0 ? "+" : "") + diff);
        // getFloatExtra only reads a float extra; any other type is read as the default 0.
        showExtra(percentageText, intent.hasExtra("percentage"), NumberFormatter.round(intent.getFloatExtra("percentage", 0), 2) + "%");
        int type = intent.getIntExtra("type", -1);
        // A missing type (-1) or any code outside the League enum hides the line instead of
        // indexing out of range.
        boolean league = type >= 0 && type < AppConstants.League.values().length;
        showExtra(leagueText, league, league ? AppConstants.League.values()[type].name() : "");
        showExtra(languageText, intent.getStringExtra("language") != null, getString(R.string.config_rework_general_language) + ": " + intent.getStringExtra("language"));
        // Shown only when "hours" exists, with "date" placed in front of it.
        showExtra(lastDuelText, intent.hasExtra("hours"), intent.getStringExtra("date") + " " + intent.getStringExtra("hours"));
        lastDuelImage.setImageResource(intent.getIntExtra("duel_result_image_id", 0));
        // An image id of 0, the default when the extra is absent, hides the result icon.
        lastDuelImage.setVisibility(intent.getIntExtra("duel_result_image_id", 0) != 0 ? View.VISIBLE : View.GONE);
        // The prize stats pass the selected week's end as epoch milliseconds in "date".
        long prizesWeekEnd = intent.hasExtra("prizes") ? intent.getLongExtra("date", 0) : 0;
        // The week end is appended in brackets only when positive, so prize stats without a date
        // show just the total.
        showExtra(prizesText, intent.hasExtra("prizes"), prizesTotal(intent.getStringExtra("prizes"))
                + (prizesWeekEnd > 0 ? " (" + DateUtils2.formatDayMonth(this, new Date(prizesWeekEnd)) + ")" : ""));
        // A porra's winners popup passes the bet (-1 while hidden), its points and the prize won.
        int betLocal = intent.getIntExtra("userLocalScore", -1), betVisitor = intent.getIntExtra("userVisitorScore", -1);
        // Both full-time numbers must be 0 or more. Half-time numbers default to 0, e.g. 2, 1, 1,
        // 0 shows "2 - 1 (1 - 0)".
        showExtra(betText, betLocal >= 0 && betVisitor >= 0, betLocal + " - " + betVisitor + " (" + intent.getIntExtra("userLocalScoreHalf", 0)
                + " - " + intent.getIntExtra("userVisitorScoreHalf", 0) + ")");
        // The -1 default hides the line, while a real 0 points is still shown.
        showExtra(pointsPorraText, intent.getIntExtra("pointsPorra", -1) >= 0, intent.getIntExtra("pointsPorra", 0) + "");
        showExtra(prizeText, intent.getStringExtra("prize") != null, getString(R.string.prize) + ": " + intent.getStringExtra("prize"));
        // and its cards, likes, ongoing duels, hits (of the match and of the half), scorers hit, original bet, shares and points.
        showExtra(cardsText, intent.hasExtra("hitCards"), getString(R.string.participant_cards, intent.getIntExtra("hitCards", 0),
                intent.getIntExtra("yellowCards", 0), intent.getIntExtra("redCards", 0)));
        showExtra(likesText, intent.hasExtra("likes"), getString(R.string.participant_likes, intent.getIntExtra("likes", 0)));
        showExtra(onGoingDuelsText, intent.hasExtra("onGoingDuels"), getString(R.string.participant_ongoing_duels, intent.getIntExtra("onGoingDuels", 0)));
        // The presence of "hitScore" decides the whole line. Each of the ten flags becomes a mark
        // through hitMark, and a flag that was not passed shows as a cross.
        showExtra(hitsText, intent.hasExtra("hitScore"), getString(R.string.participant_hits, hitMark(intent, "hitScore"), hitMark(intent, "hitDiff"),
                hitMark(intent, "hitGoalsWinner"), hitMark(intent, "hitGoalsTotal"), hitMark(intent, "hit1x2"), hitMark(intent, "hitScoreHalf"),
                hitMark(intent, "hitDiffHalf"), hitMark(intent, "hitGoalsWinnerHalf"), hitMark(intent, "hitGoalsTotalHalf"), hitMark(intent, "hit1x2Half")));
        showExtra(hitPlayersText, intent.hasExtra("hitPlayers"), getString(R.string.participant_hit_players, intent.getIntExtra("hitPlayers", 0),
                intent.getIntExtra("hitOrder", 0)));
        showExtra(originalBetText, intent.hasExtra("originalBet"), getString(R.string.participant_original_bet, intent.getIntExtra("originalBet", 0)));
        // Each value is rounded to two decimals and turned into a string before formatting; absent
        // ones show 0.
        showExtra(sharesText, intent.hasExtra("shareHitScore"), getString(R.string.participant_shares,
                NumberFormatter.round(intent.getDoubleExtra("shareHitScore", 0), 2) + "", NumberFormatter.round(intent.getDoubleExtra("share1x2", 0), 2) + "",
                NumberFormatter.round(intent.getDoubleExtra("shareHitDiff", 0), 2) + "", NumberFormatter.round(intent.getDoubleExtra("pointsHit", 0), 2) + "",
                NumberFormatter.round(intent.getDoubleExtra("pointsScorers", 0), 2) + ""));
        // getCallingActivity is non-null only when this popup was started for a result, so the
        // follow button appears only for a result-expecting EscenarioPrincipalGlobalActivity.
        ComponentName caller = getCallingActivity();
        followButton.setVisibility(caller != null && caller.getClassName().equals(EscenarioPrincipalGlobalActivity.class.getName()) ? View.VISIBLE : View.GONE);

        // Blocking is offered only from the chat, where the caller knows the current state.
        if (intent.getBooleanExtra(AppConstants.sourceChats, false)) {
            blockButton.setVisibility(View.VISIBLE);
            // The label reflects the state the chat passed in "blocked".
            updateBlockText();
        } else {
            blockButton.setVisibility(View.GONE);
        }

        showAvatar(intent.getStringExtra("avatar"));

        matchesAdapter = new MatchesWeekAdapter(this, matches, false);
        matchesList.setAdapter(matchesAdapter);
        // Without an id there is nobody to ask for, so the list stays empty.
        if (userId != null)
            loadMatches();

        // Runs last, after every view has its content, to widen the window to the display.
        fitWindowToWidth();
    }

    /**
     * Uses the avatar cached under the user id; else draws it from the avatar JSON and caches it.
     */
    private void showAvatar(String avatarJson) {
        Bitmap bitmap = null;
        // The cache is keyed by user id, so another popup for the same participant reuses the
        // bitmap drawn here.
        BitmapCache cached = userId == null ? null : MainActivity.getCachedImage(userId);
        if (cached != null)
            bitmap = cached.getAvatar();
        // The JSON path runs only when no cached bitmap exists. Malformed JSON is ignored, leaving
        // the layout's default image.
        if (bitmap == null && avatarJson != null && !avatarJson.equals("")) {
            try {
                AvatarNoNick avatar = new AvatarNoNick(this);
                avatar.setAvatarBig(new Avatar2(new JSONObject(avatarJson)));
                bitmap = avatar.getBitmap();
                if (userId != null)
                    MainActivity.cacheBitmap(userId, bitmap);
            } catch (JSONException ignored) {
            }
        }
        if (bitmap != null)
            avatarImage.setImageBitmap(bitmap);
    }

    private void fitWindowToWidth() {
        // Only the width is forced to the full display width; the height keeps whatever the root
        // layout's params hold.
        ViewGroup.LayoutParams lp = rootLayout.getLayoutParams();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        getWindow().setLayout(size.x, lp.height);
    }

    private RequestQueue getRequestQueue() {
        // The queue belongs to this activity, unlike the shared service used elsewhere, so
        // onDestroy can stop it without affecting other screens.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(this);
        return requestQueue;
    }

    private String sessionUrl(String base) {
        // The database is read on every call, so each request uses the current stored pair.
        String[] idAndToken = new AppDatabase(this).getUserIdAndToken();
        return base + idAndToken[0] + "/" + idAndToken[1];
    }

    /**
     * "1", "2" and "3" mean the session is no longer valid: back to the start, logged out.
     */
    private boolean handleSessionError(String error) {
        if (error.equals("1") || error.equals("2") || error.equals("3")) {
            Intent intent = new Intent(this, InitActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("LOGOUT", true);
            startActivity(intent);
            finish();
            return true;
        }
        return false;
    }

    /**
     * The participant's matches with their predictions.
     */
    private void loadMatches() {
        // Posts this participant's id. Network errors are ignored, leaving the list empty.
        StringRequest request = new StringRequest(Request.Method.POST, sessionUrl(AppUrls.getMatchesListPerWeekUrl()),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            String error = json.getString("error");
                            // Any code other than "0" goes to handleSessionError, which only acts
                            // on codes 1 to 3; others leave the list untouched.
                            if (error.equals("0"))
                                parseMatches(json.getJSONArray("matches"));
                            else
                                handleSessionError(error);
                        } catch (JSONException ignored) {
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userID", userId);
                return params;
            }
        };
        // A 30-second timeout and no retries.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
        request.setShouldCache(false);
        getRequestQueue().add(request);
    }

    /**
     * Fills the rows the way the weekly stats do: the points in ratio, the real score in
     * startIndex/weight, the prediction in endIndex/bonus (-1 when unknown) and the hit icon in wins.
     */
    private void parseMatches(JSONArray array) {
        // Cleared first so a repeated load replaces rows instead of appending duplicates.
        matches.clear();
        for (int i = 0; i < array.length(); i++) {
            // Non-object entries and matches whose date does not parse are skipped, so one bad row
            // does not drop the rest.
            JSONObject match = array.optJSONObject(i);
            if (match == null)
                continue;
            Date date = DateUtils2.parseDate(match.optString("date"));
            if (date == null)
                continue;
            int localID = match.optInt("localID");
            int visitorID = match.optInt("visitorID");
            String local = TeamNames.formatName(this, match.optString("localName"), localID);
            String visitor = TeamNames.formatName(this, match.optString("visitorName"), visitorID);
            // The date is passed both formatted for display and as epoch milliseconds.
            Lineup row = new Lineup(local, visitor, DateUtils2.formatDayOrRelative(this, date, true, true), date.getTime(),
                    DateUtils2.formatTime(this, date), match.optDouble("points", 0.0), -1, 0, match.optInt("numParticipants"));
            // The local and visitor team ids ride in the teamId and position slots.
            row.setTeamId(localID);
            row.setPosition(visitorID);
            // A missing or unreadable score gives -1 for both sides, which showMatchPopup renders
            // as "-" for the prediction.
            int[] score = splitScore(match.optString("score"));
            int[] userScore = splitScore(match.optString("userScore"));
            row.setStartIndex(score[0]);
            row.setWeight(score[1]);
            row.setEndIndex(userScore[0]);
            row.setBonus(userScore[1]);
            // A missing hit stays -1 with icon 0, meaning no hit image.
            int hit = match.optInt("hit", -1);
            row.setPriority(hit);
            row.setWins(hit >= 0 ? IconResources.getParticipantHitIcon(hit) : 0);
            row.setLabel(match.optString("categoryID"));
            // The raw date string and the whole JSON object stay on the row for the adapter.
            row.setName(match.optString("date"));
            row.setData(match);
            matches.add(row);
        }
        // Ordered by Lineup's natural ordering before the adapter redraws.
        Collections.sort(matches);
        matchesAdapter.notifyDataSetChanged();
    }

    /**
     * Splits on "-" and trims each side, so " 3 - 0 " gives {3, 0}. Any failure (null, no dash,
     * non-numeric) gives {-1, -1}.
     */
    private int[] splitScore(String score) {
        try {
            String[] parts = score.split("-");
            return new int[] { Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()) };
        } catch (Exception e) {
            return new int[] { -1, -1 };
        }
    }

    /**
     * Called by MatchesWeekAdapter for a tapped row: the real score against the participant's
     * prediction, with the hit icon.
     */
    public void showMatchPopup(int localScore, int visitorScore, int userLocalScore, int userVisitorScore, int hitIcon) {
        // The real score is always shown. The prediction shows "-" if either side is negative, and
        // icon 0 hides the hit image.
        matchScoreText.setText(localScore + " - " + visitorScore);
        if (userLocalScore >= 0 && userVisitorScore >= 0)
            userScoreText.setText(userLocalScore + " - " + userVisitorScore);
        else
            userScoreText.setText("-");
        if (hitIcon > 0) {
            matchHitImage.setImageResource(hitIcon);
            matchHitImage.setVisibility(View.VISIBLE);
        } else {
            matchHitImage.setVisibility(View.GONE);
        }
        matchPopupLayout.setVisibility(View.VISIBLE);
    }

    /**
     * FacebookProfileLoader's answer for a participant who signed in with Facebook.
     */
    public void onAvatarReady(String name, String link, Bitmap bitmap) {
        // A null bitmap keeps the avatar already shown.
        if (bitmap != null)
            avatarImage.setImageBitmap(bitmap);
    }

    /**
     * The text argument is built even when the extra is absent, so each caller's expression must
     * work with default values.
     */
    private void showExtra(TextView view, boolean passed, String text) {
        view.setText(passed ? text : "");
        view.setVisibility(passed ? View.VISIBLE : View.GONE);
    }

    private String hitMark(Intent intent, String name) {
        // A check mark when the boolean extra is true, a cross when false or missing.
        return intent.getBooleanExtra(name, false) ? "\u2713" : "\u2717";
    }

    /**
     * The prize stats' entries (RankingEntry JSON), as the total this participant won in them.
     */
    private String prizesTotal(String prizesJson) {
        // Sums the "prize" of every winner entry whose userID equals this participant's id. For
        // example, entries of 5 and 2.5 give 7.5, rounded to two decimals and followed by the euro
        // sign. An absent list gives 0, and a bad entry stops the sum, showing the total so far.
        double total = 0;
        try {
            JSONArray prizes = new JSONArray(prizesJson);
            for (int i = 0; i < prizes.length(); i++) {
                JSONArray winners = prizes.getJSONObject(i).optJSONArray("winners");
                for (int j = 0; winners != null && j < winners.length(); j++) {
                    if (String.valueOf(userId).equals(winners.getJSONObject(j).optString("userID")))
                        total += winners.getJSONObject(j).optDouble("prize", 0);
                }
            }
        } catch (JSONException | NullPointerException ignored) {
        }
        return getString(R.string.prize) + ": " + NumberFormatter.round(total, 2) + "\u20AC";
    }

    private void updateBlockText() {
        blockText.setText(blocked ? R.string.unblock_user : R.string.block_user);
    }

    /**
     * Blocks the user, or lifts the block, and hands the new state back to the chat.
     */
    private void toggleBlock() {
        // Ignored while a request is pending or when no id was passed.
        if (blockLoading || userId == null)
            return;
        blockLoading = true;
        // The target state is fixed before sending, so the callback applies exactly the state this
        // request asked for.
        final boolean newState = !blocked;
        // The endpoint follows the target state: block when currently unblocked, otherwise remove
        // the block.
        String base = newState ? AppUrls.getBlockPersonUrl() : AppUrls.getDeleteBlockedPersonUrl();
        StringRequest request = new StringRequest(Request.Method.POST, sessionUrl(base),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Reset on every answer and on network errors so the button works again.
                        blockLoading = false;
                        try {
                            JSONObject json = new JSONObject(response);
                            String error = json.getString("error");
                            if (error.equals("0")) {
                                // Local state and the label change only after the server's "0".
                                // The popup stays open; the chat receives the result when it
                                // closes.
                                blocked = newState;
                                updateBlockText();
                                Intent data = new Intent();
                                data.putExtra("block", blocked);
                                setResult(RESULT_BLOCK_CHANGED, data);
                            } else if (!handleSessionError(error)) {
                                Toast.makeText(ParticipantPopupActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException ignored) {
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        blockLoading = false;
                        Toast.makeText(ParticipantPopupActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userID", userId);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
        request.setShouldCache(false);
        getRequestQueue().add(request);
    }

    @Override
    public void onBackPressed() {
        // Back closes the match details first.
        if (matchPopupLayout.getVisibility() == View.VISIBLE) {
            matchPopupLayout.setVisibility(View.GONE);
            return;
        }
        // The closing sound plays only when the popup itself closes, not when back just hides the
        // overlay.
        SoundPlayer.playSound(this, R.raw.popup_out);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Outside taps, the back button and taps on the overlay all go through onBackPressed, so
        // an open overlay closes before the popup does.
        if (id == rootLayout.getId() || id == backButton.getId() || id == matchPopupLayout.getId()) {
            onBackPressed();
        } else if (id == statsButton.getId()) {
            SoundPlayer.playSound(this, R.raw.btn_generico);
            Intent intent = new Intent(this, StatsActivity.class);
            intent.putExtra("userID", userId);
            intent.putExtra("nick", nick);
            startActivity(intent);
        } else if (id == blockButton.getId()) {
            SoundPlayer.playSound(this, R.raw.btn_generico);
            toggleBlock();
        } else if (id == followButton.getId()) {
            SoundPlayer.playSound(this, R.raw.btn_generico);
            // Follow ends the popup with result code 1 and the participant's userID for the caller
            // to act on.
            Intent data = new Intent();
            data.putExtra("userID", userId);
            setResult(1, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Cancels every pending request, so no callback touches this activity's views after
            // destruction. The queue is then stopped and dropped.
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
     * The scorer images that ImageAnimationListener shows while their animation runs and hides
     * between runs.
     */
    final ArrayList<ImageView> animImages = new ArrayList<>();

    /**
     * Runs the animation of the scorer image at that position once; ImageAnimationListener calls
     * this again when it ends, so the image keeps pulsing until the popup closes.
     */
    void animateScorerImage(int position) {
        // Stops the loop once the activity is finishing and ignores positions with no registered
        // image.
        if (isFinishing() || position < 0 || position >= animImages.size())
            return;
        android.view.animation.Animation animation = android.view.animation.AnimationUtils.loadAnimation(this, R.anim.button_grow_repeat_delay_center);
        // With no built-in repeat, each run ends and the listener can start the next one.
        animation.setRepeatCount(0);
        animation.setAnimationListener(new ImageAnimationListener(this, position));
        animImages.get(position).startAnimation(animation);
    }
}
