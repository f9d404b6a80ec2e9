/*
 * Edits a user's score prediction for one match inside a popup activity and hands the new
 * full-time and half-time scores, cards and scorer list back to the caller as an activity result.
 * onCreate reads everything from the launching Intent: team ids and names, official and predicted
 * scores, scorer keys with their goal counts and order, and the change allowance. It turns scorer
 * keys into list entries through the player map built by loadMatchPlayers and, before kick-off,
 * shows each team's league rank from cached or freshly requested standings. The four arrow buttons
 * edit either the full-time or the half-time pair, depending on halfTimeMode, within 0 to 12, and
 * half-time increments are capped at the full-time value. The public setPlayersScorers and
 * checkScorersUnchanged take the scorer list back and either open the half-time order page of the
 * pager or end the popup through finishWithResult.
 */
package com.zalbetec.activities.popup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.matches.PlayersScoreFragment;
import app.matches.ScorersOrderFragment;

import com.zalbetec.R;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.matches.MatchesTeamActivity;
import com.zalbetec.activities.popup.confirm.ConfirmLightBluePopupActivity;
import com.zalbetec.activities.popup.info.NewUserPorraActivity;
import com.zalbetec.common.AvatarNoNick;
import com.zalbetec.utilities.customlayouts.ImmersiveAppFragmentActivity;

import app.model.Avatar2;
import app.model.MatchPlayer;
import app.limits.AppUrls;
import app.db.AppDatabase;

import app.util.BitmapCache;
import app.util.CodeLabel;
import app.util.FlashAnimator;
import app.util.IconResources;
import app.util.NumberFormatter;
import app.util.ProgressColorizer;
import app.util.SoundPlayer;
import app.util.TeamNames;

import app.adapter.HitScorersAdapter;
import app.adapter.ResultsNavigationAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

/**
 * Works as a popup window: fitWindowToScreen sizes the root layout to the screen width, and
 * tapping the root, the close button or the back button leaves through onBackPressed. The class is
 * its own click listener for those views and for the four score arrows; other views get the
 * dedicated listeners declared below.
 */
public class ParticipantPopupChangeActivity extends ImmersiveAppFragmentActivity implements View.OnClickListener {

    /**
     * Avatar description as JSON text from the "avatar" extra; it is used only when the cache
     * holds no bitmap for matchRecordId.
     */
    private String avatarJson = "";
    private String porraId; private String matchRecordId; private String nick; private Bitmap avatarBitmap;
    private RelativeLayout rlUserPopup; private RelativeLayout btnClose; private RelativeLayout rlStats; private Button btnBack; private RelativeLayout btnOk; private ImageView btnChange; private LinearLayout changeScoreLayout; private LinearLayout showScoreLayout;
    private TextView tvLocalTeamScore; private TextView tvVisitorTeamScore; private TextView tvLocalName; private TextView tvVisitorName; private Button btnLocalUp; private Button btnLocalDown; private Button btnVisitorUp; private Button btnVisitorDown; private RelativeLayout btnAcceptScore;
    /**
     * localScore and visitorScore hold the edited full-time prediction, and the Half fields hold
     * the half-time one; the arrow handlers keep each between 0 and 12. redCards and yellowCards
     * are read from the Intent and never edited after onCreate.
     */
    private boolean unusedFlagZero = false; private boolean activityBusy = false; private long lastClickTime = 0L; private int localScore; private int visitorScore; private int localHalfScore; private int visitorHalfScore; private int redCards = 0; private int yellowCards = 0; private boolean overtimePossible = false;
    /**
     * These hold the values exactly as received from the Intent, before any clamping.
     * finishWithResult compares the current values against them to decide whether anything
     * changed.
     */
    private int initialLocalScore = -1; private int initialVisitorScore = -1; private int initialLocalHalfScore = -1; private int initialVisitorHalfScore = -1; private int initialRedCards = -1; private int initialYellowCards = -1;
    /**
     * scoreChangesRemaining is -1 when no limit was passed and 0 when the allowance is used up,
     * which makes btnAcceptScore show an error instead of switching modes.
     */
    private int scoreChangesRemaining; private boolean matchStarted; private boolean matchEnded;
    private TextView tvScoreText; private TextView tvScoreRight; private ImageView imHitDetails; private ImageView imHitHalfDetails; private TextView tvScoreHalfText; private TextView tvScoreHalfRight;
    public TextView tvChangesRemaining; private LinearLayout rlPlayersA; private ListView lvPlayersA; private TextView tvPlayersAText;
    private int localTeamId; private int visitorTeamId; private String localTeamDisplayName; private String visitorTeamDisplayName;
    /**
     * playersById maps a player id string to the entry built in registerPlayers, for both teams.
     * scorerList backs playersAdapter, so entries appended to it appear in lvPlayersA after
     * notifyDataSetChanged.
     */
    private String lineups; private JSONArray localPlayers; private JSONArray visitorPlayers; private HashMap<String, MatchPlayer> playersById; private ArrayList<MatchPlayer> scorerList; private HitScorersAdapter playersAdapter;
    /**
     * scorersCount holds, per scorer key, how many goals are still unassigned; markScorerUsed and
     * consumeKnownScorers decrement it. orderedScorers gives the expected key at each goal
     * position. initialScorers holds the keys the popup opened with, and playersScorers the latest
     * list passed to setPlayersScorers or checkScorersUnchanged.
     */
    private JSONArray playersScorers; private HashMap<String, Integer> scorersCount; private ArrayList<String> orderedScorers; private JSONArray initialScorers = new JSONArray();
    private LinearLayout lyPoints; private LinearLayout lyPointsScorers; private TextView tvPointsScorers; private TextView tvPoints; private ImageView imClickPoints; private ImageView imClickPointsScorers;
    private LinearLayout lyChangeScore; private TextView tvFinalScore; private ViewPager playersViewPager; private RelativeLayout rlRankCircleLocal; private ImageView imLocalRankingBg; private RelativeLayout rlRankCircleVisitor; private ImageView imVisitorRankingBg; private ImageView imRankingFlagLocal; private TextView tvRankingLocal; private ImageView imRankingFlagVisitor; private TextView tvRankingVisitor; private RelativeLayout rlRankingLocal; private RelativeLayout rlRankingVisitor;
    private AnimationDrawable animationDrawable; private String matchDate; private PlayersScoreFragment fullTimeFragment; private ScorersOrderFragment halfTimeFragment; private ResultsNavigationAdapter pagerAdapter;
    /**
     * The Half names are labels from TeamNames.getTeamLabel, used for notes, own-goal labels and
     * the pager fragments. localTeamName and visitorTeamName are display names sent to
     * MatchesTeamActivity. All four stay null when the Intent lacks "localName", and leagueId
     * stays null until loadLeagueStandings finds both teams in one league.
     */
    private String localTeamDisplayNameHalf; private String visitorTeamDisplayNameHalf; private ArrayList<String> scorerNames; private String localTeamName; private String visitorTeamName; private String matchId; private Integer leagueId;

    /**
     * Tapping a team name flashes it and opens that team's matches.
     */
    private View.OnClickListener onLocalTeamClick = new View.OnClickListener() { @Override public void onClick(View v) { openTeamMatches(true, false); } };
    private View.OnClickListener onVisitorTeamClick = new View.OnClickListener() { @Override public void onClick(View v) { openTeamMatches(false, false); } };
    /**
     * rlRankingLocal becomes visible only after applyTeamRanking finds the local team in the
     * standings, so taps on the rank circle or flag do nothing before then; the visitor listener
     * below follows the same rule.
     */
    private View.OnClickListener onLocalRankingClick = new View.OnClickListener() { @Override public void onClick(View v) { if (rlRankingLocal.getVisibility() == View.VISIBLE) openTeamMatches(true, true); } };
    private View.OnClickListener onVisitorRankingClick = new View.OnClickListener() { @Override public void onClick(View v) { if (rlRankingVisitor.getVisibility() == View.VISIBLE) openTeamMatches(false, true); } };

    /**
     * Official result as received, where -1 means no result was passed. updateHitIcons runs only
     * when the full-time local value is at least 0.
     */
    private int officialLocalScore = -1; private int officialLocalHalfScore = -1; private int officialVisitorScore = -1; private int officialVisitorHalfScore = -1;

    /**
     * The flag is set by the first call that gets past the guards, so loadLeagueStandings reads
     * the cache or calls the server at most once per activity instance.
     */
    private boolean standingsRequested = false;
    private RequestQueue requestQueue;

    /**
     * When true, the four arrows and the two score text views edit and show the half-time pair
     * instead of the full-time pair.
     */
    private boolean halfTimeMode = false;

    /**
     * Either hit icon opens the info popup in its started state.
     */
    private View.OnClickListener onHitDetailsClick = new View.OnClickListener() { public void onClick(View v) { Intent intent = new Intent(ParticipantPopupChangeActivity.this, NewUserPorraActivity.class); intent.putExtra("info", true); intent.putExtra("started", true); startActivity(intent); } };

    private boolean unusedFlagOne = false;
    private boolean unusedFlagTwo = false;
    private boolean unusedFlagThree = true;
    /**
     * Scorer entries received by setPlayersScorers and handed to the half-time fragment.
     */
    private ArrayList<MatchPlayer> scorerEvents;
    /**
     * True only after checkScorersUnchanged found the returned list equal, entry by entry, to
     * initialScorers; finishWithResult can cancel only when this is true.
     */
    private boolean scorersUnchanged = false;

    /**
     * Order matters throughout onCreate: views and the adapter first, then team ids, names and
     * scorer data, then the player map and scorer entries, and finally scores and visibility.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_participant_popup_change);
        // initViews must run first, because it creates playersAdapter and finds every view that
        // the rest of onCreate configures.
        initViews();

        // The pager starts hidden; showFullTimeTab and showHalfTimeTab make it visible and select
        // page 0 or page 1.
        pagerAdapter = new ResultsNavigationAdapter(this, getSupportFragmentManager());

        lyChangeScore = findViewById(R.id.lyChangeScore);
        tvFinalScore = findViewById(R.id.tvFinalScore);
        playersViewPager = findViewById(R.id.playersViewPager);
        playersViewPager.setAdapter(pagerAdapter);
        lyChangeScore.setVisibility(View.VISIBLE);
        playersViewPager.setVisibility(View.GONE);

        // Toggles between the two score modes, but with no changes left it only shows a toast.
        // scoreChangesRemaining is assigned further down, and the listener reads it on each click,
        // so it sees that value.
        btnAcceptScore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (scoreChangesRemaining == 0) { Toast.makeText(ParticipantPopupChangeActivity.this, R.string.error_change_score_no_remaining, Toast.LENGTH_SHORT).show(); return; }
                if (!halfTimeMode) { enterHalfTimeMode(); } else { returnToFullTime(); }
            }
        });

        Intent i = getIntent();
        // Team ids arrive as strings and must be set here, before the team labels,
        // loadMatchPlayers and applyScoreFromIntent use them. Without "localID" both ids stay 0.
        if (i.hasExtra("localID")) {
            String localId = i.getStringExtra("localID"); String visitorId = i.getStringExtra("visitorID");
            if (localId != null) localTeamId = Integer.parseInt(localId); if (visitorId != null) visitorTeamId = Integer.parseInt(visitorId);
            playersAdapter.setLocalTeamId(localTeamId); playersAdapter.setVisitorTeamId(visitorTeamId);
            playersAdapter.setLocalTeamName(i.getStringExtra("localName")); playersAdapter.setVisitorTeamName(i.getStringExtra("visitorName"));
        }

        setupPointsSection(i);
        // A value of -1 means no limit was passed. In that case the counter stays hidden, and the
        // change button shows only when the popup was opened to change the score (userChangeScore).
        scoreChangesRemaining = getIntent().getIntExtra("scoreChangesRemaining", -1);
        overtimePossible = getIntent().getBooleanExtra("overtimePossible", false);
        matchRecordId = getIntent().getStringExtra("id");
        matchId = getIntent().getStringExtra("matchID");
        localTeamDisplayName = getIntent().getStringExtra("localName");
        visitorTeamDisplayName = getIntent().getStringExtra("visitorName");
        lineups = getIntent().getStringExtra("lineups");

        // Both collections must exist before loadPlayersScorers, because markScorerUsed reads
        // scorersCount and orderedScorers for every scorer key.
        if (i.hasExtra("playersScorersGame")) { scorersCount = (HashMap<String, Integer>) i.getSerializableExtra("playersScorersGame"); } else { scorersCount = new HashMap<>(); }
        if (i.hasExtra("orderedScorers")) { orderedScorers = (ArrayList<String>) i.getSerializableExtra("orderedScorers"); } else { orderedScorers = new ArrayList<>(); }
        // The four names are built only when a "localName" extra exists; otherwise they stay null,
        // and the next line passes null labels to the adapter.
        if (i.hasExtra("localName")) { localTeamDisplayNameHalf = TeamNames.getTeamLabel(this, localTeamDisplayName, localTeamId); visitorTeamDisplayNameHalf = TeamNames.getTeamLabel(this, visitorTeamDisplayName, visitorTeamId); localTeamName = TeamNames.getDisplayName(this, localTeamDisplayName, -1); visitorTeamName = TeamNames.getDisplayName(this, visitorTeamDisplayName, -1); }
        // The labels are crossed: the visitor own-goal label is the local team label and the local
        // own-goal label is the visitor team label. addScorerEntry reads them back as slot keys.
        playersAdapter.setOwnGoalVisitorLabel(localTeamDisplayNameHalf); playersAdapter.setOwnGoalLocalLabel(visitorTeamDisplayNameHalf);

        matchDate = i.getStringExtra("date"); porraId = i.getStringExtra("porraID"); avatarJson = i.getStringExtra("avatar");
        // loadMatchPlayers fills playersById, which addScorerEntry needs when loadPlayersScorers
        // turns each scorer key into a list entry, so these two calls cannot swap.
        loadMatchPlayers(); loadPlayersScorers(i);
        boolean userChangeScore = i.hasExtra("userChangeScore");
        boolean userChangeBet = i.hasExtra("userChangeBet");
        matchStarted = i.getBooleanExtra("started", false);
        matchEnded = i.getBooleanExtra("ended", false);

        // Once the match has started or ended, the change button and the counter are hidden
        // whatever the limit. Before kick-off with a limit, the counter shows the remaining
        // changes out of 3; for example, 2 appends " (2/3)" to the label.
        if (matchStarted || matchEnded) { btnChange.setVisibility(View.GONE); tvChangesRemaining.setVisibility(View.GONE); }
        else if (scoreChangesRemaining >= 0) {
            btnChange.setVisibility(View.VISIBLE); tvChangesRemaining.setVisibility(View.VISIBLE);
            String suffix = " (" + scoreChangesRemaining + "/3)"; String label = getString(R.string.score_changes_remaining_text) + suffix; tvChangesRemaining.setText(label);
        } else { btnChange.setVisibility(userChangeScore ? View.VISIBLE : View.GONE); tvChangesRemaining.setVisibility(View.GONE); }

        // Standings are loaded only before kick-off; getRequestQueue creates the Volley queue on
        // first use.
        if (!matchStarted) loadLeagueStandings(getRequestQueue());

        // A cached bitmap for this record is preferred. Only when none exists is an avatar built
        // from avatarJson and cached for later opens; malformed JSON leaves avatarBitmap null.
        BitmapCache bitmapCache = MainActivity.getCachedImage(matchRecordId);
        if (bitmapCache != null) avatarBitmap = bitmapCache.getAvatar();

        try { if (avatarBitmap == null && avatarJson != null && !avatarJson.equals("")) { AvatarNoNick avatar = new AvatarNoNick(this); avatar.setAvatarBig(new Avatar2(new JSONObject(avatarJson))); avatarBitmap = avatar.getBitmap(); MainActivity.cacheBitmap(matchRecordId, avatarBitmap); } } catch (JSONException ignored) {}

        nick = i.getStringExtra("nick");
        redCards = i.getIntExtra("redCards", 0);
        yellowCards = i.getIntExtra("yellowCards", 0);
        // The raw card counts are kept as the initial values, while negative working values become
        // 0.
        initialRedCards = redCards; initialYellowCards = yellowCards;
        if (initialRedCards < 0) redCards = 0; if (initialYellowCards < 0) yellowCards = 0;

        // All arrows start enabled; applyScoreFromIntent then disables the ones whose score sits
        // at 0 or 12.
        btnLocalUp.setEnabled(true); btnLocalDown.setEnabled(true); btnVisitorUp.setEnabled(true); btnVisitorDown.setEnabled(true);

        applyScoreFromIntent(i);
        showScoreView();
        // When overtime is possible, an accept-only advice popup opens on top as soon as setup
        // ends.
        if (overtimePossible) { showOvertimeAdvice(); }
    }

    private void loadPlayersScorers(Intent intent) {
        // Each key in the "playersScorers" JSON array becomes a name in scorerNames and, through
        // addScorerEntry, a list entry whose scored index is its position. Invalid JSON is logged
        // and treated as an empty list. Without the extra, scorerNames stays null.
        if (intent.hasExtra("playersScorers")) {
            scorerNames = new ArrayList<>();
            try { initialScorers = new JSONArray(intent.getStringExtra("playersScorers")); } catch (JSONException ex) { initialScorers = new JSONArray(); ex.printStackTrace(); }
            int size = initialScorers.length();
            for (int j = 0; j < size; j++) {
                try { String key = initialScorers.getString(j); scorerNames.add(key); addScorerEntry(key, j); } catch (JSONException ignored) {}
            }
            // This second pass lets entries not matched by position take any goals still left in
            // scorersCount, in list order.
            consumeKnownScorers(scorerList);
        }
        // Hides the scorers section when no entry was added.
        if (playersAdapter.getCount() == 0) { rlPlayersA.setVisibility(View.GONE); }
        playersAdapter.notifyDataSetChanged();
    }

    private void setupPointsSection(Intent intent) {
        // Both points rows stay hidden unless "pointsHit" is present; "pointsScorers" then
        // defaults to 0 when absent.
        lyPointsScorers.setVisibility(View.GONE); lyPoints.setVisibility(View.GONE);
        if (intent.hasExtra("pointsHit")) {
            lyPoints.setVisibility(View.VISIBLE); lyPointsScorers.setVisibility(View.VISIBLE);
            double hitPoints = intent.getDoubleExtra("pointsHit", 0.0);
            double scorerPoints = intent.getDoubleExtra("pointsScorers", 0.0);
            tvPoints.setText(NumberFormatter.roundedStringTrimmed(hitPoints, 2)); tvPointsScorers.setText(NumberFormatter.roundedStringTrimmed(scorerPoints, 2));
            // A tap flashes the tapped row, then waits the duration FlashAnimator returns before
            // opening the points screen. That screen receives every extra of this activity's own
            // Intent.
            View.OnClickListener pointsClick = new View.OnClickListener() { public void onClick(final View v) { int duration = FlashAnimator.flashColor(ParticipantPopupChangeActivity.this, v, 500, 3, R.color.yellow); new Handler().postDelayed(new Runnable() { @Override public void run() { Intent pointsIntent = new Intent(ParticipantPopupChangeActivity.this, GlobalPorraPointsActivity.class); Intent sourceIntent = ParticipantPopupChangeActivity.this.getIntent(); if (sourceIntent != null) pointsIntent.putExtras(sourceIntent); startActivity(pointsIntent); } }, duration); } };
            lyPoints.setOnClickListener(pointsClick); lyPointsScorers.setOnClickListener(pointsClick);
            startBlinkAnimation(imClickPoints); startBlinkAnimation(imClickPointsScorers);
        }
    }

    private void applyScoreFromIntent(Intent intent) {
        // Official values default to -1, meaning no result, and user predictions default to 0. The
        // initial copies are taken before any clamping, and negative half-time predictions are
        // then raised to 0.
        officialLocalScore = intent.getIntExtra("localScore", -1); officialVisitorScore = intent.getIntExtra("visitorScore", -1);
        officialLocalHalfScore = intent.getIntExtra("localScoreHalf", -1); officialVisitorHalfScore = intent.getIntExtra("visitorScoreHalf", -1);
        localScore = intent.getIntExtra("userLocalScore", 0); visitorScore = intent.getIntExtra("userVisitorScore", 0);
        initialLocalScore = localScore; initialVisitorScore = visitorScore;
        localHalfScore = intent.getIntExtra("userLocalScoreHalf", 0); visitorHalfScore = intent.getIntExtra("userVisitorScoreHalf", 0);
        initialLocalHalfScore = localHalfScore; initialVisitorHalfScore = visitorHalfScore;
        if (localHalfScore < 0) localHalfScore = 0; if (visitorHalfScore < 0) visitorHalfScore = 0;

        // Only the full-time pair is bounded here. A score of 0 disables its down arrow, and a
        // score of 12 or more is cut to 12 with the up arrow disabled; for example, 14 shows as
        // 12.
        if (localScore == 0) { btnLocalDown.setEnabled(false); }
        else if (localScore >= 12) { localScore = 12; btnLocalUp.setEnabled(false); }
        if (visitorScore == 0) { btnVisitorDown.setEnabled(false); }
        else if (visitorScore >= 12) { visitorScore = 12; btnVisitorUp.setEnabled(false); }

        // Both hit icons are set once an official full-time result exists, including the half-time
        // icon, whose official values may still be -1.
        if (officialLocalScore >= 0) updateHitIcons();

        tvLocalName.setText(TeamNames.getDisplayName(this, localTeamDisplayName, Integer.valueOf(localTeamId)));
        tvVisitorName.setText(TeamNames.getDisplayName(this, visitorTeamDisplayName, Integer.valueOf(visitorTeamId)));
        tvLocalTeamScore.setText(Integer.toString(localScore)); tvVisitorTeamScore.setText(Integer.toString(visitorScore));
        tvLocalName.setOnClickListener(onLocalTeamClick); tvVisitorName.setOnClickListener(onVisitorTeamClick);

        // Each summary line shows a prediction as "local - visitor", for example "2 - 1", for full
        // time and for half time.
        String scoreLabel = getString(R.string.selectScoreSameLine) + ": "; String scoreValue = localScore + " - " + visitorScore; tvScoreText.setText(scoreLabel); tvScoreRight.setText(scoreValue);
        String halfLabel = getString(R.string.selectScoreHalfSameLine) + ": "; String halfValue = localHalfScore + " - " + visitorHalfScore; tvScoreHalfText.setText(halfLabel); tvScoreHalfRight.setText(halfValue);
    }

    private void registerPlayers(JSONArray players, boolean localTeam) {
        // Each player needs "known" and "id". A missing key throws, and the outer catch ends the
        // loop, so later players in that array are not registered; a missing "number" only leaves
        // it at -1.
        if (players == null) return;
        try {
            int count = players.length();
            for (int j = 0; j < count; j++) {
                JSONObject playerObj = players.getJSONObject(j);
                int number = -1;
                try { number = playerObj.getInt("number"); } catch (JSONException ignored) {}
                String name = playerObj.getString("known");
                String id = playerObj.getString("id");
                MatchPlayer player = new MatchPlayer(name, number, id);
                // The injured flag records the side: true for local players and false for visitor
                // players. addScorerEntry reads it to pick the team label.
                player.setInjured(localTeam);
                if (id != null) {
                    // Only ids that parse to a positive int are stored; "0", negative and
                    // non-numeric ids are skipped silently.
                    try { Integer idValue = Integer.valueOf(Integer.parseInt(id)); if (idValue.intValue() > 0) playersById.put(id, player); } catch (Exception ignored) {}
                }
            }
        } catch (JSONException ignored) {}
    }

    private void applyTeamRanking(JSONObject teamObj) {
        try {
            // A missing "teamID" or "rank", or a non-numeric id, ends this call silently. rank is
            // zero-based, so 0 is shown as 1 and passed as 1 to ProgressColorizer.
            Integer candidateTeamId = Integer.parseInt(teamObj.getString("teamID")); int rank = teamObj.getInt("rank");
            // The same entry may update the local side, the visitor side or neither. Both flags
            // get the league icon, with leagueId passed for both arguments.
            if (candidateTeamId.equals(localTeamId)) {
                rlRankingLocal.setVisibility(View.VISIBLE); tvRankingLocal.setText(Integer.toString(rank + 1));
                ProgressColorizer.applyProgressFilter(rank + 1, imLocalRankingBg);
                imRankingFlagLocal.setImageResource(IconResources.getLeagueIconPush(Integer.toString(leagueId.intValue()), Integer.toString(leagueId.intValue())));
            }
            if (candidateTeamId.equals(visitorTeamId)) {
                rlRankingVisitor.setVisibility(View.VISIBLE); tvRankingVisitor.setText(Integer.toString(rank + 1));
                ProgressColorizer.applyProgressFilter(rank + 1, imVisitorRankingBg);
                imRankingFlagVisitor.setImageResource(IconResources.getLeagueIconPush(Integer.toString(leagueId.intValue()), Integer.toString(leagueId.intValue())));
            }
        } catch (Exception ignored) {}
    }

    private void enterHalfTimeMode() {
        // A half score is reset to 0 when its team's full score differs from the opening value or
        // is now below the half score. For example, opened at 2-1 with half 1-1 and local raised
        // to 3: local half becomes 0, while visitor half stays 1.
        halfTimeMode = true; tvFinalScore.setText(R.string.selectScoreHalfSameLine);
        if (localScore != initialLocalScore || localScore < localHalfScore) localHalfScore = 0;
        if (visitorScore != initialVisitorScore || visitorScore < visitorHalfScore) visitorHalfScore = 0;
        tvLocalTeamScore.setText(Integer.toString(localHalfScore)); tvVisitorTeamScore.setText(Integer.toString(visitorHalfScore));
    }

    /**
     * This only switches the pager to the full-time page; halfTimeMode stays true, so later
     * btnAcceptScore taps keep calling this method.
     */
    private void returnToFullTime() { showFullTimeTab(); }

    /**
     * Cancels without a result when nothing differs from the values the popup opened with,
     * including the scorers. Otherwise it returns every field and the porra's id. The visitor
     * score is written under both "visitorScore" and "visitantScore".
     */
    private void finishWithResult() {
        // scorersUnchanged is set only by checkScorersUnchanged, so unless that method found the
        // scorer list equal, this always returns RESULT_OK with the data below.
        if (scorersUnchanged && redCards == initialRedCards && yellowCards == initialYellowCards && localScore == initialLocalScore && visitorScore == initialVisitorScore && localHalfScore == initialLocalHalfScore && visitorHalfScore == initialVisitorHalfScore) {
            setResult(RESULT_CANCELED); finish(); return;
        }
        // Both callers set playersScorers before coming here, so toString below has a list to
        // write. The confirm sound plays only when there is something to return.
        Intent data = new Intent(); SoundPlayer.playSound(getApplicationContext(), R.raw.btn_ok);
        data.putExtra("localScore", localScore); data.putExtra("visitorScore", visitorScore);
        data.putExtra("localScoreHalf", localHalfScore); data.putExtra("visitorScoreHalf", visitorHalfScore);
        data.putExtra("redCards", redCards); data.putExtra("yellowCards", yellowCards);
        data.putExtra("playersScorers", playersScorers.toString()); data.putExtra("visitantScore", visitorScore); data.putExtra("porraID", porraId);
        setResult(RESULT_OK, data); finish();
    }

    private void setupPlayersList() {
        // scorerList is created together with the adapter that shows it; addScorerEntry later
        // appends to this same list.
        lvPlayersA = findViewById(R.id.lvPlayersA);
        scorerList = new ArrayList<>();
        playersAdapter = new HitScorersAdapter(this, scorerList);
        playersAdapter.setEmptyVisibility(View.GONE);
        lvPlayersA.setAdapter(playersAdapter);
    }

    // Stores the earliest time at which the standings may be requested again
    private void storeRequestTime(AppDatabase db, String requestKey) {
        // The configured delay is added as seconds to the current time; for example, a value of
        // 300 stores now plus 300 seconds. isStandingsExpired compares against this date.
        Date now = new Date(); Calendar calendar = Calendar.getInstance(); calendar.setTime(now);
        calendar.add(Calendar.SECOND, db.getCallDelayMinutes("repCallLeagueStandings"));
        db.saveUrlDate(requestKey, calendar.getTime());
    }

    private void fitWindowToScreen() {
        // The window takes the full screen width and the height that the popup root declares in
        // its layout params.
        ViewGroup.LayoutParams params = rlUserPopup.getLayoutParams();
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point(); display.getSize(screenSize);
        int screenWidth = screenSize.x;
        getWindow().setLayout(screenWidth, params.height);
    }

    /**
     * showScoreView and showChangeScoreView switch between the read-only summary and the editing
     * controls.
     */
    private void showScoreView() { showScoreLayout.setVisibility(View.VISIBLE); changeScoreLayout.setVisibility(View.GONE); }

    private void showChangeScoreView() { changeScoreLayout.setVisibility(View.VISIBLE); showScoreLayout.setVisibility(View.GONE); }

    /**
     * Flashes the tapped name or ranking background, then opens that team's matches once the flash
     * duration has passed. Ranking taps also add level 3 to the Intent.
     */
    private void openTeamMatches(boolean local, boolean rankingClick) {
        Intent intent = new Intent(this, MatchesTeamActivity.class);
        View animatedView = null; int animationDuration;
        if (local) {
            animatedView = rankingClick ? imLocalRankingBg : tvLocalName; intent.putExtra("teamID", localTeamId); intent.putExtra("team", localTeamName);
        } else {
            animatedView = rankingClick ? imVisitorRankingBg : tvVisitorName; intent.putExtra("teamID", visitorTeamId); intent.putExtra("team", visitorTeamName);
        }
        if (rankingClick) intent.putExtra("level", 3);
        animationDuration = rankingClick ?
                FlashAnimator.flashImage(this, animatedView, 500, 3, R.drawable.nivel_white_border, R.drawable.nivel_black_border, true) :
                FlashAnimator.flashTinted(this, animatedView, 500, 3, R.color.yellow, R.drawable.button_style_team_white_bg, true);
        // The Intent is built before the delay, so its extras carry the ids and names from the
        // moment of the tap.
        new Handler().postDelayed(new Runnable() { @Override public void run() { startActivity(intent); } }, animationDuration);
    }

    private void showHalfTimeTab() {
        // A fragment already held is updated at once. The posted runnable then fetches page 1 from
        // the adapter on a later loop pass and gives it the team names, both score pairs, the
        // scorer order and the scorer entries.
        playersViewPager.setCurrentItem(1); playersViewPager.setVisibility(View.VISIBLE);
        if (halfTimeFragment != null) {
            halfTimeFragment.setFullTimeScore(localScore, visitorScore);
            halfTimeFragment.setHalfTimeScore(localHalfScore, visitorHalfScore);
        }
        new Handler().post(new Runnable() { @Override public void run() { halfTimeFragment = (ScorersOrderFragment) pagerAdapter.getItem(1); if (halfTimeFragment != null) { halfTimeFragment.setTeamNames(localTeamDisplayNameHalf, visitorTeamDisplayNameHalf, localTeamId, visitorTeamId, null); halfTimeFragment.setFullTimeScore(localScore, visitorScore); halfTimeFragment.setHalfTimeScore(localHalfScore, visitorHalfScore); halfTimeFragment.setOrder(playersScorers); halfTimeFragment.setScorers(scorerEvents, false); } } });
    }

    private void showOvertimeAdvice() {
        // Accept-only popup showing the overtime title and text.
        Intent intent = new Intent(this, ConfirmLightBluePopupActivity.class);
        intent.putExtra("text", getString(R.string.overtime_advice_title)); intent.putExtra("textExtra", getString(R.string.overtime_advice_text)); intent.putExtra("ONLY_ACCEPT", true); startActivity(intent);
    }

    private void showFullTimeTab() {
        // Follows the same pattern as showHalfTimeTab for page 0. The fragment also gets the
        // lineups and, for each team, whether its edited full-time score is at least the opening
        // one; opened 2-1 and edited to 1-1 passes false for local and true for visitor.
        playersViewPager.setCurrentItem(0); playersViewPager.setVisibility(View.VISIBLE);
        if (fullTimeFragment != null) { fullTimeFragment.updateScore(localScore, visitorScore, true); fullTimeFragment.setHalfScore(localHalfScore, visitorHalfScore); }
        new Handler().post(new Runnable() { @Override public void run() { fullTimeFragment = (PlayersScoreFragment) pagerAdapter.getItem(0); if (fullTimeFragment != null) { fullTimeFragment.setLineupsJson(lineups); fullTimeFragment.setMatch(localTeamDisplayNameHalf, visitorTeamDisplayNameHalf, localTeamId, visitorTeamId, null); fullTimeFragment.updateScore(localScore, visitorScore, true); fullTimeFragment.setHalfScore(localHalfScore, visitorHalfScore); fullTimeFragment.applyGoalScorers(scorerNames, initialLocalScore <= localScore, initialVisitorScore <= visitorScore); } } });
    }

    private void startArrowAnimations() {
        // Both team arrows are made visible and given the looping grow animation, each with its
        // own Animation instance.
        ImageView localArrow = findViewById(R.id.imClickLocal); ImageView visitorArrow = findViewById(R.id.imClickVisitor);
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        localArrow.setVisibility(View.VISIBLE); Animation localAnimation = AnimationUtils.loadAnimation(this, R.anim.button_grow_repeat_delay_center_infinite); localAnimation.setInterpolator(new LinearInterpolator()); localAnimation.setStartTime(2000L); localArrow.startAnimation(localAnimation);
        visitorArrow.setVisibility(View.VISIBLE); Animation visitorAnimation = AnimationUtils.loadAnimation(this, R.anim.button_grow_repeat_delay_center_infinite); visitorAnimation.setInterpolator(new LinearInterpolator()); visitorAnimation.setStartTime(2000L); visitorArrow.startAnimation(visitorAnimation);
    }

    private void decrementLocalScore() {
        // In full-time mode the score never goes below 0: reaching 0 disables the down arrow, and
        // any step down re-enables the up arrow.
        if (!halfTimeMode) {
            localScore--; btnLocalUp.setEnabled(true);
            if (localScore <= 0) { localScore = 0; btnLocalDown.setEnabled(false); }
            tvLocalTeamScore.setText(String.valueOf(localScore));
        } else {
            // In half-time mode the floor is also 0. The up arrow is re-enabled without comparing
            // against the full-time score, because incrementLocalScore enforces that cap.
            localHalfScore--; btnLocalUp.setEnabled(true); btnLocalUp.setVisibility(View.VISIBLE);
            if (localHalfScore <= 0) { localHalfScore = 0; btnLocalDown.setEnabled(false); }
            tvLocalTeamScore.setText(String.valueOf(localHalfScore));
        }
    }

    private void decrementVisitorScore() {
        if (!halfTimeMode) {
            visitorScore--; btnVisitorUp.setEnabled(true);
            if (visitorScore <= 0) { visitorScore = 0; btnVisitorDown.setEnabled(false); }
            tvVisitorTeamScore.setText(String.valueOf(visitorScore));
        } else {
            // The visitor up arrow is re-enabled only while the half score is below the full-time
            // score; for example, with full 2 and half going from 2 to 1, it is enabled.
            visitorHalfScore--;
            if (visitorHalfScore <= 0) { visitorHalfScore = 0; btnVisitorDown.setEnabled(false); }
            if (visitorHalfScore < visitorScore) { btnVisitorUp.setEnabled(true); btnVisitorUp.setVisibility(View.VISIBLE); }
            tvVisitorTeamScore.setText(String.valueOf(visitorHalfScore));
        }
    }

    private void incrementLocalScore() {
        if (!halfTimeMode) {
            // The cap is checked before incrementing: at 11, one tap gives 12 with the up arrow
            // still enabled, and the next tap disables it without changing the score.
            if (localScore >= 12) { localScore = 12; btnLocalUp.setEnabled(false); tvLocalTeamScore.setText(String.valueOf(localScore)); return; }
            localScore++; btnLocalDown.setEnabled(true); btnLocalDown.setVisibility(View.VISIBLE); tvLocalTeamScore.setText(String.valueOf(localScore));
        } else {
            // The half score may not exceed the full-time score or 12. A tap at the limit shows a
            // toast and sets the half score to the full score; for example, full 1 with half 1
            // stays at 1.
            if (localHalfScore >= 12 || localHalfScore >= localScore) { Toast.makeText(this, R.string.error_half_time_score_cant_exceed, Toast.LENGTH_SHORT).show(); localHalfScore = localScore; tvLocalTeamScore.setText(String.valueOf(localHalfScore)); return; }
            localHalfScore++; btnLocalDown.setEnabled(true); btnLocalDown.setVisibility(View.VISIBLE); tvLocalTeamScore.setText(String.valueOf(localHalfScore));
        }
    }

    private void incrementVisitorScore() {
        if (!halfTimeMode) {
            // Here the cap is applied after incrementing, so reaching 12 disables the up arrow on
            // the same tap.
            visitorScore++; btnVisitorDown.setEnabled(true);
            if (visitorScore >= 12) { visitorScore = 12; btnVisitorUp.setEnabled(false); }
            tvVisitorTeamScore.setText(String.valueOf(visitorScore));
        } else {
            if (visitorHalfScore >= 12 || visitorHalfScore >= visitorScore) { Toast.makeText(this, R.string.error_half_time_score_cant_exceed, Toast.LENGTH_SHORT).show(); visitorHalfScore = visitorScore; tvVisitorTeamScore.setText(String.valueOf(visitorHalfScore)); return; }
            visitorHalfScore++; btnVisitorDown.setEnabled(true); btnVisitorDown.setVisibility(View.VISIBLE); tvVisitorTeamScore.setText(String.valueOf(visitorHalfScore));
        }
    }

    private void startBlinkAnimation(ImageView view) {
        // Makes the hint arrow visible and loops the grow animation on it.
        view.setVisibility(View.VISIBLE); Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_grow_repeat);
        animation.setInterpolator(new LinearInterpolator()); animation.setStartTime(2000L); view.startAnimation(animation);
    }

    private void updateHitIcons() {
        // The full-time icon compares the full-time official and predicted pairs, and the
        // half-time icon compares the half-time pairs.
        setHitIcon(imHitDetails, officialLocalScore, officialVisitorScore, localScore, visitorScore);
        setHitIcon(imHitHalfDetails, officialLocalHalfScore, officialVisitorHalfScore, localHalfScore, visitorHalfScore);
    }

    // Result types: -1 wrong outcome, 0 exact score, 1 same goal difference, 2 winner and one team's goals, 3 winner and total goals, 4 winner only
    private void setHitIcon(ImageView target, int officialLocal, int officialVisitor, int userLocal, int userVisitor) {
        int diffOfficial = officialLocal - officialVisitor; int diffUser = userLocal - userVisitor;
        // Draws count as the same outcome through diffOfficial == diffUser. Official 3-1 against a
        // prediction of 4-0 gives diffs 2 and 4 with the same sign, different local goals and
        // equal totals of 4, so type 3; against 3-0 it is type 2, because the winner's goals
        // match. Official 1-0 against 0-0 fails this check and stays -1.
        boolean sameSign = (diffOfficial > 0 && diffUser > 0) || (diffOfficial < 0 && diffUser < 0) || diffOfficial == diffUser;
        boolean exactResult = officialLocal == userLocal && officialVisitor == userVisitor;
        int resultType = -1;
        if (sameSign) {
            resultType = 1;
            if (exactResult) resultType = 0;
            else if (diffOfficial == diffUser) resultType = 1;
            else if ((diffOfficial > 0 && officialLocal == userLocal) || (diffOfficial < 0 && officialVisitor == userVisitor)) resultType = 2;
            else if (officialLocal + officialVisitor == userLocal + userVisitor) resultType = 3;
            else resultType = 4;
        }
        target.setImageResource(IconResources.getParticipantHitIcon(resultType)); target.setVisibility(View.VISIBLE);
    }

    private void markScorerUsed(String scorerKey, int position, MatchPlayer player) {
        // An entry counts as used only when its key still has goals left and orderedScorers holds
        // the same key at the same position; each use consumes one goal. With counts {A: 2} and
        // order [A, B], A at position 0 is used and leaves A at 1, while A at position 1 is not.
        Integer count = scorersCount.get(scorerKey); boolean used = false;
        if (count != null && count.intValue() > 0 && orderedScorers.size() > position) { String ordered = orderedScorers.get(position); used = ordered != null && ordered.equals(scorerKey); if (used) scorersCount.put(scorerKey, Integer.valueOf(count.intValue() - 1)); }
        // Both flags take the match result, so consumeKnownScorers later skips entries already
        // marked as starters.
        player.setStarter(used); player.setSubstituted(used);
    }

    private void consumeKnownScorers(ArrayList<MatchPlayer> players) {
        int size = players.size();
        for (int j = 0; j < size; j++) {
            MatchPlayer player = players.get(j);
            // Unmarked entries take remaining goals of their squad key in list order; an entry
            // marked here gets only the starter flag.
            if (!player.isStarter()) { Integer count = (Integer) scorersCount.get(player.getSquadKey()); if (count != null && count.intValue() > 0) { scorersCount.put(player.getSquadKey(), Integer.valueOf(count.intValue() - 1)); player.setStarter(true); } }
        }
    }

    private void loadLeagueStandings(RequestQueue queue) {
        // Without a known league, one is derived only when both teams map to the same league code,
        // so a match between different leagues shows no ranking.
        if (leagueId == null) { String localCode = TeamNames.getLeagueCode(getApplicationContext(), localTeamId); String visitorCode = TeamNames.getLeagueCode(getApplicationContext(), visitorTeamId); if (localCode != null && localCode.equals(visitorCode)) leagueId = Integer.parseInt(TeamNames.getLeagueId(localCode)); }
        if (queue == null || standingsRequested || leagueId == null) return;
        standingsRequested = true; int hashCode = 0; final AppDatabase db = new AppDatabase(this);
        final String requestKey = "league_standings"; CodeLabel standingsLabel = db.getCall(requestKey);
        // A cached response is shown at once. The server is called only when the stored
        // next-allowed time has passed or none was stored; the cached hash code is kept for the
        // request parameters.
        if (standingsLabel != null) { hashCode = standingsLabel.getCode(); String standingsJson = standingsLabel.getLabel(); if (standingsJson != null) { try { applyLeagueStandings(new JSONObject(standingsJson)); } catch (JSONException ignored) {} if (!isStandingsExpired(db, requestKey)) return; } }
        Log.e("LeagueStandings", "Calling server");
        final int hashForRequest = hashCode;
        // User id and token are appended to the standings URL as two path segments.
        String[] credentials = db.getUserIdAndToken(); String url = AppUrls.getLeagueStandingsUrl() + credentials[0] + "/" + credentials[1];
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override public void onResponse(final String response) {
                try {
                    JSONObject json = new JSONObject(response); Log.e("LeagueStandings", "Server response"); String errorCode = json.getString("error");
                    // Error "0" stores the next-allowed time, redraws the rankings and caches the
                    // whole response with its hash code, or 0 when absent. Errors "1", "2" and "3"
                    // start InitActivity with LOGOUT set and finish this popup; any other code is
                    // ignored, as are network errors.
                    if (errorCode.equals("0")) {
                        storeRequestTime(db, requestKey); applyLeagueStandings(json); int newHashCode = 0; try { newHashCode = json.getInt("hashCode"); } catch (JSONException ignored) {} db.saveCall(requestKey, newHashCode, json.toString());
                    } else { int errorValue = 0; boolean invalidSession = errorCode.equals("1") | errorCode.equals("2"); if (errorCode.equals("3") | invalidSession) errorValue = 1; if (errorValue > 0) { Intent logoutIntent = new Intent(ParticipantPopupChangeActivity.this, InitActivity.class); logoutIntent.setFlags(268468224); logoutIntent.putExtra("LOGOUT", true); startActivity(logoutIntent); finish(); } }
                } catch (JSONException ex) { ex.printStackTrace(); }
            }
        }, new Response.ErrorListener() { @Override public void onErrorResponse(VolleyError error) {} }) {
            // "hashCode" is posted only when the cached response had a positive one.
            @Override protected Map<String, String> getParams() { Map<String, String> params = new HashMap<>(); if (hashForRequest > 0) params.put("hashCode", Integer.toString(hashForRequest)); return params; }
        };
        // Two-minute timeout with no retries. Volley caching is off for this request, and the
        // queue's cache is cleared before adding it.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f)); request.setShouldCache(false); queue.getCache().clear(); queue.add(request);
    }

    private JSONArray findTeamPlayers(JSONObject matchObj, int teamIdToFind) throws JSONException {
        // Returns the players of the first team in "teams" whose id matches, or an empty array
        // when none does; a missing key throws to the caller.
        JSONArray teams = (JSONArray) matchObj.get("teams"); int count = teams.length(); boolean found = false; JSONObject teamObj = null;
        for (int j = 0; !found && j < count; j++) { teamObj = (JSONObject) teams.get(j); found = teamObj.getInt("id") == teamIdToFind; }
        if (found) return (JSONArray) teamObj.get("players"); else return new JSONArray();
    }

    private void loadMatchPlayers() {
        try {
            JSONArray matches = MainActivity.getTeamPlayers(this); int count = matches.length(); boolean gotLocal = false; boolean gotVisitor = false;
            // Scans the matches until both teams have a non-empty player list. A team found once
            // is not searched again, while an unfound team's array is overwritten by each later
            // match.
            for (int j = 0; (!gotLocal || !gotVisitor) && j < count; j++) {
                JSONObject matchObj = (JSONObject) matches.get(j);
                if (!gotLocal) localPlayers = findTeamPlayers(matchObj, localTeamId);
                if (!gotVisitor) visitorPlayers = findTeamPlayers(matchObj, visitorTeamId);
                gotLocal = localPlayers != null && localPlayers.length() > 0; gotVisitor = visitorPlayers != null && visitorPlayers.length() > 0;
            }
            // A JSON error during the scan skips both the map creation and the registrations.
            if (playersById == null) playersById = new HashMap<>();
            registerPlayers(localPlayers, true); registerPlayers(visitorPlayers, false);
        } catch (JSONException ignored) {}
        // The list heading is set even when loading players failed.
        String label = getString(R.string.selectScorers_global) + ":"; tvPlayersAText.setText(label);
    }

    private void initViews() {
        // Score and ranking views are found first. setupPlayersList creates the adapter that
        // onCreate uses right after initViews returns.
        initScoreViews(); initRankingViews();
        changeScoreLayout = findViewById(R.id.rlChangeScore); showScoreLayout = findViewById(R.id.rlShowScore);
        btnOk = findViewById(R.id.btnOk); btnOk.setOnClickListener(this);
        btnChange = findViewById(R.id.btnChange); btnChange.setOnClickListener(this);
        rlUserPopup = findViewById(R.id.rlUserPopup); rlStats = findViewById(R.id.rlStats); btnClose = findViewById(R.id.btnClose); btnBack = findViewById(R.id.btnBack);
        // The close button is hidden. The root layout, btnBack and btnClose all close the popup
        // through onClick.
        rlUserPopup.setOnClickListener(this); rlStats.setOnClickListener(this); btnClose.setOnClickListener(this); btnClose.setVisibility(View.GONE); btnBack.setOnClickListener(this);
        // Needs rlUserPopup, which is found just above.
        fitWindowToScreen();
        tvLocalTeamScore = findViewById(R.id.tvLocalTeamScore); tvVisitorTeamScore = findViewById(R.id.tvVisitorTeamScore); tvLocalName = findViewById(R.id.tvLocalName); tvVisitorName = findViewById(R.id.tvVisitorName);
        tvLocalName.setVisibility(View.VISIBLE); tvVisitorName.setVisibility(View.VISIBLE);
        btnLocalUp = findViewById(R.id.btnLocalUp); btnLocalDown = findViewById(R.id.btnLocalDown); btnVisitorUp = findViewById(R.id.btnVisitorUp); btnVisitorDown = findViewById(R.id.btnVisitorDown);
        btnLocalUp.setOnClickListener(this); btnLocalDown.setOnClickListener(this); btnVisitorUp.setOnClickListener(this); btnVisitorDown.setOnClickListener(this);
        btnAcceptScore = findViewById(R.id.btnAcceptScore); tvChangesRemaining = findViewById(R.id.tvNumChangesScore); setupPlayersList();
        lyPoints = findViewById(R.id.lyPoints); lyPointsScorers = findViewById(R.id.lyPointsScorers);
        tvPointsScorers = findViewById(R.id.tvPointsScorers); imClickPoints = findViewById(R.id.imClickPoints); imClickPointsScorers = findViewById(R.id.imClickPointsScorers);
        tvPoints = findViewById(R.id.tvPoints); lyPointsScorers.setVisibility(View.GONE); lyPoints.setVisibility(View.GONE);
        startArrowAnimations();
    }

    private void initScoreViews() {
        tvScoreText = findViewById(R.id.tvScoreText); tvScoreRight = findViewById(R.id.tvScoreRight); imHitDetails = findViewById(R.id.imHitDetails); imHitHalfDetails = findViewById(R.id.imHitHalfDetails);
        imHitDetails.setOnClickListener(onHitDetailsClick); imHitHalfDetails.setOnClickListener(onHitDetailsClick); imHitDetails.setVisibility(View.GONE); imHitHalfDetails.setVisibility(View.GONE);
        tvScoreHalfText = findViewById(R.id.tvScoreHalfText); tvScoreHalfRight = findViewById(R.id.tvScoreHalfRight);
        tvPlayersAText = findViewById(R.id.tvPlayersAText); rlPlayersA = findViewById(R.id.rlPlayersA);
    }

    private void initRankingViews() {
        rlRankCircleVisitor = findViewById(R.id.rlRankCircleVisitor); rlRankCircleLocal = findViewById(R.id.rlRankCircleLocal);
        imLocalRankingBg = findViewById(R.id.imLocalRankingBg); imVisitorRankingBg = findViewById(R.id.imVisitorRankingBg);
        imRankingFlagLocal = findViewById(R.id.imRankingFlagLocal); tvRankingLocal = findViewById(R.id.tvRankingLocal); imRankingFlagVisitor = findViewById(R.id.imRankingFlagVisitor); tvRankingVisitor = findViewById(R.id.tvRankingVisitor);
        rlRankingLocal = findViewById(R.id.rlRankingLocal); rlRankingVisitor = findViewById(R.id.rlRankingVisitor);
        // Rankings start invisible, keeping their layout space, until applyTeamRanking shows them;
        // the league flags start gone.
        rlRankingLocal.setVisibility(View.INVISIBLE); rlRankingVisitor.setVisibility(View.INVISIBLE);
        imRankingFlagLocal.setVisibility(View.GONE); imRankingFlagVisitor.setVisibility(View.GONE);
        // The flag and the rank circle of each team share one listener.
        imRankingFlagLocal.setOnClickListener(onLocalRankingClick); rlRankCircleLocal.setOnClickListener(onLocalRankingClick); imRankingFlagVisitor.setOnClickListener(onVisitorRankingClick); rlRankCircleVisitor.setOnClickListener(onVisitorRankingClick);
    }

    private boolean isStandingsExpired(AppDatabase db, String requestKey) {
        Date callDate = db.getUrlDate(requestKey); Date now = new Date();
        // Counts as expired when no date was stored or the stored next-allowed time has passed.
        return callDate == null || now.after(callDate);
    }

    private void applyLeagueStandings(JSONObject json) {
        // Both rankings are hidden first, so a team absent from the new data keeps no old rank.
        // Both callers reach here only after leagueId is set.
        rlRankingLocal.setVisibility(View.INVISIBLE); rlRankingVisitor.setVisibility(View.INVISIBLE);
        String leagueIdString = Integer.toString(leagueId.intValue());
        try {
            JSONArray leagues = json.getJSONArray("leagues"); int leagueCount = leagues.length();
            for (int j = 0; j < leagueCount; j++) {
                try {
                    JSONObject leagueObj = leagues.getJSONObject(j);
                    // Only leagues whose "leagueID" matches leagueId as a string are used. Every
                    // team of every group goes to applyTeamRanking, and a malformed league entry
                    // is skipped without stopping the others.
                    if (leagueIdString.equals(leagueObj.getString("leagueID"))) {
                        JSONArray groups = leagueObj.getJSONArray("groups"); int groupCount = groups.length();
                        for (int g = 0; g < groupCount; g++) {
                            JSONArray teams = groups.getJSONObject(g).getJSONArray("teams"); int teamCount = teams.length();
                            for (int t = 0; t < teamCount; t++) applyTeamRanking(teams.getJSONObject(t));
                        }
                    }
                } catch (JSONException ignored) {}
            }
        } catch (JSONException ignored) {}
    }

    public void setPlayersScorers(JSONArray newPlayersScorers, ArrayList<MatchPlayer> newScorerEvents) {
        // Stores the returned keys, with null becoming an empty list, and checks whether any two
        // neighbouring keys differ, stopping at the first difference. [A, A] has no difference,
        // while [A, B, A] has one at the second entry.
        String lastScorer = null; boolean hasDifferentScorers = false;
        if (newPlayersScorers != null) playersScorers = newPlayersScorers; else playersScorers = new JSONArray();
        int count = playersScorers.length();
        for (int j = 0; !hasDifferentScorers && j < count; j++) {
            try { String currentScorer = playersScorers.getString(j); hasDifferentScorers = lastScorer != null && !lastScorer.equals(currentScorer); lastScorer = currentScorer; } catch (JSONException ignored) {}
        }
        ArrayList<String> scorerKeys = new ArrayList<>();
        count = playersScorers.length();
        for (int j = 0; j < count; j++) { try { scorerKeys.add(playersScorers.getString(j)); } catch (JSONException ignored) {} }
        scorerEvents = newScorerEvents;
        // The order tab opens only when the scorers differ and the full-time score has at least
        // two goals: for non-negative scores the two tests exclude 0-0, 1-0 and 0-1, so 1-1 or 2-0
        // opens the tab. Otherwise the result is returned at once.
        if (hasDifferentScorers && (localScore > 1 || visitorScore != 0) && (localScore != 0 || visitorScore > 1)) showHalfTimeTab(); else finishWithResult();
    }

    public void checkScorersUnchanged(JSONArray action, boolean continueToHalfTime) {
        // Without a match id nothing is recorded and the popup stays open.
        if (matchId == null) return; scorersUnchanged = false;
        // The lists are equal only with the same length and equal keys at every position, so [A,
        // B] against [B, A] counts as a change. A read failure leaves the flag as it was.
        boolean sameLength = action.length() == initialScorers.length();
        if (sameLength) { scorersUnchanged = true; int count = initialScorers.length(); for (int j = 0; scorersUnchanged && j < count; j++) { try { scorersUnchanged = initialScorers.getString(j).equals(action.getString(j)); } catch (Exception ignored) {} } }
        // With continueToHalfTime the new list is stored and the popup stays open.
        playersScorers = action; if (!continueToHalfTime) finishWithResult();
    }

    private void addScorerEntry(String scorerName, int index) {
        try {
            // A known player id produces a fresh copy, so the shared playersById entry is not
            // marked. The copy's side flag picks the team label used as its note.
            MatchPlayer existing = playersById.get(scorerName);
            if (existing != null) {
                MatchPlayer copy = new MatchPlayer(existing.getSlotKey(), existing.getRating(), existing.getSquadKey());
                copy.setInjured(existing.isInjured()); markScorerUsed(scorerName, index, copy);
                if (copy.isInjured()) copy.setNote(localTeamDisplayNameHalf); else copy.setNote(visitorTeamDisplayNameHalf);
                copy.setScored(index); scorerList.add(copy);
            } else if (scorerName != null && !scorerName.equals("null")) {
                MatchPlayer ownGoal = new MatchPlayer(scorerName, 0, scorerName);
                if (scorerName.equals("ownGoalForLocal") || scorerName.equals("ownGoalForVisitor")) {
                    markScorerUsed(scorerName, index, ownGoal); ownGoal.setActive(true);
                    if (scorerName.equals("ownGoalForLocal")) { ownGoal.setInjured(true); ownGoal.setNote(localTeamDisplayNameHalf); ownGoal.setSlotKey(playersAdapter.getOwnGoalLocalLabel()); }
                    else { ownGoal.setInjured(false); ownGoal.setNote(visitorTeamDisplayNameHalf); ownGoal.setSlotKey(playersAdapter.getOwnGoalVisitorLabel()); }
                } else ownGoal.setActive(false);
                // setScored stores the key's position in the scorer list.
                ownGoal.setScored(index); scorerList.add(ownGoal);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Any returning activity clears the busy flag; request 10 with RESULT_OK opens the score
     * editor.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        activityBusy = false;
        if (requestCode == 10) { if (resultCode == RESULT_OK) showChangeScoreView(); }
        else super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * super.onBackPressed finishes the popup; the sound still plays afterwards.
     */
    @Override
    public void onBackPressed() { super.onBackPressed(); SoundPlayer.playSound(this, R.raw.popup_in); }

    @Override
    public void onClick(View view) {
        // Each branch returns, so one click triggers at most one action. btnOk sets
        // RESULT_CANCELED explicitly before closing.
        if (view.getId() == btnClose.getId() || view.getId() == rlUserPopup.getId() || view.getId() == btnBack.getId()) { onBackPressed(); return; }
        if (view.getId() == btnOk.getId()) { setResult(RESULT_CANCELED); onBackPressed(); return; }
        // The change button only switches to the editor and does not check scoreChangesRemaining;
        // btnAcceptScore does that check.
        if (view.getId() == btnChange.getId()) { SoundPlayer.playSound(this, R.raw.btn_generico); showChangeScoreView(); return; }
        if (view.getId() == btnLocalUp.getId()) { SoundPlayer.playSound(this, R.raw.btn_generico); incrementLocalScore(); return; }
        if (view.getId() == btnLocalDown.getId()) { SoundPlayer.playSound(this, R.raw.btn_generico); decrementLocalScore(); return; }
        if (view.getId() == btnVisitorUp.getId()) { SoundPlayer.playSound(this, R.raw.btn_generico); incrementVisitorScore(); return; }
        if (view.getId() == btnVisitorDown.getId()) { SoundPlayer.playSound(this, R.raw.btn_generico); decrementVisitorScore(); }
    }

    @Override
    public void onDestroy() {
        // Cancels every pending request, including the standings call, then stops the queue and
        // drops it, so getRequestQueue would build a new one.
        super.onDestroy(); releaseResources();
        if (requestQueue != null) {
            requestQueue.cancelAll(getApplicationContext()); requestQueue.cancelAll(this);
            // This filter matches every request, covering any left without the two tags above.
            requestQueue.cancelAll(new RequestQueue.RequestFilter() { @Override public boolean apply(Request<?> request) { return true; } });
            requestQueue.stop(); requestQueue = null;
        }
    }

    private void releaseResources() { }

    /**
     * Clears the busy flag whenever the popup returns to the foreground.
     */
    @Override
    protected void onResume() { super.onResume(); activityBusy = false; }

    /**
     * Stops any running frame animation and detaches its callback before the drawable reference is
     * dropped.
     */
    @Override
    public void onStop() {
        if (animationDrawable != null) { animationDrawable.stop(); animationDrawable.setCallback(null); } animationDrawable = null; super.onStop();
    }

    public RequestQueue getRequestQueue() {
        // The queue is created lazily on first use and reused until onDestroy sets it to null.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        return requestQueue;
    }
}
