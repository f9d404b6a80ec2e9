/*
 * Shows weekly prediction hit statistics for the stored user or for one passed as the "userID"
 * extra, filtered by a league that a button cycles through. Stats JSON comes from a row saved
 * under statsKey or from a Volley POST; handleStatsResponse parses the self array, then the global
 * one, into GroupStats, and only the global pass fills the RecyclerView. Tapping a row opens a
 * brick chart for both scopes; tapping a chart opens percentages and, for self, that week's
 * matches. Six background illustrations loop through ImageAnimationListener. onCreate must create
 * views, statsKey and the queue before updateLeagueIcon starts the first load.
 */
package com.zalbetec.activities.stats;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalbetec.R;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.popup.info.StatsHelpActivity;
import com.zalbetec.activities.premium.BecomePremiumActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;
import com.zalbetec.utilities.customlayouts.LoadingDialog;

import app.game.model.Lineup;
import app.db.AppDatabase;
import app.limits.AppUrls;
import app.matches.adapters.MatchesWeekAdapter;
import app.text.SpanHelper;
import app.util.AppConstants;
import app.util.AvatarPicker;
import app.util.BitmapUtils;
import app.util.CodeLabel;
import app.util.DateUtils2;
import app.util.IconResources;
import app.util.Illustration;
import app.util.SoundPlayer;
import app.util.TeamNames;
import ui.stats.ParamComparator;

import parseStat.GroupStats;
import parseStat.HitStats;
import parseStat.RankedItem;
import parseStat.StatsItem;
import parseStat.TeamStats;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.prizes.StatsAdapter;
import app.prizes.VerticalStatsAdapter;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsActivity extends ImmersiveAppActivity implements View.OnClickListener {

    private TextView totalWinningsText;
    private TextView hitFilterText, detailsTitle, detailsDate, detailsExtendedTitle, dateUpdateText;
    private TextView hitDetail0, hitDetail1, hitDetail2, hitDetail3, hitDetail4, hitDetail5;
    private TextView noDataText;
    private RelativeLayout selfContainer, globalContainer, leagueSwitchButton, infoButton, hitFilterButton, detailsLayout, extendedLayout;
    private LinearLayout selfLayout, globalLayout, detailsContent;
    private ImageView hitFilterImage, headerImage, clickSelfImage, clickGlobalImage, leagueImage;
    private RelativeLayout extendedContent, noDataLayout;
    private TextView leagueText, leagueTitle;
    private Button backButton;
    private ArrayList<View> viewList;

    private StatsAdapter statsAdapter;
    private ListView statsListView;
    private ArrayList<RankedItem> statsItems;
    private ArrayList<StatsItem> verticalItems;
    private RecyclerView verticalList;
    private VerticalStatsAdapter verticalAdapter;

    /**
     * Read from the "newUser" extra in onCreate, defaulting to false there; when false, onCreate
     * calls enableRefresh.
     */
    private boolean newUser = true;
    private boolean forceRefresh = true;
    /**
     * Prediction rule the vertical list highlights; cycleHitFilter advances it, and the button
     * label shows its value plus one, e.g. value 0 reads as level 1.
     */
    private AppConstants.PredictionRule hitFilter = AppConstants.PredictionRule.Hit1x2;
    /**
     * Set from the "userID" extra to show another user's stats; it changes statsKey, adds the
     * userID POST field to the stats request and relabels the self row with the nick.
     */
    private String userId = null;
    private String nick = null;
    /**
     * Cache key "stats_" plus userId, or plus the stored user id when userId is null; it names
     * both the saved stats JSON and its next-refresh date.
     */
    private String statsKey;
    /**
     * Empty until showDetails opens a self view; names the cached matches JSON and the moment it
     * was last fetched.
     */
    private String matchesKey = "";

    // Upper bound for the random top margin of the illustrations
    private int maxTopMargin;

    /**
     * One enter animation per slot; index i here matches backgroundImages and currentImageNames.
     */
    private ArrayList<Animation> animations;
    /**
     * Package-private so ImageAnimationListener can toggle the visibility of its own slot.
     */
    ArrayList<ImageView> backgroundImages;
    private String[] currentImageNames; // Keep the state of the last animation
    /**
     * Grows by one role name each time a slot that already showed an image is given a new one;
     * nothing in this class removes entries.
     */
    private ArrayList<String> usedImageNames; // Avoid to play the same image again

    // Timings for the random animations, in milliseconds
    private int animMinDuration = 10000, animRandDuration = 18000;
    /**
     * The first run staggers each slot by offsetBase plus up to offsetRand after the previous one,
     * while a restart waits only up to offsetRandBase.
     */
    private int offsetRand = 2000, offsetBase = 2000, offsetRandBase = 1000;
    /**
     * Number of illustration slots, used for both the animations and the ImageViews created in
     * initAnimations.
     */
    private int animationCount = 6;
    private float alphaFrom = 0, alphaTo = .4f;

    private RelativeLayout orangeBar;
    private ImageView illustrationImage;
    private String userLabel;
    private ListView matchesListView;
    private ArrayList<Lineup> matchList;
    private MatchesWeekAdapter matchesAdapter;
    /**
     * Week boundary from DateUtils2.getWeekBoundary for now and -1, recorded every time
     * loadMatches gets past its in-flight check.
     */
    private Date lastMatchesRequest = null;
    /**
     * Keeps loadMatches from overlapping itself; cleared on a cache hit, on any server response
     * and on a network error.
     */
    private boolean matchesLoading = false;
    /**
     * Winnings value given to each Lineup built in parseMatch.
     */
    private Double defaultWinnings = (double) 0;
    /**
     * Null until the first updateLeagueIcon, which seeds it with Europa and then advances it, so
     * the first league shown is the one nextLeagueSimple places after Europa.
     */
    private AppConstants.League league = null;
    private LoadingDialog loadingDialog;
    private RequestQueue requestQueue;
    /**
     * Parsed week entries keyed by league, scope flag and week label, e.g. league + "_true_" +
     * label for self; cleared at the start of each successful handleStatsResponse.
     */
    private HashMap<String, StatsItem> itemMap;
    private boolean isFutureMatch = false;
    private boolean isTopRow = false;
    private boolean fromTouch = false;
    /**
     * True while a stats POST is pending; loadStatsFromServer returns early while it is set, and
     * onActivityResult clears it to force a new request.
     */
    private boolean statsLoading = false;
    /**
     * Last stats JSON parsed, from the database or the server; once set, loadStats renders it
     * directly and skips reading the database.
     */
    private JSONObject statsJson = null;
    private boolean animationsEnabled = true;
    private boolean sorted = false;
    /**
     * Comparator mode passed to ParamComparator; handleStatsResponse sets it to the Miscellaneous
     * scoring rule's value before parsing.
     */
    private int sortMode = 1;
    /**
     * Largest hit1x2 or hitNoHit among the entries of the filtered pass, zero-game ones included;
     * handed to the adapter as the bar scale.
     */
    private int maxHits = 0;
    /**
     * Set to null before each updateLastUpdate call in handleStatsResponse, so on the filtered
     * pass the date label is written whenever the response carries a parsable date.
     */
    private Date lastUpdateDate = null;

    /**
     * Appends a full-width brick whose height is a layout weight of value*100/total, so bricks
     * sharing a LinearLayout split its height by share of games; e.g. 3 of 12 games gives weight
     * 25. The division is in float, so a total of 0 yields NaN or infinity instead of throwing.
     */
    private void addBrick(LinearLayout parent, int total, int value, int imageId) {
        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0,
                (float) (value * (100)) / (float) total);
        imageView.setLayoutParams(layoutParams);
        imageView.setBackgroundResource(imageId);
        parent.addView(imageView);
    }

    /**
     * A new animation object per call lets both hint icons blink independently; its listener shows
     * v on start and sets it GONE on end.
     */
    private void animateView(final View v) {
        Animation anim = createBlinkAnimation(v);
        v.startAnimation(anim);
    }

    /**
     * Called each time the details panel opens, so the two hint icons pulse once per opening.
     */
    private void animateDetailsIcons() {
        animateView(clickSelfImage);
        animateView(clickGlobalImage);
    }

    /**
     * Ranks how well a prediction matched the result; startIndex and weight hold the real score's
     * two sides, endIndex and bonus the predicted ones (see parseMatch). Tiers are tested from
     * best to worst and the first true one is returned: 0 exact score, 1 goal difference, 2
     * winner's goals, 3 total goals, 4 outcome only, -1 no hit. E.g. real 2-1 and predicted 3-2
     * share the outcome and the difference 1, giving 1; predicted 2-0 keeps the winner's 2 goals
     * instead, giving 2.
     */
    private int computeHitType(Lineup participant) {
        int startIndex = participant.getStartIndex();
        int endIndex = participant.getEndIndex();
        int weight = participant.getWeight();
        int bonus = participant.getBonus();
        boolean hit1x2 = false;
        boolean hitGoalsWinner = false;
        boolean hitGoalsTotal = false;
        boolean hitDiff = false;
        boolean hitScore = false;
        if ((endIndex == startIndex) && (bonus == weight)) {
            hitScore = true;
        }
        // Outcome match: both scores are a home win, both an away win, or both a draw; e.g. real
        // 1-1 and predicted 2-2 count as a draw hit.
        boolean predWinnerHasGoals = ((endIndex > bonus) && (startIndex > weight));
        boolean predLoserHasGoals = ((endIndex < bonus) && (startIndex < weight));
        boolean predDraw = ((endIndex == bonus) && (startIndex == weight));
        if (predWinnerHasGoals || predLoserHasGoals || predDraw) {
            hit1x2 = true;
        }
        // The winning side's goals must match: the home side when the result is a home win or a
        // draw, otherwise the away side. Real 1-1 with predicted 2-2 fails here since 2 is not 1.
        if ((hit1x2) && (((startIndex >= weight) && (endIndex == startIndex)) || ((startIndex < weight) && (bonus == weight)))) {
            hitGoalsWinner = true;
        }
        // Same outcome and the same sum of goals; e.g. real 3-1 predicted 4-0 passes with 4 goals
        // each and, failing the difference and winner tests, returns 3.
        if (hit1x2 && (endIndex + bonus == startIndex + weight)) {
            hitGoalsTotal = true;
        }
        int exactPartialDiff = endIndex - bonus;
        int exactDiff = startIndex - weight;
        // Excluding predicted draws keeps a draw such as 2-2 from scoring a difference hit against
        // 1-1; a non-draw with the same home-minus-away difference also implies the same outcome.
        if (hitScore || ((endIndex != bonus) && (exactPartialDiff == exactDiff))) {
            hitDiff = true;
        }
        if (hitScore) {
            return 0;
        }
        if (hitDiff) {
            return 1;
        }
        if (hitGoalsWinner) {
            return 2;
        }
        if (hitGoalsTotal) {
            return 3;
        }
        if (hit1x2) {
            return 4;
        }
        return -1;
    }

    /**
     * Loads the shared grow animation and forces one linear pass with no fill and no start offset,
     * so the view returns to its normal state when the animation ends.
     */
    private Animation createBlinkAnimation(final View v) {
        final Animation anim = AnimationUtils.
                loadAnimation(this, R.anim.button_grow_repeat_delay_center);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(0);
        anim.setFillAfter(false);
        anim.setFillBefore(false);
        anim.setFillEnabled(false);
        anim.setStartOffset(0);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation _anim) {
                v.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation _anim) {
            }

            public void onAnimationEnd(Animation _anim) {
                v.setVisibility(View.GONE);
            }
        });
        return anim;
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Both overlays take clicks on their backdrop and on their content; onClick closes a panel for
     * a backdrop tap and ignores content taps. Both start GONE.
     */
    private void bindDetailsViews() {
        detailsTitle = (TextView) findViewById(R.id.tvStatDetailsTitle);
        detailsDate = (TextView) findViewById(R.id.tvStatDetailsDate);
        detailsExtendedTitle = (TextView) findViewById(R.id.tvStatDetailsExtendedTitle);
        hitDetail0 = (TextView) findViewById(R.id.tvHitDetail_0);
        hitDetail1 = (TextView) findViewById(R.id.tvHitDetail_1);
        hitDetail2 = (TextView) findViewById(R.id.tvHitDetail_2);
        hitDetail3 = (TextView) findViewById(R.id.tvHitDetail_3);
        hitDetail4 = (TextView) findViewById(R.id.tvHitDetail_4);
        hitDetail5 = (TextView) findViewById(R.id.tvHitDetail_5);
        clickSelfImage = findViewById(R.id.imClickSelf);
        clickGlobalImage = findViewById(R.id.imClickGlobal);
        detailsLayout = findViewById(R.id.rlStatDetails);
        detailsContent = findViewById(R.id.rlStatDetailsContent);
        detailsLayout.setOnClickListener(this);
        detailsContent.setOnClickListener(this);
        detailsLayout.setVisibility(View.GONE);
        selfContainer = findViewById(R.id.rlStatDetailsSelfContainer);
        globalContainer = findViewById(R.id.rlStatDetailsGlobalContainer);
        selfLayout = findViewById(R.id.lyStatDetailsSelf);
        globalLayout = findViewById(R.id.lyStatDetailsGlobal);
        extendedLayout = findViewById(R.id.rlStatDetailsExtended);
        extendedContent = findViewById(R.id.rlStatDetailsExtendedContent);
        extendedLayout.setOnClickListener(this);
        extendedContent.setOnClickListener(this);
        extendedLayout.setVisibility(View.GONE);
    }

    /**
     * The list uses a reversed LinearLayoutManager, so adapter position 0 sits at the bottom, and
     * row taps are caught in onInterceptTouchEvent with a GestureDetector.
     */
    private void setupVerticalList() {
        verticalList = findViewById(R.id.lvStatsVertical);
        verticalItems = new ArrayList<>();
        verticalAdapter = new VerticalStatsAdapter(this, verticalItems);
        verticalAdapter.setHitMode(hitFilter);
        verticalList.setAdapter(verticalAdapter);
        verticalList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true));
        // Returning true from onSingleTapUp makes detector.onTouchEvent report the release of a
        // tap, so scrolling and flinging do not select a row.
        final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                return true;
            }
        });
        verticalList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent motionEvent) {
                try {
                    View child = verticalList.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                    if (child != null && detector.onTouchEvent(motionEvent)) {
                        fromTouch = false;
                        // The adapter position is used as an index into verticalItems, the list
                        // the adapter was given.
                        int position = verticalList.getChildAdapterPosition(child);
                        StatsItem item = verticalItems.get(position);
                        // The class name must equal GroupStats exactly, so subclasses skip this
                        // step; for GroupStats rows the week's end date sets isFutureMatch and
                        // positions 0 to 3 set isTopRow.
                        if (item.getClass().getName().equals(GroupStats.class.getName())) {
                            Date endDate = ((GroupStats) item).getEndDate();
                            Date now = new Date();
                            isFutureMatch = endDate.getTime() > now.getTime();
                            isTopRow = (position < 4);
                        }
                        onMatchSelected(item);
                        // Returning true intercepts the gesture, so its later events go to the
                        // empty onTouchEvent below instead of the list.
                        return true;
                    }
                } catch (Exception _e) {
                    _e.printStackTrace();
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent motionEvent) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
    }

    /**
     * Match list for the extended panel starts hidden and without dividers; loadMatches and its
     * callbacks change its visibility.
     */
    private void setupMatchesList() {
        matchesListView = (ListView) findViewById(R.id.lvMatches);
        matchesListView.setDivider(null);
        matchesListView.setDividerHeight(0);
        matchList = new ArrayList<>();
        matchesAdapter = new MatchesWeekAdapter(this, matchList, false);
        matchesAdapter.setShowFlags(true);
        matchesListView.setAdapter(matchesAdapter);
        matchesListView.setVisibility(View.GONE);
    }

    /**
     * Sends the stats POST to the stats URL followed by the stored user id and token. On success
     * the raw JSON is saved under statsKey, rendered, and a new due date stamped; on a network
     * error only the loading state is cleared.
     */
    private void loadStatsFromServer(final AppDatabase db) {
        // A request already pending makes this a no-op, so switching league while loading does not
        // queue a second stats request.
        if (statsLoading) {
            return;
        }
        String[] u = db.getUserIdAndToken();
        String preUrl = AppUrls.getStatsUrl();
        String URL = preUrl + u[0] + "/" + u[1];
        statsLoading = true;
        loadingDialog.show();
        Log.e("Stats", "From Server");
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissLoading();
                statsLoading = false;
                try {
                    // If the body is not valid JSON, nothing is saved and the stored due date
                    // stays as it was.
                    statsJson = new JSONObject(response);
                    AppDatabase _db = new AppDatabase(getApplicationContext());
                    _db.saveCall(statsKey, 0, statsJson.toString());
                    handleStatsResponse(_db, statsJson, forceRefresh, true);
                    saveStatsTime(_db);
                } catch (JSONException _e) {
                    _e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dismissLoading();
                statsLoading = false;
            }
        };
        StringRequest req = new StringRequest(Request.Method.POST, URL,
                listener,
                errorListener
        ) {
            // The userID field is sent only when viewing another user.
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                if (userId != null) {
                    params.put("userID", userId);
                }
                return params;
            }
        };
        // Volley caching is off for this request and the queue's cache is cleared, so the result
        // is not served from cache; the policy allows 120 seconds with no retry.
        req.setShouldCache(false);
        req.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                0,
                1.0F));
        requestQueue.getCache().clear();
        requestQueue.add(req);
    }

    /**
     * E.g. userId "42" gives "stats_42"; with no userId the stored user id is used instead.
     */
    private String buildStatsKey(AppDatabase db) {
        String[] u = db.getUserIdAndToken();
        return userId == null ? "stats_" + u[0] : "stats_" + userId;
    }

    /**
     * Renders whatever stats JSON is already in memory, otherwise the database row
     * (loadStatsFromDb renders it too), then calls the server when neither source had data or the
     * stored due date has passed. Cached numbers are thus shown first and replaced when the
     * response arrives.
     */
    private void loadStats(AppConstants.League league) {
        AppDatabase db = new AppDatabase(this);
        db.saveTrickCount(league.getCode() + 1, "STAT");
        if (statsJson != null) {
            handleStatsResponse(db, statsJson, forceRefresh, true);
        }
        boolean fromDb = statsJson != null || loadStatsFromDb(db);
        // E.g. a saved row whose due date is in the past is shown at once and then refreshed; a
        // row still within its delay only dismisses the loading dialog.
        if (!fromDb || isStatsExpired(db)) {
            loadStatsFromServer(db);
        } else {
            Log.e("Stats", "Not has to call server");
            dismissLoading();
        }
    }

    /**
     * Fills matchList for the given week from the matches JSON saved under matchesKey when
     * isMatchesExpired reports it current, otherwise from a POST to the weekly matches URL.
     */
    private void loadMatches(StatsItem item) {
        if (matchesLoading) {
            return;
        }
        // Hidden while loading; the server success branch shows it again.
        matchesListView.setVisibility(View.GONE);
        lastMatchesRequest = DateUtils2.getWeekBoundary(new Date(), -1);

        matchesLoading = true;

        final AppDatabase db = new AppDatabase(this);

        if (!isMatchesExpired(db)) {
            CodeLabel cl = db.getCall(matchesKey);
            if (cl != null) {
                String json = cl.getLabel();
                if (json != null) {
                    try {
                        JSONObject object = new JSONObject(json);
                        parseMatches(object, item);
                        // A cached text that fails to parse as JSON falls through to the server
                        // call below with matchesLoading still set.
                        matchesLoading = false;
                        Log.e("MatchesList", "Not calling server");
                        return;
                    } catch (JSONException e) {
                    }
                }
            }
        }

        Log.e("MatchesList", "Calling server");
        String[] u = db.getUserIdAndToken();
        String preUrl = AppUrls.getMatchesListPerWeekUrl();
        String URL = preUrl + u[0] + "/" + u[1];
        // onDestroy stops the queue and sets it to null, so a new one is built here when needed.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    matchesLoading = false;
                    JSONObject jsonData = new JSONObject(response);
                    Log.e("MatchesList", "Server response");
                    String error = jsonData.getString("error");
                    // Error "0": parse, stamp the fetch time, save the JSON and show the list;
                    // "4": hide the list; "1", "2" or "3": restart InitActivity with LOGOUT set
                    // and finish; any other value hides the list, as does a body that is not valid
                    // JSON.
                    if (error.equals("0")) {
                        jsonData.getString("message_es");
                        parseMatches(jsonData, item);
                        saveMatchesTime(db);
                        db.saveCall(matchesKey, 0, jsonData.toString());
                        matchesListView.setVisibility(View.VISIBLE);
                    } else {
                        if (error.equals("4")) {
                            // No matches
                            matchesListView.setVisibility(View.GONE);
                        } else {
                            boolean canceled = (error.equals("1") | error.equals("2")) || error.equals("3");
                            if (canceled) {
                                Intent i = new Intent(getApplicationContext(), InitActivity.class);
                                // NEW_TASK with CLEAR_TASK starts InitActivity as the root of a
                                // new task, removing this activity and the rest of the old task
                                // from the back stack.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.putExtra("LOGOUT", true);
                                startActivity(i);
                                finish();
                            } else {
                                matchesListView.setVisibility(View.GONE);
                            }
                        }
                    }
                } catch (JSONException _e) {
                    _e.printStackTrace();
                    matchesListView.setVisibility(View.GONE);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                matchesLoading = false;
                matchesListView.setVisibility(View.GONE);
            }
        };
        StringRequest req = new StringRequest(Request.Method.POST, URL,
                listener,
                errorListener
        ) {
            // Unlike the stats request, this one sends userID in both branches, falling back to
            // the stored user id when no other user is being viewed.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                if (userId == null) {
                    params.put("userID", db.getUserIdAndToken()[0]);
                } else {
                    params.put("userID", userId);
                }
                return params;
            }
        };
        req.setRetryPolicy(new DefaultRetryPolicy(
                120000, // Make a very long timeout
                0,
                1.0F));
        req.setShouldCache(false);
        requestQueue.getCache().clear();
        requestQueue.add(req);
    }

    /**
     * Builds statsKey if it is still null, then reports expiry when no due date is stored or the
     * current time is past the due date written by saveStatsTime.
     */
    private boolean isStatsExpired(AppDatabase db) {
        if (statsKey == null) {
            statsKey = buildStatsKey(db);
        }
        Date d = db.getUrlDate(statsKey);
        Date now = new Date();
        Log.e("Stats", "Now: " + now);
        Log.e("Stats", "Date Next: " + d);
        return (d == null || now.after(d));
    }

    /**
     * Expired when no date is stored or now is after it; the stored value is the moment of the
     * last successful fetch, written by saveMatchesTime.
     */
    private boolean isMatchesExpired(AppDatabase db) {
        Date d = db.getUrlDate(matchesKey);
        Date now = new Date();
        return (d == null || now.after(d));
    }

    private void hideMatches() {
        matchesListView.setVisibility(View.GONE);
    }

    /**
     * Each slot gets its own ImageAnimationListener bound to index i, which is how a finished
     * animation finds the ImageView to hide and the slot to restart.
     */
    private Animation createEnterAnimation(Activity activity, int i) {
        Animation animation;
        animation = AnimationUtils.loadAnimation(activity, R.anim.enter_right_exit_left_parent_short);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new ImageAnimationListener(this, i));
        return animation;
    }

    /**
     * Sorts verticalItems in place with ParamComparator, using sortMode and the StatsAdapter's
     * global and self flags; callers notify the adapter afterwards.
     */
    private void sortVertical() {
        sorted = true;
        Collections.sort(verticalItems, new ParamComparator(sortMode, true, statsAdapter.isShowGlobal(), statsAdapter.isShowSelf()));
    }

    /**
     * Writes the formatted hit_stats_lastUpdate to the date label only on the filtered pass; a
     * response without that field leaves the label as it was.
     */
    private void updateLastUpdate(JSONObject json, boolean fromFilter) {
        try {
            String lastUpdate = json.getString("hit_stats_lastUpdate");
            Date lastUpdateResponse = DateUtils2.parseDate(lastUpdate);
            if (lastUpdateDate == null || lastUpdateResponse.after(lastUpdateDate)) {
                String lastUpdateText = DateUtils2.formatDateTime(lastUpdateResponse);
                if (fromFilter) {
                    dateUpdateText.setText(lastUpdateText);
                }
            }
        } catch (JSONException _e) {
            // Nothing to do
        }
    }

    /**
     * Fills one week entry from its JSON and records it in itemMap under "league_self_date".
     * Returns true when the entry is skipped: either the stored copy has more games, or a filtered
     * entry has no games. Any missing field aborts the entry silently.
     */
    private boolean parseStatsEntry(GroupStats item0, String date, JSONObject json, boolean fromFilter, boolean self, boolean hasNoHit) {
        try {
            Integer numGames = json.getInt("numGames"); // -> Game
            Integer hits = json.getInt("hitScore"); // -> Hit Score
            Integer hitDiff = json.getInt("hitDiff"); // -> Hit Diff
            Integer hitGoalsWinner = json.getInt("hitGoalsWinner"); // -> Hit Winner Goals
            Integer hitGoalsTotal = json.getInt("hitGoalsTotal"); // -> Hit Total Goals
            Integer hit1x2 = json.getInt("hit1x2"); // -> Hit 1x2
            Integer hitNoHit = json.getInt("hitNoHit"); // -> Hit No Hit
            item0.setGames(numGames);
            // For All-league weeks flagged by hasNoHit, each tier except hitScore has hitScore
            // removed and set1x2 keeps only what no higher tier took; e.g. hitScore 2, hitDiff 5,
            // hitGoalsWinner 4, hitGoalsTotal 3 and hit1x2 10 give 2, 3, 2, 1 and 1x2 = 10-2-3-2-1
            // = 2, while setHit1x2 keeps the raw 10.
            if (league == AppConstants.League.All && hasNoHit) {
                item0.setHitScore(hits);
                item0.setHitDiff(hitDiff - hits);
                item0.setHitGoalsWinner(hitGoalsWinner - hits);
                item0.setHitGoalsTotal(hitGoalsTotal - hits);
                item0.set1x2(hit1x2 - item0.getHitScore() - item0.getHitDiff() - item0.getHitGoalsWinner() - item0.getHitGoalsTotal());
                item0.setNoHit(hitNoHit);
                item0.setHit1x2(hit1x2);
            } else {
                item0.setHitScore(hits);
                item0.setHitDiff(hitDiff);
                item0.setHitGoalsWinner(hitGoalsWinner);
                item0.setHitGoalsTotal(hitGoalsTotal);
                item0.set1x2(hit1x2);
                item0.setNoHit(hitNoHit);
                item0.setHit1x2(hit1x2);
            }
            item0.computeTotals();
            // Avoid overwriting with old JSON
            String key = league + "_" + self + "_" + date;
            StatsItem item00 = itemMap.get(key);
            // A global entry is linked to the self entry with the same league and label; the self
            // array is parsed first, so that entry already exists when both arrays have the week.
            if (!self) {
                String key0 = league + "_" + !self + "_" + date;
                StatsItem item000 = itemMap.get(key0);
                item0.setPrevious(item000);
            }
            // An existing entry with more games wins: the new one is neither stored nor listed.
            if (item00 != null) {
                if (item00.getGames() > item0.getGames()) {
                    return true;
                }
            }
            itemMap.put(key, item0);
            // Only the filtered pass, which handleStatsResponse gives to the global array, updates
            // maxHits and the list; the self pass only fills itemMap.
            if (fromFilter) {
                maxHits = Math.max(maxHits, Math.max(hit1x2, hitNoHit));
                // A zero-game entry is still stored in itemMap and counted in maxHits but gets no
                // row.
                if (numGames == 0) {
                    // No games, skip item
                    return true;
                }
                // A non-null item00 here has no more games than the new entry; merge folds the new
                // values into that earlier entry instead of adding a second row.
                if (item00 == null) {
                    verticalItems.add(item0);
                } else {
                    // Merge values
                    item00.merge(item0);
                }
            }
        } catch (JSONException _e) {
        }
        // Callers ignore the result; false also ends an entry aborted by a missing field.
        return false;
    }

    /**
     * Turns each week object into a GroupStats spanning its start date to six days later at
     * 23:59:59, then reads the counters from the object itself for All or from the matching league
     * inside its "stats" array. A null array parses nothing but still passes maxHits to the
     * adapter on the filtered pass.
     */
    private void parseStatsArray(JSONArray field, boolean self, boolean fromFilter) {
        if (fromFilter) {
            // maxHits restarts for each filtered pass so the bar scale comes only from the rows
            // being listed.
            maxHits = 0;
        }
        if (field != null) {
            try {
                int length = field.length();
                for (int i = 0; i < length; i++) {
                    JSONObject json = field.getJSONObject(i);
                    String date = json.getString("date");
                    GroupStats item0 = new GroupStats();
                    Date parsedDate = DateUtils2.parseDate(date);
                    String startDateText = "";
                    Date endDate;
                    // Stays true when the date does not parse, so such weeks also use the adjusted
                    // counts in parseStatsEntry.
                    boolean hasNoHit = true;
                    if (parsedDate != null) {
                        startDateText = DateUtils2.formatDayOrRelative(this, parsedDate, false, false);
                        item0.setStartDate(parsedDate);
                        item0.setStartLabel(startDateText);
                        Date startDateAux = new Date(parsedDate.getTime());
                        Calendar c = Calendar.getInstance();
                        c.setTime(startDateAux);
                        // Adding 6 to the day of year rolls over month and year ends through
                        // Calendar; seconds are set but milliseconds keep the start's value.
                        c.add(Calendar.DAY_OF_YEAR, 6);
                        c.set(Calendar.HOUR_OF_DAY, 23);
                        c.set(Calendar.MINUTE, 59);
                        c.set(Calendar.SECOND, 59);
                        endDate = c.getTime();
                        String endDateText = DateUtils2.formatDayOrRelative(this, endDate, false, false);
                        item0.setEndDate(endDate);
                        item0.setEndLabel(endDateText);
                        hasNoHit = DateUtils2.isBeforeAugust2021(parsedDate);
                    }
                    if (league == AppConstants.League.All) {
                        parseStatsEntry(item0, startDateText, json, fromFilter, self, hasNoHit);
                    } else {
                        JSONArray rankings = null;
                        try {
                            rankings = json.getJSONArray("stats");
                            String targetLeague = AppConstants.League.toApiId(league);
                            int length0 = rankings.length();
                            boolean found = false;
                            int k = 0;
                            JSONObject current = null;
                            // Linear search that stops at the first stats element whose id equals
                            // the league's API id; a week without one is left out entirely, not
                            // even stored in itemMap.
                            while (!found && k < length0) {
                                current = rankings.getJSONObject(k);
                                found = targetLeague.equals(current.getString("id"));
                                k++;
                            }
                            if (found) {
                                parseStatsEntry(item0, startDateText, current, fromFilter, self, hasNoHit);
                            }
                        } catch (JSONException _e1) {
                            // Nothing to do
                        }
                    }
                }
            } catch (JSONException _e) {
            }
        }
        if (fromFilter) {
            verticalAdapter.setBarStep(false, maxHits);
        }
    }

    /**
     * Rebuilds the displayed stats from one response. On the filtered pass both lists are emptied
     * first; with error "0" itemMap is reset and the self array is parsed before the global one,
     * from week_stats for All or week_stats_by_category for a league. Error "10" opens
     * BecomePremiumActivity for request 22 and leaves the lists empty.
     */
    private void handleStatsResponse(AppDatabase db, JSONObject json, boolean forceRefresh, boolean fromFilter) {
        if (fromFilter) {
            statsItems.clear();
            verticalItems.clear();
            verticalAdapter.notifyDataSetChanged();
        }
        // A null JSON becomes {"error":"0"}, entering the success branch with no arrays to read.
        if (json == null) {
            json = new JSONObject();
            try {
                json.put("error", "0");
            } catch (JSONException _e) {
            }
        }
        try {
            Log.e("Stats", "JSON: " + json);
            String error = json.getString("error");
            if (error.equals("0")) {
                JSONArray field = null, field2 = null;
                // globalUser is optional; without it the global pass gets a null array and no rows
                // are listed.
                JSONObject globalUser = null;
                try {
                    globalUser = json.getJSONObject("globalUser");
                } catch (JSONException _e) {
                    // Nothing to do
                }
                sortMode = 0;
                noDataText.setText(R.string.stats_no_match_week);
                sortMode = AppConstants.ScoringRule.Miscellaneous.getValue();
                if (itemMap == null) {
                    itemMap = new HashMap<>();
                }
                itemMap.clear();
                lastUpdateDate = null;
                updateLastUpdate(json, fromFilter);
                if (league == AppConstants.League.All) {
                    // For All, a missing week_stats throws to the outer catch, skipping the list
                    // update below; for a league, a missing category array is caught inside, so
                    // the empty-list message still appears.
                    field = json.getJSONArray("week_stats");
                    field2 = null;
                    if (globalUser != null) {
                        field2 = globalUser.getJSONArray("week_stats");
                    }
                    parseStatsArray(field, true, false);
                    parseStatsArray(field2, false, fromFilter);
                } else {
                    try {
                        field = json.getJSONArray("week_stats_by_category");
                        field2 = null;
                        if (globalUser != null) {
                            field2 = globalUser.getJSONArray("week_stats_by_category");
                        }
                        parseStatsArray(field, true, false);
                        parseStatsArray(field2, false, fromFilter);
                    } catch (JSONException _e) {
                        // Nothing to do
                    }
                }
                if (fromFilter) {
                    // The message shows when no global week had games; the list's own visibility
                    // is left unchanged then.
                    if (verticalItems.size() > 0) {
                        noDataLayout.setVisibility(View.GONE);
                        verticalList.setVisibility(View.VISIBLE);
                    } else {
                        // Empty list, show message
                        noDataLayout.setVisibility(View.VISIBLE);
                    }
                    sortVertical();
                    // With the reversed layout the last adapter position is drawn at the top, so
                    // this scrolls to the top of the list.
                    verticalList.scrollToPosition(verticalAdapter.getItemCount() - 1);
                    verticalAdapter.notifyDataSetChanged();
                }
            } else {
                if (error.equals("10")) {
                    Intent intent = new Intent(getApplicationContext(), BecomePremiumActivity.class);
                    // onActivityResult refetches the stats when this returns RESULT_OK.
                    startActivityForResult(intent, 22);
                }
            }
        } catch (JSONException _e) {
        }
    }

    /**
     * Builds one Lineup and appends it to matchList when the match lies within the parent week
     * and, outside All, belongs to the selected league. Lineup's generic fields carry match data:
     * team ids in teamId and position, the real score in startIndex and weight, the predicted
     * score in endIndex and bonus, the hit tier in priority and its icon id in wins.
     */
    private void parseMatch(JSONObject jsonMatch, StatsItem parent) {
        int localID, visitorID;
        String local, visitor;
        // Only a GroupStats parent has the week range this filter needs; other parents add
        // nothing.
        if (!(parent instanceof GroupStats)) {
            return;
        }
        GroupStats group = (GroupStats) parent;
        try {
            localID = jsonMatch.getInt("localID");
            visitorID = jsonMatch.getInt("visitorID");
            local = "";
            try {
                local = jsonMatch.getString("localName");
            } catch (JSONException je) {
            }
            visitor = "";
            try {
                visitor = jsonMatch.getString("visitorName");
            } catch (JSONException je) {
            }
            // A missing name stays empty before TeamNames.formatName, which also receives the team
            // id.
            local = TeamNames.formatName(getApplicationContext(), local, localID);
            visitor = TeamNames.formatName(getApplicationContext(), visitor, visitorID);
            String date = jsonMatch.getString("date");
            String catID = "";
            try {
                catID = jsonMatch.getString("categoryID");
            } catch (JSONException je) {
            }
            Date matchDate = DateUtils2.parseDate(date);
            // The range is inclusive: a match exactly at the week's start or end is kept.
            if (group.getStartDate().after(matchDate) || group.getEndDate().before(matchDate)) {
                return; // Out of week, hide
            }
            if (league != AppConstants.League.All) {
                if (!AppConstants.League.toApiId(league).equals(catID)) {
                    return;
                }
            }
            String hour = DateUtils2.formatTime(this, matchDate);
            String day = DateUtils2.formatDayOrRelative(this, matchDate, true, true);
            if (league != AppConstants.League.All) {
                if (!catID.equals(AppConstants.League.toApiId(league))) {
                    return;
                }
            }
            int numParticipants = 0;
            // numParticipants, date, both team ids and hit are required; without any of them the
            // catch below drops the match.
            numParticipants = jsonMatch.getInt("numParticipants");
            Lineup lineup = new Lineup(local, visitor, day, matchDate.getTime(), hour, defaultWinnings, -1, 0, numParticipants);
            lineup.setTeamId(localID);
            lineup.setPosition(visitorID);

            String score = "", userScore = "";
            boolean hasScores = true;
            // Both score strings must be present; if either is missing, the four score fields of
            // the Lineup keep their defaults.
            try {
                score = jsonMatch.getString("score");
                userScore = jsonMatch.getString("userScore");
            } catch (JSONException je) {
                // Without scores the goals stay unset
                hasScores = false;
            }
            if (hasScores) {
                int homeGoals = -1, lastDigit = -1;
                try {
                    // Expects "home-away", e.g. "2-1" gives 2 and 1; any failure, such as "2" or
                    // "2-x", leaves both numbers at -1 because the second parse is the last
                    // statement.
                    String[] components = score.split("-");
                    homeGoals = Integer.parseInt(components[0]);
                    lastDigit = Integer.parseInt(components[1]);
                } catch (Exception _e) {
                    homeGoals = -1;
                }

                int homeGoalsUser = -1, lastDigitUser = -1;
                try {
                    String[] components = userScore.split("-");
                    homeGoalsUser = Integer.parseInt(components[0]);
                    lastDigitUser = Integer.parseInt(components[1]);
                } catch (Exception _e) {
                    homeGoalsUser = -1;
                }

                lineup.setStartIndex(homeGoals);
                lineup.setEndIndex(homeGoalsUser);
                lineup.setWeight(lastDigit);
                lineup.setBonus(lastDigitUser);
            }

            // When the server sends -1 the tier is derived locally from the four score fields set
            // above; any other value is used as given.
            int hitType = jsonMatch.getInt("hit");
            if (hitType == -1) {
                hitType = computeHitType(lineup);
            }
            int partHit = IconResources.getParticipantHitIcon(hitType);

            lineup.setPriority(hitType);
            lineup.setWins(partHit);
            lineup.setLabel(catID);
            lineup.setName(date);
            lineup.setData(jsonMatch);
            matchList.add(lineup);
        } catch (JSONException _e) {
            return;
        }
    }

    /**
     * Replaces matchList with the matches of the given week, then sorts it by Lineup's natural
     * order.
     */
    private void parseMatches(JSONObject response, StatsItem item) {
        matchList.clear();
        try {
            JSONArray matchListData = response.getJSONArray("matches");
            int count = matchListData.length();
            if (count != 0) {
                for (int i = 0; i < count; i++) {
                    JSONObject jsonMatch = matchListData.getJSONObject(i);
                    parseMatch(jsonMatch, item);
                }
            }
            Collections.sort(matchList);
            // Seven or fewer matches switch the list to WRAP_CONTENT height; with more, the
            // current layout params stay, including any earlier switch.
            if (matchList.size() <= 7) {
                LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                );
                matchesListView.setLayoutParams(llParams);
            }
        } catch (JSONException _e) {
        }
        // Runs even when the matches array is missing, so the adapter shows the cleared list.
        matchesAdapter.notifyDataSetChanged();
    }

    /**
     * Every animation is set to keep no fill after ending and to run linearly, before
     * startAllAnimations sets their timings.
     */
    private void resetAnimations() {
        int aSize = animations.size();
        for (int i = 0; i < aSize; i++) {
            Animation a = animations.get(i);
            a.setFillAfter(false);
            a.setInterpolator(new LinearInterpolator());
        }
    }

    /**
     * Needs orangeBar and illustrationImage bound first: each slot's ImageView copies
     * illustrationImage's layout params and is added to orangeBar. The animations and views are
     * built, then all are started.
     */
    private void initAnimations() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Random top margins stay within the upper half of the screen
        maxTopMargin = 1 * metrics.heightPixels * 1 / 2;

        usedImageNames = new ArrayList<>();

        animations = new ArrayList<Animation>();

        // Create animations and enqueue them
        for (int i = 0; i < animationCount; i++) {
            Animation currentAnimation = createEnterAnimation(this, i);
            animations.add(currentAnimation);
        }

        // Hold the current image names showing, avoid to show it twice
        currentImageNames = new String[animations.size()];
        // Empty strings mark slots that have not shown an image yet, so their first pick adds
        // nothing to usedImageNames.
        for (int i = 0; i < animations.size(); i++) {
            currentImageNames[i] = "";
        }

        backgroundImages = new ArrayList<ImageView>();
        for (int i = 0; i < animationCount; i++) {
            ImageView imageView = new ImageView(this);
            // Copied as RelativeLayout.LayoutParams, a MarginLayoutParams subclass, which keeps
            // the casts in the start methods valid.
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(illustrationImage.getLayoutParams()));
            backgroundImages.add(imageView);
            imageView.setScaleType(ImageView.ScaleType.FIT_START);
            imageView.setVisibility(View.INVISIBLE);
            imageView.setAlpha(0.4f);
            orangeBar.addView(imageView);
        }
        resetAnimations();
        startAllAnimations(this);
    }

    private void saveMatchesTime(AppDatabase db) {
        Date now = new Date();
        db.saveUrlDate(matchesKey, now);
    }

    /**
     * Builds a two-part text: label and value each in their own color, both in the same bundled
     * font.
     */
    private void setStyledDetail(Activity activity, TextView view, String label, int colorLabel, String value, int colorValue) {
        ArrayList<SpanHelper.StyledSegment> segments = new ArrayList<>();
        segments.add(new SpanHelper.StyledSegment(label, colorLabel, "fonts/Dimbo-Regular.ttf"));
        segments.add(new SpanHelper.StyledSegment(value, colorValue, "fonts/Dimbo-Regular.ttf"));
        SpanHelper.setBoldStyledText(activity, view, null, segments);
    }

    /**
     * The due date is now plus the repCallStats delay, added as seconds: a delay of 3600 puts it
     * one hour ahead. Writing it lets isStatsExpired skip the server until then.
     */
    private void saveStatsTime(AppDatabase db) {
        if (statsKey == null) {
            statsKey = buildStatsKey(db);
        }
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        int delay = db.getCallDelayMinutes("repCallStats");
        calendar.add(Calendar.SECOND, delay);
        Date nextDate = calendar.getTime();
        db.saveUrlDate(statsKey, nextDate);
    }

    /**
     * Package-visible and final so RestartRunnable can call it: re-arms slot i with a duration
     * from 10000 up to 28000 ms, a start delay below 1000 ms, a new illustration and a random top
     * margin. The slot's previous role name is added to usedImageNames after the new pick, so it
     * only affects later picks.
     */
    final void startRandomAnimation(int i) {
        Resources res = getResources();
        String pkg = getPackageName();
        Animation currentAnimation = animations.get(i);
        // E.g. Math.random() of 0.5 gives 10000 + 9000 = 19000 ms.
        int duration = (animMinDuration + (int) (Math.random() * (animRandDuration)));
        currentAnimation.setDuration(duration);
        currentAnimation.setStartOffset((int) (Math.random() * (offsetRandBase)));
        ImageView currentImage = backgroundImages.get(i);
        Illustration illustration = AvatarPicker.randomRoleIllustration(res, pkg, usedImageNames, true);
        if (!currentImageNames[i].equals("")) {
            usedImageNames.add(currentImageNames[i]);
        }
        currentImage.setImageResource(illustration.getDrawableId());
        float ratio = illustration.getScale();
        currentImage.setScaleX(ratio);
        currentImage.setScaleY(ratio);
        currentImageNames[i] = illustration.getRole();
        AnimationSet aSet = new AnimationSet(true);
        Animation alpha = new AlphaAnimation(alphaFrom, alphaTo);
        alpha.setDuration(currentAnimation.getDuration());
        aSet.addAnimation(currentAnimation);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) currentImage.getLayoutParams();
        // Random top margin from 0 up to, but not including, maxTopMargin.
        marginLayoutParams.topMargin = (int) (Math.random() * maxTopMargin);
        currentImage.startAnimation(currentAnimation);
    }

    /**
     * First start of every slot: unlike a restart, start offsets accumulate, so slot 0 starts at
     * once, slot 1 after 2000 to 4000 ms and slot 2 after 4000 to 8000 ms.
     */
    private void startAllAnimations(Activity activity) {
        Resources res = getResources();
        String pkg = activity.getPackageName();
        int delay = 0; // Run one after the other
        int aSize = animations.size();
        for (int i = 0; i < aSize; i++) {
            Animation currentAnimation = animations.get(i);
            int duration = (animMinDuration + (int) (Math.random() * (animRandDuration)));
            currentAnimation.setDuration(duration);
            currentAnimation.setStartOffset(delay);
            delay += offsetBase + (int) (Math.random() * (offsetRand));

            ImageView currentImage = backgroundImages.get(i);
            Illustration illustration = AvatarPicker.randomRoleIllustration(res, pkg, usedImageNames, true);
            if (!currentImageNames[i].equals("")) {
                usedImageNames.add(currentImageNames[i]);
            }
            currentImage.setImageResource(illustration.getDrawableId());
            float ratio = illustration.getScale();
            currentImage.setScaleX(ratio);
            currentImage.setScaleY(ratio);
            currentImageNames[i] = illustration.getRole();

            AnimationSet aSet = new AnimationSet(true);
            Animation alpha = new AlphaAnimation(alphaFrom, alphaTo);
            alpha.setDuration(currentAnimation.getDuration() / 2);
            aSet.addAnimation(currentAnimation);
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) currentImage.getLayoutParams();
            marginLayoutParams.topMargin = (int) (Math.random() * maxTopMargin);
            currentImage.startAnimation(currentAnimation);
        }
    }

    private void openHelp() {
        Intent intent = new Intent(this, StatsHelpActivity.class);
        startActivity(intent);
    }

    private void enableRefresh() {
        forceRefresh = true;
    }

    /**
     * Fills the extended panel for one scope and opens it. Each tier line shows count and
     * percentage for self, percentage only for global; the self scope also loads that week's
     * matches, while the global one hides the match list.
     */
    private void showDetails(StatsItem item, boolean self) {
        if (self) {
            detailsExtendedTitle.setText(R.string.stats_details_self);
        } else {
            detailsExtendedTitle.setText(R.string.stats_details_global);
        }
        int total = item.getGames();
        String noHitDetail = formatStat(total, item.getNoHit(), self);
        String h1x2Detail = formatStat(total, item.get1x2(), self);
        String goalsTotalDetail = formatStat(total, item.getHitGoalsTotal(), self);
        String goalsWinnerDetail = formatStat(total, item.getHitGoalsWinner(), self);
        String diffDetail = formatStat(total, item.getHitDiff(), self);
        String scoreDetail = formatStat(total, item.getHitScore(), self);
        setStyledDetail(this, hitDetail0, getString(R.string.stats_details_0), R.color.purple, " " + noHitDetail, R.color.orange);
        setStyledDetail(this, hitDetail1, getString(R.string.stats_details_1), R.color.purple, " " + h1x2Detail, R.color.orange);
        setStyledDetail(this, hitDetail2, getString(R.string.stats_details_2), R.color.purple, " " + goalsTotalDetail, R.color.orange);
        setStyledDetail(this, hitDetail3, getString(R.string.stats_details_3), R.color.purple, " " + goalsWinnerDetail, R.color.orange);
        setStyledDetail(this, hitDetail4, getString(R.string.stats_details_4), R.color.purple, " " + diffDetail, R.color.orange);
        setStyledDetail(this, hitDetail5, getString(R.string.stats_details_5), R.color.purple, " " + scoreDetail, R.color.orange);
        extendedLayout.setVisibility(View.VISIBLE);
        if (self) {
            // The same key serves every week; parseMatch filters the shared list by the week's
            // dates.
            matchesKey = "last_update_ranking_all";
            loadMatches(item);
        } else {
            hideMatches();
        }
    }

    /**
     * E.g. total 12 and value 3 give "3 (25%)" for self and "25%" for global.
     */
    private String formatStat(int total, int value, boolean self) {
        String detail = "";
        if (self) {
            detail += value;
        }
        detail += formatPercent(total, value, self);
        return detail;
    }

    private String formatPercent(int total, int value, boolean self) {
        String percent = "";
        if (self) {
            percent += " (";
        }
        // Truncates toward zero: 2 of 3 gives 66%. A total of 0 makes the float division NaN or
        // infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
        percent = percent + (int) ((float) (value * (100)) / total) + "%";
        if (self) {
            percent += ")";
        }
        return percent;
    }

    /**
     * Advances to the next prediction rule, recolors the filter button for it (yellow for any rule
     * without a case), relabels it with value plus one and redraws the list in the new mode
     * without reparsing the stats.
     */
    private void cycleHitFilter() {
        hitFilter = AppConstants.PredictionRule.nextRule(hitFilter);
        switch (hitFilter) {
            case Hit1x2:
                hitFilterImage.setImageResource(R.drawable.button_style_circle_purple);
                break;
            case HitGoalsWinner:
                hitFilterImage.setImageResource(R.drawable.button_style_circle_blue);
                break;
            case HitGoalsTotal:
                hitFilterImage.setImageResource(R.drawable.button_style_circle_brown);
                break;
            case HitDiff:
                hitFilterImage.setImageResource(R.drawable.button_style_ok_green);
                break;
            case HitNoHit:
                hitFilterImage.setImageResource(R.drawable.button_style_circle_red);
                break;
            default:
                hitFilterImage.setImageResource(R.drawable.button_style_circle_yellow);
                break;
        }
        String hitFilterString = getString(R.string.ranking_remake_level) + " " + (hitFilter.getValue() + 1);
        hitFilterText.setText(hitFilterString);
        verticalAdapter.setHitMode(hitFilter);
        verticalAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the row and stacks six bricks in tier order: score, difference, winner's goals, total
     * goals, 1x2, no hit, each weighted by its share of games. A tier uses the cut drawable when
     * every tier above it is zero and the bridge drawable otherwise; score and no hit use cut in
     * every case. E.g. hitScore 0 and hitDiff 2 give cut for difference and bridge for the next
     * three.
     */
    private void bindBrickRow(StatsItem item, LinearLayout layout, boolean self) {
        layout.removeAllViews();
        int games = item.getGames();
        addBrick(layout, games, item.getHitScore(), R.drawable.brick_hitscore_vert_cut);
        if (item.getHitScore() == 0) {
            addBrick(layout, games, item.getHitDiff(), R.drawable.brick_hitdiff_vert_cut);
        } else {
            addBrick(layout, games, item.getHitDiff(), R.drawable.brick_hitdiff_vert_bridge);
        }
        if (item.getHitScore() == 0 && item.getHitDiff() == 0) {
            addBrick(layout, games, item.getHitGoalsWinner(), R.drawable.brick_hitgoals_winner_vert_cut);
        } else {
            addBrick(layout, games, item.getHitGoalsWinner(), R.drawable.brick_hitgoals_winner_vert_bridge);
        }
        if (item.getHitScore() == 0 && item.getHitDiff() == 0 && item.getHitGoalsWinner() == 0) {
            addBrick(layout, games, item.getHitGoalsTotal(), R.drawable.brick_hitgoals_total_vert_cut);
        } else {
            addBrick(layout, games, item.getHitGoalsTotal(), R.drawable.brick_hitgoals_total_vert_bridge);
        }
        if (item.getHitScore() == 0 && item.getHitDiff() == 0 && item.getHitGoalsWinner() == 0 && item.getHitGoalsTotal() == 0) {
            addBrick(layout, games, item.get1x2(), R.drawable.brick_hit1x2_vert_cut);
        } else {
            addBrick(layout, games, item.get1x2(), R.drawable.brick_hit1x2_vert_bridge);
        }
        addBrick(layout, games, item.getNoHit(), R.drawable.brick_hitnohit_vert_cut);
        final StatsItem statsItem = item;
        final boolean isSelf = self;
        // Tapping the row opens the extended panel for this item and scope.
        layout.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View view) {
                                          showDetails(statsItem, isSelf);
                                      }
                                  }

        );
    }

    /**
     * The first item fills the self row and the second the global row; showDetailsFor passes the
     * tapped row's parent first and the tapped row second.
     */
    private void showBothDetails(StatsItem ownStats, StatsItem globalStats) {
        bindBrickRow(ownStats, selfLayout, true);
        bindBrickRow(globalStats, globalLayout, false);
    }

    /**
     * Reads the JSON saved under statsKey into statsJson and renders it unless its error is "1",
     * "2" or "3". Returns true whenever a row exists, even if its text is null or not JSON, so
     * loadStats then calls the server only when the due date has passed.
     */
    public boolean loadStatsFromDb(AppDatabase db) {
        String matchesLabel = statsKey;
        Log.e("Stats", "HashCode : " + matchesLabel);
        CodeLabel codeLabel = db.getCall(matchesLabel);
        boolean canBeLoadedFromDb = (codeLabel != null);
        if (canBeLoadedFromDb) {
            Log.e("Stats", "From DB");
            String json = codeLabel.getLabel();
            if (json != null) {
                try {
                    statsJson = new JSONObject(json);
                    boolean stopOperation = false;
                    try {
                        String error = statsJson.getString("error");
                        stopOperation = (error.equals("1") || error.equals("2") || error.equals("3"));
                    } catch (JSONException _je) {
                        // Nothing to do
                    }
                    if (!stopOperation) {
                        handleStatsResponse(db, statsJson, forceRefresh, true);
                    }
                } catch (JSONException e) {
                }
            }
        }
        return canBeLoadedFromDb;
    }

    public void onMatchSelected(StatsItem item) {
        showDetailsFor(item.getParent(), item);
    }

    /**
     * With no parent the details panel closes and the tapped item goes straight to the extended
     * panel as global. Otherwise the title comes from the parent's exact class: a team name, a
     * league name, or the week's start label, " -> " and end label; any other class keeps the
     * generic title.
     */
    public void showDetailsFor(StatsItem group, StatsItem user) {
        if (group == null) {
            detailsLayout.setVisibility(View.GONE);
            showDetails(user, false);
            return;
        }
        String detailsTitleString = getString(R.string.stats_details);
        if (group.getClass().getName().equals(TeamStats.class.getName())) {
            detailsTitleString = ((TeamStats) group).getTeamName();
        } else if (group.getClass().getName().equals(HitStats.class.getName())) {
            detailsTitleString = IconResources.getLeagueName(getResources(), ((HitStats) group).getLeagueCode());
        } else if (group.getClass().getName().equals(GroupStats.class.getName())) {
            detailsTitleString = ((GroupStats) group).getStartLabel() + " -> " + ((GroupStats) group).getEndLabel();
        }
        detailsDate.setText(detailsTitleString);
        animateDetailsIcons();
        showBothDetails(group, user);
        detailsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost open panel first, extended before details, and leaves the
        // activity only when neither is open.
        if (extendedLayout.getVisibility() == View.VISIBLE) {
            extendedLayout.setVisibility(View.GONE);
        } else if (detailsLayout.getVisibility() == View.VISIBLE) {
            detailsLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Premium bought from the offer of request 22: the server is asked again, its due date cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 22 && resultCode == RESULT_OK) {
            AppDatabase db = new AppDatabase(this);
            db.resetUrlDate(statsKey);
            // Cleared so an earlier request still marked pending does not make loadStatsFromServer
            // return early.
            statsLoading = false;
            loadStatsFromServer(db);
        }
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == backButton.getId()) {
            onBackPressed();
        } else if (vid == detailsContent.getId()) {
            // Ignore clicks on the details
        } else if (vid == detailsLayout.getId()) {
            detailsLayout.setVisibility(View.GONE);
        } else if (vid == extendedContent.getId()) {
            // Ignore clicks on the details
        } else if (vid == extendedLayout.getId()) {
            extendedLayout.setVisibility(View.GONE);
        } else if (vid == leagueSwitchButton.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            // updateLeagueIcon both advances the league and reloads the stats for it.
            updateLeagueIcon();
        } else if (vid == infoButton.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            openHelp();
        } else if (vid == hitFilterButton.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_ok);
            cycleHitFilter();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters: the transition feature is requested before setContentView, views and lists
     * are bound before initAnimations and updateLeagueIcon use them, and loadingDialog, statsKey
     * and requestQueue exist before updateLeagueIcon starts the first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity transitions exist from API 21, so older devices skip the fade.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
            getWindow().setEnterTransition(new Fade());
        }
        setContentView(R.layout.activity_stats);
        RelativeLayout backgroundLayout = (RelativeLayout) findViewById(R.id.rlStats);
        Drawable backgroundDrawable = new BitmapDrawable(getResources(), BitmapUtils.loadBitmap(getResources(), R.drawable.main_bg_green_circle_to_black_from_top));
        ColorMatrix colorMatrix = new ColorMatrix(
                new float[]{
                        0, 0, 0, 0, 0,
                        0, 0.8F, 0, 0, 0,
                        0.8F, 0.8F, 1.0F, 0, 0,
                        0, 0, 0, 1.0F, 0
                }
        );
        backgroundDrawable.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        backgroundLayout.setBackground(backgroundDrawable);

        bindDetailsViews();

        setupVerticalList();

        totalWinningsText = (TextView) findViewById(R.id.tvTotalWinnings);

        hitFilterButton = (RelativeLayout) findViewById(R.id.btnHitFilter);
        hitFilterImage = (ImageView) findViewById(R.id.imBtnHitFilter);
        hitFilterText = (TextView) findViewById(R.id.tvBtnHitFilter);

        String hitFilterString = getString(R.string.ranking_remake_level) + " " + (hitFilter.getValue() + 1);
        hitFilterText.setText(hitFilterString);
        headerImage = (ImageView) findViewById(R.id.imStatsHeader);
        hitFilterButton.setOnClickListener(this);

        setupMatchesList();

        // A missing extra yields false, replacing the field's initial true.
        newUser = getIntent().getBooleanExtra("newUser", false);
        itemMap = new HashMap<>();

        leagueImage = (ImageView) findViewById(R.id.imBtnLeague);
        leagueText = (TextView) findViewById(R.id.tvBtnLeague);
        leagueTitle = (TextView) findViewById(R.id.tvTitleLeague);

        leagueSwitchButton = (RelativeLayout) findViewById(R.id.btnLeagueSwitch);
        leagueSwitchButton.setOnClickListener(this);

        infoButton = (RelativeLayout) findViewById(R.id.btnInfo);
        infoButton.setOnClickListener(this);

        orangeBar = (RelativeLayout) findViewById(R.id.imOrangeBar);

        illustrationImage = (ImageView) findViewById(R.id.imIllustration0);

        AppDatabase db = new AppDatabase(this);

        int shown = db.getTrick("STAT") - 1;
        if (shown < 0) {
            AppConstants.HitsScope scope = AppConstants.HitsScope.HitsLeague;
            int code = scope.getValue();
        }

        viewList = new ArrayList<View>();
        backButton = (Button) findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);

        noDataLayout = (RelativeLayout) findViewById(R.id.rlNoData);
        noDataText = (TextView) findViewById(R.id.tvNoData);

        dateUpdateText = (TextView) findViewById(R.id.tvDateUpdate);

        noDataLayout.setVisibility(View.GONE);

        statsListView = (ListView) findViewById(R.id.lvStats);
        statsListView.setVisibility(View.VISIBLE);
        statsItems = new ArrayList<RankedItem>();
        statsAdapter = new StatsAdapter(this, statsItems);
        statsListView.setAdapter(statsAdapter);

        // With a userID extra the screen shows that user: the self label becomes the nick, and
        // userId changes the cache key and request fields.
        if (getIntent().hasExtra("userID")) {
            this.userId = getIntent().getStringExtra("userID");
            TextView detailsSelfText = (TextView) findViewById(R.id.tvStatDetailsSelf);
            nick = getIntent().getStringExtra("nick");
            userLabel = getString(R.string.hits_user_not_self) + " " + nick;
            detailsSelfText.setText(userLabel);
        } else {
            userId = null;
            userLabel = getString(R.string.stats_btn_global_stats_self);
        }

        loadingDialog = new LoadingDialog(this);
        // Built after userId is read, since the key depends on it.
        statsKey = buildStatsKey(db);

        requestQueue = Volley.newRequestQueue(getApplicationContext());

        if (!newUser) {
            enableRefresh();
        }

        initAnimations();

        updateLeagueIcon();
    }

    /**
     * Cancels every queued request through a filter that matches all of them, then stops the queue
     * and drops it; a later loadMatches builds a new one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.cancelAll(getApplicationContext());
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            requestQueue.stop();
            requestQueue = null;
        }
    }

    /**
     * Advances league in nextLeagueSimple order, shows its icon and name in three views, switches
     * from the ListView to the RecyclerView and loads the league's stats.
     */
    public void updateLeagueIcon() {
        if (league == null) {
            league = AppConstants.League.Europa;
        }
        league = AppConstants.League.nextLeagueSimple(league);
        int leagueName;
        switch (league) {
            case Premier:
                leagueImage.setImageResource(IconResources.getLeagueIcon("1", "17"));
                leagueName = R.string.leagues_names_premier_short;
                break;
            case LaLiga:
                leagueImage.setImageResource(IconResources.getLeagueIcon("32", "8"));
                leagueName = R.string.leagues_names_laliga;
                break;
            case SerieA:
                leagueImage.setImageResource(IconResources.getLeagueIcon("31", "23"));
                leagueName = R.string.leagues_names_serie_a;
                break;
            case Bundesliga:
                leagueImage.setImageResource(IconResources.getLeagueIcon("30", "35"));
                leagueName = R.string.leagues_names_bundesliga;
                break;
            case Ligue1:
                leagueImage.setImageResource(IconResources.getLeagueIcon("7", "34"));
                leagueName = R.string.leagues_names_1;
                break;
            case Ukraine:
                leagueImage.setImageResource(IconResources.getLeagueIcon("86", "218"));
                leagueName = R.string.leagues_names_ukraine;
                break;
            case Europa:
                leagueImage.setImageResource(IconResources.getLeagueIcon("393", null));
                leagueName = R.string.leagues_names_international;
                break;
            // Any league without its own case, All included, gets the fallback icon and the
            // generic filter string.
            default:
                leagueImage.setImageResource(IconResources.getLeagueIcon("0", "0"));
                leagueName = R.string.new_rules_porra_pre_filter_5;
                break;
        }
        detailsTitle.setText(leagueName);
        leagueText.setText(leagueName);
        leagueTitle.setText(leagueName);
        statsListView.setVisibility(View.GONE);
        verticalList.setVisibility(View.VISIBLE);
        loadStats(league);
    }
}
