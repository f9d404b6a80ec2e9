/*
 * Shows duel statistics in a list, either for the signed-in user or for another user when the
 * launching intent carries "userID", over a backdrop of animated illustration tiles. onCreate
 * builds the list and adapter. loadStats then shows any stats JSON already in memory or cached in
 * AppDatabase, and asks the server only when nothing is cached or the saved due date has passed.
 * Each server reply is saved under cacheKey and given a new due date. handleResponse fills the
 * adapter when the reply's "error" is "0" and opens the premium offer when it is "10". The tiles
 * start in a later main-thread message, and each tile restarts itself with a new picture whenever
 * its animation ends.
 */
package com.zalbetec.activities.stats;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.activities.premium.BecomePremiumActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;
import com.zalbetec.utilities.customlayouts.LoadingDialog;

import parseStat.DuelStat;
import parseStat.RankedItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.db.AppDatabase;
import app.limits.AppUrls;
import app.prizes.StatsAdapter;
import app.util.AvatarPicker;
import app.util.BitmapUtils;
import app.util.CodeLabel;
import app.util.DateUtils2;
import app.util.Illustration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class StatsDuelsActivity extends ImmersiveAppActivity implements View.OnClickListener {

    private Button backButton;
    private Button infoButton;
    /**
     * Role of the illustration each tile currently shows, indexed like imageViews; an empty string
     * means no role has been assigned yet.
     */
    private String[] currentImages;
    private TextView dateUpdateView;
    /**
     * Last stats JSON parsed from the server or the database; loadStats uses it in place of
     * reading the cache again.
     */
    private JSONObject statsJson = null;
    private ListView listView;
    private StatsAdapter adapter;
    private ArrayList<RankedItem> stats;
    private RelativeLayout noDataLayout;
    /**
     * Database key for both the cached reply and its due date: "stats_" plus the own user id from
     * getUserIdAndToken, or "stats_" plus the viewed userId.
     */
    private String cacheKey;
    /**
     * Largest win or loss count found in any parsed row, starting at 1 and only ever raised by
     * Math.max; it is passed to the adapter for highlighting.
     */
    private int maxWins = 1;
    private String userId = null;
    private String nick = null;
    private LoadingDialog progressDialog;
    private RequestQueue requestQueue;
    private boolean requestSent = false;
    private RelativeLayout orangeBar;
    private ImageView illustration;
    /**
     * Upper bound, in pixels, for the random top margin of a tile.
     */
    private int halfScreenHeight;
    /**
     * Times in milliseconds: each run lasts minDuration plus up to durationRange, so 10 000 to 28
     * 000 ms. At start, tiles are spaced by delayBase plus up to delayRange, and later restarts
     * get a random offset below startOffsetRange.
     */
    private int minDuration = 10000;
    private int durationRange = 18000;
    private int delayBase = 2000;
    private int delayRange = 2000;
    private int startOffsetRange = 1000;
    private int tileCount = 6;
    /**
     * Roles that tiles have shown before, handed to AvatarPicker on each pick; the shown code only
     * adds entries.
     */
    private ArrayList<String> usedImages;
    private float alphaFrom = 0.0f;
    private float alphaTo = 0.4f;
    private ArrayList<Animation> animations;
    /**
     * Package-private so that TileAnimationListener can show and hide the tile at its index.
     */
    ArrayList<ImageView> imageViews;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stats_duels);
        RelativeLayout rlStats = findViewById(R.id.rlStats);
        Resources res = getResources();
        rlStats.setBackground(new BitmapDrawable(res, BitmapUtils.decodeResource(res, R.drawable.main_bg_green_circle_to_black_from_top)));
        // initUi must run before loadStats, which uses stats, adapter, progressDialog and
        // cacheKey.
        initUi();
        loadStats();
        // Runs initViews in a later main-thread message rather than inside onCreate itself.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                initViews();
            }
        });
    }

    /**
     * Clears fillAfter so a finished tile does not keep its last frame, and sets a constant-speed
     * interpolator on every tile animation.
     */
    private void resetAnimations() {
        int count = animations.size();
        for (int i = 0; i < count; i++) {
            Animation animation = animations.get(i);
            animation.setFillAfter(false);
            animation.setInterpolator(new LinearInterpolator());
        }
    }

    private void initViews() {
        Display display = getWindowManager().getDefaultDisplay();
        final DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // For example, a screen 1920 px high gives a margin limit of 960.
        halfScreenHeight = (dm.heightPixels * 1 / 2);
        usedImages = new ArrayList<>();
        animations = new ArrayList<>();
        for (int i = 0; i < tileCount; i++) {
            Animation animation = createTileAnimation(this, i);
            animations.add(animation);
        }
        // The array is filled with empty strings so that the equals checks in the pick loops never
        // meet null.
        currentImages = new String[animations.size()];
        for (int i = 0; i < animations.size(); i++) {
            currentImages[i] = "";
        }
        imageViews = new ArrayList<>();
        for (int i = 0; i < tileCount; i++) {
            ImageView imView = new ImageView(this);
            // The copy constructor gives each tile its own params object, sized like the
            // imIllustration0 view, so one tile's topMargin change leaves the others alone.
            imView.setLayoutParams(new RelativeLayout.LayoutParams(illustration.getLayoutParams()));
            imageViews.add(imView);
            imView.setScaleType(ImageView.ScaleType.FIT_START);
            imView.setVisibility(View.INVISIBLE);
            imView.setAlpha(0.4f);
            orangeBar.addView(imView);
        }
        // The animations need their final settings before startAnimations starts them.
        resetAnimations();
        startAnimations(this);
    }

    /**
     * Saves the current time plus the value of db.getCallDelayMinutes("repCallStats"), added as
     * seconds, as the due date under cacheKey. A value of 300, for example, makes the reply due
     * five minutes from now; isCacheExpired compares the clock against this date.
     */
    private void updateCacheExpiry(AppDatabase db) {
        if (cacheKey == null) {
            cacheKey = buildCacheKey(db);
        }
        Date dateReceived = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateReceived);
        calendar.add(Calendar.SECOND, db.getCallDelayMinutes("repCallStats"));
        Date callDelay = calendar.getTime();
        db.saveUrlDate(this.cacheKey, callDelay);
    }

    /**
     * Restarts one tile once its previous run has ended: it picks a new random duration of 10 000
     * to 28 000 ms, an offset below 1000 ms, a new illustration and a random top margin.
     * TileRefreshRunnable calls it.
     */
    final void animateTile(final int index) {
        Resources res = getResources();
        String pack = getPackageName();
        Animation animation = animations.get(index);
        animation.setDuration(minDuration + (int) (Math.random() * durationRange));
        animation.setStartOffset((int) (Math.random() * startOffsetRange));
        ImageView imageView = imageViews.get(index);
        Illustration illustration = AvatarPicker.randomRoleIllustration(res, pack, usedImages, true);
        // The tile's previous role joins usedImages only after the new illustration has been
        // picked.
        if (!currentImages[index].equals("")) {
            usedImages.add(currentImages[index]);
        }
        imageView.setImageResource(illustration.getDrawableId());
        imageView.setScaleX(illustration.getScale());
        imageView.setScaleY(illustration.getScale());
        currentImages[index] = illustration.getRole();
        AnimationSet animationSet = new AnimationSet(true);
        AlphaAnimation alphaAnimation = new AlphaAnimation(alphaFrom, alphaTo);
        alphaAnimation.setDuration(animation.getDuration());
        animationSet.addAnimation(animation);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
        // The margin falls in the range from 0 to below halfScreenHeight and is written into the
        // view's own params object.
        layoutParams.topMargin = (int) (Math.random() * halfScreenHeight);
        imageView.startAnimation(animation);
    }

    /**
     * Gives every tile its first run. The start offsets add up, so tile 0 starts at 0 ms and each
     * later tile starts 2000 to 4000 ms after the one before it; tile 2, for example, starts
     * between 4000 and 8000 ms.
     */
    private void startAnimations(final Activity activity) {
        Resources res = getResources();
        String pack = activity.getPackageName();
        int count = animations.size();
        int delay = 0;
        for (int i = 0; i < count; i++) {
            Animation animation = animations.get(i);
            animation.setDuration(minDuration + (int) (Math.random() * durationRange));
            animation.setStartOffset(delay);
            delay += delayBase + (int) (Math.random() * delayRange);
            ImageView imageView = imageViews.get(i);
            Illustration illustration = AvatarPicker.randomRoleIllustration(res, pack, usedImages, true);
            if (!currentImages[i].equals("")) {
                usedImages.add(currentImages[i]);
            }
            imageView.setImageResource(illustration.getDrawableId());
            imageView.setScaleX(illustration.getScale());
            imageView.setScaleY(illustration.getScale());
            currentImages[i] = illustration.getRole();
            AnimationSet animationSet = new AnimationSet(true);
            AlphaAnimation alphaAnimation = new AlphaAnimation(alphaFrom, alphaTo);
            alphaAnimation.setDuration(animation.getDuration() / 2);
            animationSet.addAnimation(animation);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
            layoutParams.topMargin = (int) (Math.random() * halfScreenHeight);
            imageView.startAnimation(animation);
        }
    }

    /**
     * progressDialog is null until initUi has run.
     */
    private void dismissLoading() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    private void initUi() {
        AppDatabase db = new AppDatabase(this);
        listView = findViewById(R.id.lvStats);
        listView.setVisibility(View.VISIBLE);
        stats = new ArrayList<>();
        adapter = new StatsAdapter(this, stats);
        listView.setAdapter(adapter);
        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);
        infoButton = findViewById(R.id.btnInfo);
        infoButton.setOnClickListener(this);
        noDataLayout = findViewById(R.id.rlNoData);
        dateUpdateView = findViewById(R.id.tvDateUpdate);
        noDataLayout.setVisibility(View.GONE);
        orangeBar = findViewById(R.id.imOrangeBar);
        illustration = findViewById(R.id.imIllustration0);
        TextView tvNick = findViewById(R.id.tvNick);
        // With a "userID" extra the screen shows another player's stats, and their nick appears
        // after a fixed label.
        if (getIntent().hasExtra("userID")) {
            userId = getIntent().getStringExtra("userID");
            nick = getIntent().getStringExtra("nick");
            tvNick.setVisibility(View.VISIBLE);
            tvNick.setText(getString(R.string.stats_user_not_self) + " " + nick);
        } else {
            userId = null;
        }
        progressDialog = new LoadingDialog(this);
        // Built after userId is set, so that the key names the viewed user rather than the own
        // user.
        cacheKey = buildCacheKey(db);
        // The queue is tied to the application context, not the activity; onDestroy cancels its
        // requests and stops it.
        requestQueue = Volley.newRequestQueue(getApplicationContext());
    }

    private void fetchFromServer(final AppDatabase db) {
        // Guards against sending more than one request for the life of this activity; the flag is
        // reset only after premium is bought (onActivityResult).
        if (!requestSent) {
            String[] userHashCode = db.getUserIdAndToken();
            // The stats URL ends with the own id and token, joined by "/". Another user's id
            // travels only as the POST parameter "userID".
            String url = AppUrls.getStatsUrl() + userHashCode[0] + "/" + userHashCode[1];
            requestSent = true;
            progressDialog.show();
            Log.e("Stats", "From Server");
            Response.Listener<String> response = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    dismissLoading();
                    JSONObject json;
                    try {
                        // A reply that is not JSON is neither saved nor shown, and its due date is
                        // left unchanged.
                        json = new JSONObject(response);
                        statsJson = json;
                        AppDatabase db = new AppDatabase(getApplicationContext());
                        // The raw reply is stored first, then shown, and only then is it given a
                        // new due date.
                        db.saveCall(cacheKey, 0, json.toString());
                        handleResponse(db, json);
                        updateCacheExpiry(db);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            };
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a failed request only the dialog is closed; the cache and its due date
                    // stay as they were.
                    dismissLoading();
                }
            };
            StringRequest request = new StringRequest(Request.Method.POST, url, response, error) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    if (userId != null)
                        params.put("userID", userId);
                    return params;
                }
            };
            request.setShouldCache(false);
            // A 120-second timeout with zero retries, so a single attempt is made.
            request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1f));
            // Clearing the Volley cache, together with setShouldCache(false), means the reply
            // cannot come from Volley's own HTTP cache.
            requestQueue.getCache().clear();
            requestQueue.add(request);
        }
    }

    /**
     * Shows whatever is available right away, then asks the server only when there is no cached
     * copy or its due date has passed. When statsJson is set, the || short-circuits and
     * loadFromCache is not called.
     */
    private void loadStats() {
        AppDatabase db = new AppDatabase(this);
        boolean fromCache = false;
        if (statsJson != null) {
            handleResponse(db, statsJson);
            fromCache = true;
        }
        if (statsJson != null || loadFromCache(db))
            fromCache = true;
        if (!fromCache || isCacheExpired(db)) {
            fetchFromServer(db);
        } else {
            Log.e("Stats", "Not has to call server");
            dismissLoading();
        }

    }

    private String buildCacheKey(AppDatabase db) {
        String[] hashkey = db.getUserIdAndToken();
        if (userId == null) {
            // The own user's key uses the first element returned by getUserIdAndToken.
            return "stats_" + hashkey[0];
        } else {
            return "stats_" + userId;
        }
    }

    /**
     * Returns true whenever a database row exists under cacheKey, even if its JSON fails to parse
     * or holds "error" 1, 2 or 3; in those cases nothing is shown, and loadStats relies only on
     * the due date.
     */
    public boolean loadFromCache(AppDatabase db) {
        if (cacheKey == null) {
            cacheKey = buildCacheKey(db);
        }
        String hashcode = cacheKey;
        Log.e("Stats", "HashCode : " + hashcode);
        CodeLabel codeLabel = db.getCall(hashcode);
        if (codeLabel != null) {
            Log.e("Stats", "From DB");
            String json = codeLabel.getLabel();
            if (json != null) {
                try {
                    JSONObject jObject = new JSONObject(json);
                    statsJson = jObject;
                    boolean handleResponse = true;
                    try {
                        // If the "error" key is missing, the reply is still passed to
                        // handleResponse.
                        String error = jObject.getString("error");
                        if (error.equals("1") || error.equals("2") || error.equals("3")) {
                            handleResponse = false;
                        }
                    } catch (JSONException e) {
                    }
                    if (handleResponse) {
                        handleResponse(db, statsJson);
                    }

                } catch (JSONException e) {
                }
            }
        }
        return codeLabel != null;
    }

    /**
     * Each tile loads its own Animation instance, so durations and offsets can differ from tile to
     * tile; the listener is bound to the tile's index.
     */
    private Animation createTileAnimation(Activity activity, int index) {
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.enter_right_exit_left_parent_short);
        animation.setInterpolator(new LinearInterpolator());
        TileAnimationListener al = new TileAnimationListener(this, index);
        animation.setAnimationListener(al);
        return animation;
    }

    private boolean isCacheExpired(AppDatabase db) {
        boolean isExpired;
        if (cacheKey == null) {
            cacheKey = buildCacheKey(db);
        }
        Date savedDate = db.getUrlDate(cacheKey);
        Date currentDate = new Date();
        // A key with no saved date counts as expired, so the server is asked.
        isExpired = savedDate == null || currentDate.after(savedDate);
        return isExpired;
    }

    /**
     * Clears the list before reading "error", so any code other than "0", or a missing key, leaves
     * the list empty. Code "10" opens BecomePremiumActivity under request code 22, and
     * onActivityResult handles its result.
     */
    private void handleResponse(AppDatabase db, JSONObject statsJson) {
        JSONObject json;
        stats.clear();
        adapter.notifyDataSetChanged();
        try {
            json = statsJson;
            Log.e("Stats", "JSON: " + json);
            String err = json.getString("error");
            if (err.equals("0")) {
                parseStats(json);
                adapter.notifyDataSetChanged();
            } else if (err.equals("10")) {
                startActivityForResult(new Intent(getApplicationContext(), BecomePremiumActivity.class), 22);
            }


        } catch (JSONException e) {
        }
    }

    /**
     * Fills stats from the "duel_stats" array and sets the update date from
     * "duel_stats_lastUpdate". A row without "name", "id", "numWinsStrategoal",
     * "numLosesStrategoal" or "lastDuel" ends the loop; rows already added stay in the list.
     */
    private void parseStats(JSONObject json) {
        boolean hasStats = false;
        try {
            String lastUpdate = json.getString("duel_stats_lastUpdate");
            Date date = DateUtils2.parseDate(lastUpdate);
            String sDate = DateUtils2.formatDateTime(date);
            dateUpdateView.setText(sDate);
        } catch (JSONException e) {
        }
        try {
            JSONArray jArray = json.getJSONArray("duel_stats");
            int len = jArray.length();
            // hasStats depends only on the array length, so a non-empty array counts as data even
            // if its first row fails to parse.
            if (len > 0)
                hasStats = true;
            for (int i = 0; i < len; i++) {
                JSONObject jObject = jArray.getJSONObject(i);
                DuelStat stat = new DuelStat();

                String name = jObject.getString("name");
                String id = jObject.getString("id");
                int newWin = 0;
                try {
                    // "lastWin" is optional and defaults to 0.
                    newWin = jObject.getInt("lastWin");
                } catch (JSONException e) {
                }
                Integer numWins = jObject.getInt("numWinsStrategoal");
                Integer numLoses = jObject.getInt("numLosesStrategoal");
                // Example: with maxWins at 1, a row with 7 wins and 9 losses raises it to 9, and a
                // later row with 4 and 2 keeps it at 9.
                maxWins = Math.max(Math.max(maxWins, numWins), numLoses);
                Date lastDuel = DateUtils2.parseDate(jObject.getString("lastDuel"));
                // If the date cannot be parsed, the row keeps no hour or day text.
                if (lastDuel != null) {
                    String hour = DateUtils2.formatTime(this, lastDuel);
                    String day = DateUtils2.formatDayOrRelative(this, lastDuel, true, false);
                    stat.setHour(hour);
                    stat.setDay(day);
                }
                stat.setLastWin(newWin);
                stat.setNumLoses(numLoses);
                stat.setNumWins(numWins);
                // computeTotals is called only after the win and loss counts are set.
                stat.computeTotals();
                stat.setId(id);
                stat.setName(name);
                stat.setLastDuel(lastDuel);
                stats.add(stat);
            }
        } catch (JSONException e) {
        }
        // A missing or empty array shows the no-data layout in place of the list.
        if (hasStats) {
            noDataLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            noDataLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        adapter.setHighlight(true, maxWins);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The requests are cancelled by the application-context tag and then all at once; nulling
        // the queue stops it from being stopped twice.
        if (requestQueue != null) {
            requestQueue.cancelAll(getApplicationContext());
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
     * Premium bought from the offer of request 22: the server is asked again, its due date cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 22 && resultCode == RESULT_OK) {
            AppDatabase db = new AppDatabase(this);
            // The due date is reset and requestSent cleared before fetchFromServer, because its
            // guard would otherwise skip the request.
            db.resetUrlDate(cacheKey);
            requestSent = false;
            fetchFromServer(db);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only a click on the back button leads to onBackPressed; a click on the info button goes
        // through onClick with no action.
        if (id != this.infoButton.getId() && id == this.backButton.getId()) {
            onBackPressed();
        }
    }


}
