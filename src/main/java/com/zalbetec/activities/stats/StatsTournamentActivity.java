/*
 * Shows a player's weekly standings for one league as a horizontal bar list, with avatar
 * illustrations drifting behind it. onCreate wires the views, picks the first league and loads
 * stats. The JSON comes from the AppDatabase cache while its due date has not passed; otherwise a
 * Volley POST fetches it, and the reply is stored back with a new due date. handleResponse and
 * parseWeeks turn the reply into WeekStats for the selected league id and pass them to
 * StatsAdapter2, along with the largest absolute points seen. Six extra ImageViews run slide
 * animations that AnimationListener and SlotRestartRunnable restart one at a time with new images,
 * timings and heights.
 */
package com.zalbetec.activities.stats;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.zalbetec.R;
import com.zalbetec.activities.premium.BecomePremiumActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;
import com.zalbetec.utilities.customlayouts.LoadingDialog;

import app.db.AppDatabase;
import app.limits.AppUrls;
import app.limits.AvatarImage;
import app.prizes.StatsAdapter2;
import parseStat.PlayerStat;
import parseStat.WeekStats;
import app.util.AppConstants;
import app.util.AvatarPicker;
import app.util.BitmapUtils;
import app.util.CodeLabel;
import app.util.DateUtils2;
import app.util.IconResources;
import app.util.Illustration;
import app.util.SoundPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsTournamentActivity extends ImmersiveAppActivity implements View.OnClickListener
{
    private Button backButton;

    /**
     * Each slide lasts minDuration plus a random share of durationRange, so from 10000 ms to just
     * under 28000 ms.
     */
    private int minDuration = 10000;
    private int durationRange = 18000;

    /**
     * gapMin and gapRange space the first staggered starts 2000 to 3999 ms apart. startOffsetRange
     * gives a restarted slot a delay of 0 to 999 ms.
     */
    private int gapRange = 2000;
    private int gapMin = 2000;
    private int startOffsetRange = 1000;

    /**
     * Number of floating slots. The lists animations and avatarViews and the array currentImages
     * are all indexed 0..avatarCount-1 in step.
     */
    private int avatarCount = 6;

    /**
     * Half the screen height in pixels, the upper bound for a slot's random top margin.
     */
    private int halfHeight;
    /**
     * Roles already shown, passed to AvatarPicker for later picks. The list only grows while the
     * activity lives.
     */
    private ArrayList<String> usedImages;

    private ArrayList<Animation> animations;

    /**
     * Left package-visible because AnimationListener reads a slot's view by its index.
     */
    ArrayList<ImageView> avatarViews;

    private ImageView illustrationView;
    private RelativeLayout barLayout;

    private float alphaFrom = 0;
    private float alphaTo = 0.4f;
    /**
     * Role shown on each slot, or the empty string before that slot's first pick.
     */
    private String[] currentImages;

    /**
     * Largest absolute points seen per league id over every parse. The map is only ever added to,
     * so switching league keeps earlier maxima. It is handed to the adapter as its bar scale.
     */
    private HashMap<String, Double> maxPointsByLeague;

    private RecyclerView recyclerView;
    private ArrayList<WeekStats> weeks;
    private StatsAdapter2 adapter;
    private RequestQueue requestQueue;
    /**
     * Server id of the selected league. parseWeeks keeps only league entries whose id equals it,
     * and refreshLeague overwrites it on its first call.
     */
    private String leagueId = "32";
    /**
     * Read from the intent in onCreate. It selects the scorers fields in parseWeeks, the
     * background tint and the adapter's hiding of empty bars.
     */
    private boolean showScorers = false;
    private TextView nickView;
    /**
     * Set only when another user's stats are shown; null means the signed-in user.
     */
    private String userId = null;
    private String nick = null;
    private TextView updateView;

    /**
     * Last parsed reply, from the server or the cache. loadLeague re-renders from it on a league
     * switch without asking the server.
     */
    private JSONObject cachedJson = null;

    private LoadingDialog loadingDialog;

    private void dismissLoading()
    {
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
        }
    }

    /**
     * Database key under which both the cached reply and its due date are stored for the viewed
     * user; see cacheKeyFor.
     */
    private String cacheKey;
    private TextView remainingView;

    private RelativeLayout leagueSwitch;
    private ImageView leagueImage;
    private TextView leagueNameView;

    private RelativeLayout noDataLayout;
    private TextView noDataView;

    private void setupLeagueSwitch()
    {
        // refreshLeague runs here while league is still null, so it only rebinds the adapter and
        // starts no load. setupRecycler must already have created that adapter.
        leagueSwitch = findViewById(R.id.btnLeagueSwitch);
        leagueSwitch.setOnClickListener(this);
        refreshLeague();
    }

    private void setupRecycler()
    {
        recyclerView = findViewById(R.id.lvStats);
        weeks = new ArrayList<>();
        adapter = new StatsAdapter2(this, weeks);
        adapter.setHideEmptyBars(showScorers);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // Only a single tap makes the detector return true, so onInterceptTouchEvent can tell a
        // tap from a scroll or fling, which stay with the RecyclerView.
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {

                return true;
            }
        });

        RecyclerView.OnItemTouchListener gestureListener = new RecyclerView.OnItemTouchListener()
        {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent)
            {
                // Any failure, such as getChildAdapterPosition returning NO_POSITION so that
                // weeks.get throws, is caught and the event is not intercepted.
                try
                {
                    View child = StatsTournamentActivity.this.recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                    if (child != null && gestureDetector.onTouchEvent(motionEvent))
                    {
                        int i = StatsTournamentActivity.this.recyclerView.getChildAdapterPosition(child);

                        WeekStats weekStats = weeks.get(i);

                        onWeekSelected(weekStats);

                        // Returning true claims the tap, so the list does not also handle it.
                        return true;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {}

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {}
        };

        recyclerView.addOnItemTouchListener(gestureListener);
    }

    /**
     * Posts the stats request built from the stored user id and token. On success the reply is
     * cached under cacheKey, rendered and given its next due date. On error only the loading
     * dialog is dismissed.
     */
    private void fetchFromServer(final AppDatabase db)
    {
        // Once set, requestInFlight is cleared only by onActivityResult, so after the first fetch
        // any later call returns here without sending a request.
        if (requestInFlight)
        {
            return;
        }

        String[] userIdAndToken = db.getUserIdAndToken();
        // URL is the stats base, then element 0 of the stored pair, a slash, then element 1.
        String url = AppUrls.getStatsUrl() + userIdAndToken[0] + "/" + userIdAndToken[1];
        requestInFlight = true;
        loadingDialog.show();
        Log.e("Stats", "From Server");

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String> ()
            {
                @Override
                public void onResponse(String response)
                {
                    dismissLoading();
                    try
                    {
                        // A reply that is not valid JSON is caught below and leaves the cache, the
                        // list and the due date untouched. handleResponse then acts on the error
                        // field.
                        cachedJson = new JSONObject(response);
                        AppDatabase newDb = new AppDatabase(getApplicationContext());
                        newDb.saveCall(cacheKey, 0, cachedJson.toString());
                        handleResponse(newDb, cachedJson);
                        // The due date is written only after a reply parses. A failed request
                        // therefore leaves the data stale, and the next load asks the server
                        // again.
                        scheduleRefresh(newDb);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            },
            new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    dismissLoading();
                }
            })
            {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError
                {
                    HashMap<String, String> params = new HashMap<>();
                    // userID goes into the POST body only when another user's stats are shown.
                    if (userId != null)
                    {
                        params.put("userID", userId);
                    }
                    return params;
                }
            };

        // HTTP caching is off and the queue cache is cleared, so how fresh the data is depends on
        // the due date kept in the database.
        postRequest.setShouldCache(false);
        // Timeout of 120000 ms, zero retries and a backoff multiplier of 1 give one attempt
        // lasting up to two minutes.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1));

        requestQueue.getCache().clear();
        requestQueue.add(postRequest);
    }

    /**
     * Own stats use the stored user id (element 0); another user's stats use that user's id. Each
     * viewed user thus has a separate cache row and due date; for example, user id 57 gives the
     * key stats_57.
     */
    private String cacheKeyFor(AppDatabase db)
    {
        String[] userIdAndToken = db.getUserIdAndToken();

        if (userId == null)
        {
            return "stats_" + userIdAndToken[0];
        }
        return "stats_" + userId;
    }

    /**
     * Re-renders at once from the reply held in memory. Because the OR short-circuits,
     * loadFromCache is tried only when no such reply exists. The server is asked only when nothing
     * is cached or the due date has passed.
     */
    private void loadLeague(AppConstants.League league)
    {
        this.league = league;
        AppDatabase newDb = new AppDatabase(this);
        if (cachedJson != null)
        {
            handleResponse(newDb, cachedJson);
        }

        boolean hasData = (cachedJson != null || loadFromCache(newDb));
        if (hasData && !isStale(newDb))
        {
            Log.e("Stats", "Not has to call server");
            dismissLoading();
        }
        else
        {
            fetchFromServer(newDb);
        }
    }



    /**
     * Stale when no due date is stored or the current time is after it; a due date equal to now
     * still counts as fresh.
     */
    private boolean isStale(AppDatabase db)
    {
        if (cacheKey == null)
        {
            cacheKey = cacheKeyFor(db);
        }

        Date next = db.getUrlDate(cacheKey);
        Date now = new Date();

        Log.e("Stats", "Now: " + now);
        Log.e("Stats", "Date Next: " + next);

        return (next == null || now.after(next));
    }

    /**
     * Each slot gets its own inflated Animation, with a listener bound to its index so that the
     * end of the animation restarts exactly that slot.
     */
    private Animation createSlideAnimation(Activity a, int i)
    {
        Animation anim = AnimationUtils.loadAnimation(a, R.anim.enter_right_exit_left_parent_short);

        anim.setInterpolator(new LinearInterpolator());

        Animation.AnimationListener l = new AnimationListener(this, i);

        anim.setAnimationListener(l);

        return anim;
    }

    private void parseWeeks(JSONObject json, boolean scorers)
    {
        // A missing lastUpdate field leaves updateView unchanged; the week parse below sits in its
        // own try, so it still runs.
        try
        {
            String lastUpdateString = json.getString("league_week_stats_lastUpdate");
            Date lastUpdate = DateUtils2.parseDate(lastUpdateString);
            String formatted = DateUtils2.formatDateTime(lastUpdate);
            updateView.setText(formatted);
        }
        catch (JSONException e) {}

        // Appends to this.weeks, so callers clear the list first. A missing week array adds
        // nothing.
        try
        {
            JSONArray weeks = json.getJSONArray("league_week_stats");

            // Group of the previous matched entry, carried across weeks, including weeks that were
            // dropped.
            Integer lastGroup = null;
            for (int i = 0, count = weeks.length(); i < count; i++)
            {
                JSONObject w = weeks.getJSONObject(i);

                WeekStats weekStats = new WeekStats();
                HashMap<String, PlayerStat> map = new HashMap<>();

                JSONArray statsArray = w.getJSONArray("leagues");
                // Starts true, so a week with no entry for the selected league is still added,
                // with an empty stats map.
                boolean isValid = true;
                try
                {
                    for (int j = 0, len = statsArray.length(); j < len; j++)
                    {
                        JSONObject obj = statsArray.getJSONObject(j);
                        String id = obj.getString("id");
                        if (id.equals(leagueId))
                        {
                            Integer group;
                            // A missing group field throws to the catch below, which skips this
                            // week.
                            if (scorers)
                            {
                                group = obj.getInt("group_scorers");
                            }
                            else
                            {
                                group = obj.getInt("group");
                            }

                            Double points;

                            // A missing or non-numeric points value becomes null instead of
                            // skipping the week.
                            try
                            {
                                if (scorers)
                                {
                                    points = obj.getDouble("points_scorers");
                                }
                                else
                                {
                                    points = obj.getDouble("points");
                                }
                            }
                            catch (JSONException e)
                            {
                                points = null;
                            }

                            // Negative groups are clamped to 0 before they are compared and
                            // stored.
                            if (group < 0)
                            {
                                group = 0;
                            }

                            // a week repeating the previous group without points is left out
                            if (lastGroup != null && lastGroup.intValue() == group.intValue() && (points == null || points == 0))
                            {
                                isValid = false;
                            }
                            else
                            {
                                isValid = true;
                            }

                            // Example: group 2 with 5 points, then group 2 with 0 points, then
                            // group 3 with none. The second week is dropped and the third kept,
                            // because its group differs. lastGroup moves on even for a dropped
                            // week.
                            lastGroup = group;

                            // Keeps the largest absolute value, so -12 after 8 stores 12. Null
                            // points never change the maximum.
                            Double max = maxPointsByLeague.get(id);
                            if (points != null && (max == null || Math.abs(points) > max))
                            {
                                maxPointsByLeague.put(id, Math.abs(points));
                            }

                            PlayerStat ps;

                            if (points == null)
                            {
                                ps = new PlayerStat(group);
                            }
                            else
                            {
                                ps = new PlayerStat(group, points);
                            }
                            try
                            {
                                boolean played = obj.getBoolean("playedThisWeek");
                                ps.setPlayedThisWeek(played);
                            }
                            catch (JSONException e)
                            {
                                // playedThisWeek defaults to true when the field is absent or not
                                // a boolean.
                                ps.setPlayedThisWeek(true);
                            }

                            map.put (id, ps);
                        }
                    }
                }
                catch (JSONException e)
                {
                    // a malformed league entry skips the whole week
                    continue;
                }

                if (isValid)
                {
                    weekStats.setStats(map);

                    boolean showWeek = false;

                    // A missing date field throws to the outer catch, which ends the whole loop,
                    // so the weeks after it are not added.
                    String rawDate = w.getString("date");
                    Date date = DateUtils2.parseDate(rawDate);
                    if (date != null)
                    {
                        // A week is added only when the DateUtils2 check on its date returns
                        // false, or when the date does not parse at all.
                        showWeek = DateUtils2.isBeforeApril2019(date);
                        weekStats.setStartLabel(DateUtils2.formatDayOrRelative(this, date, false, false));
                        weekStats.setStartDate(date);
                        Date otherDate = new Date (date.getTime());

                        Calendar c = Calendar.getInstance();
                        c.setTime(otherDate);
                        // The end is the start plus 6 days, so the two labels span seven days; for
                        // example, a start on the 3rd ends on the 9th.
                        c.add(Calendar.DAY_OF_YEAR, 6);
                        Date nextDate = c.getTime();
                        weekStats.setEndLabel(DateUtils2.formatDayOrRelative(this, nextDate, false, false));
                        weekStats.setEndDate(nextDate);

                    }

                    if (!showWeek)
                    {
                        this.weeks.add(weekStats);
                    }
                }
            }
        }
        catch (JSONException e) {}
    }

    private boolean requestInFlight;
    /**
     * Error "0" rebuilds the list for leagueId. Error "10" opens the premium offer with request
     * code 22, which onActivityResult answers. Any other code, or a missing error field, changes
     * nothing, because every exception is swallowed.
     */
    private void handleResponse(AppDatabase db, JSONObject json)
    {
        try
        {
            Log.e("Stats", "JSON: " + json);
            String error = json.getString("error");
            if (error.equals("0"))
            {
                this.weeks.clear();
                parseWeeks(json, showScorers);
                adapter.setStatKey(leagueId);
                adapter.setMaxValue(maxPointsByLeague.get(leagueId));
                adapter.notifyDataSetChanged();

                // The scroll is posted so it runs after the adapter change is laid out, and it
                // lands on the last, newest week.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                    }
                });

            }
            else if (error.equals("10"))
            {
                Intent intent = new Intent(getApplicationContext(), BecomePremiumActivity.class);
                startActivityForResult(intent, 22);
            }
        }
        catch (Exception ignore) {}
    }

    /**
     * The next due date is now plus the stored repCallStats delay, added in Calendar.SECOND units;
     * for example, a stored 600 puts it 600 seconds ahead. isStale compares the current time
     * against this value.
     */
    private void scheduleRefresh(AppDatabase db)
    {
        if (cacheKey == null)
        {
            cacheKey = cacheKeyFor(db);
        }

        int delay = db.getCallDelayMinutes("repCallStats");

        Date now = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(now);
        c.add(Calendar.SECOND, delay);
        Date next = c.getTime();
        db.saveUrlDate(cacheKey, next);
    }

    /**
     * Restarts slot i with a new random duration, a 0 to 999 ms start offset, a new illustration
     * and a random top margin. It then starts the slot's reused Animation, whose listener calls
     * back here when it ends.
     */
    final void animateAvatar(int i)
    {
        Resources resources = getResources();
        String pack = getPackageName();

        Animation a = animations.get(i);
        a.setDuration(minDuration + (int)(Math.random() * durationRange));
        a.setStartOffset((int)(Math.random() * (startOffsetRange)));
        ImageView avatar = avatarViews.get(i);

        // The previous role joins usedImages only after this pick, so it was not in the list this
        // pick was given.
        Illustration ill = AvatarPicker.randomRoleIllustration(resources, pack, usedImages, true);

        // An empty string marks a slot that has never shown a role.
        if (!currentImages[i].equals(""))
        {
            usedImages.add(currentImages[i]);
        }

        avatar.setImageResource(ill.getDrawableId());
        // Each illustration carries its own display scale, applied on both axes.
        float scale = ill.getScale();
        avatar.setScaleX(scale);
        avatar.setScaleY(scale);
        currentImages[i] = ill.getRole();

        AnimationSet set = new AnimationSet(true);

        Animation fadeOut = new AlphaAnimation(alphaFrom, alphaTo);
        fadeOut.setDuration(a.getDuration());

        set.addAnimation(a);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)avatar.getLayoutParams();
        // Random vertical position from 0 up to just under half the screen height, in pixels.
        params.topMargin = (int)(Math.random() * halfHeight);

        avatar.startAnimation(a);
    }

    /**
     * First start of every slot, working like animateAvatar except that offsets accumulate. Slot 0
     * starts at 0 ms, slot 1 at 2000 to 3999 ms, and each later slot another 2000 to 3999 ms after
     * the one before, so the avatars enter one after another.
     */
    private void animateAllAvatars(Activity a)
    {
        Resources resources = getResources();
        String pack = a.getPackageName();

        int count = animations.size();
        int offset = 0;
        for (int i = 0; i < count; i++)
        {
            Animation an = animations.get(i);
            an.setDuration(minDuration + (int)(Math.random() * durationRange));
            an.setStartOffset(offset);
            offset += (gapMin + (int)(Math.random() * gapRange));
            ImageView avatar = avatarViews.get(i);
            Illustration ill = AvatarPicker.randomRoleIllustration(resources, pack, usedImages, true);

            if (!currentImages[i].equals(""))
            {
                usedImages.add(currentImages[i]);
            }

            avatar.setImageResource(ill.getDrawableId());
            float scale = ill.getScale();
            avatar.setScaleX(scale);
            avatar.setScaleY(scale);
            currentImages[i] = ill.getRole();
            AnimationSet set = new AnimationSet(true);

            Animation fadeOut = new AlphaAnimation(alphaFrom, alphaTo);
            fadeOut.setDuration(an.getDuration() / 2);

            set.addAnimation(an);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)avatar.getLayoutParams();
            params.topMargin = (int)(Math.random() * halfHeight);

            avatar.startAnimation(an);
        }
    }

    /**
     * Removes any pending tick, then drops both the handler and the runnable. A repeat call does
     * no removal because tickHandler is then null.
     */
    public void stopTicking()
    {
        if (tickHandler != null)
        {
            tickHandler.removeCallbacks(tickRunnable);
        }
        tickHandler = null;
        tickRunnable = null;
    }

    /**
     * Reads cacheKey as it stands, so the key must be set first; onCreate sets it before
     * loadLeague. Returns true whenever a row exists, even when its JSON fails to parse or carries
     * error 1, 2 or 3. Such replies are held in cachedJson but not rendered here.
     */
    public boolean loadFromCache(AppDatabase db)
    {
        String key = cacheKey;
            Log.e("Stats", "HashCode : " + key);

            CodeLabel data = db.getCall(key);

            if (data != null)
            {
                Log.e("Stats", "From DB");
                String rawJson = data.getLabel();
                if (rawJson != null)
                {
                    try
                    {
                        cachedJson = new JSONObject(rawJson);
                        boolean valid = true;
                        try
                        {
                            String error = cachedJson.getString("error");
                            if (error.equals("1")
                                    || error.equals("2")
                                    || error.equals("3"))
                            {
                                valid = false;
                            }
                        }
                        catch (JSONException e) {}
                        if (valid)
                        {
                            handleResponse(db, cachedJson);
                        }
                    } catch (JSONException ignore) {
                    }
                }
            }
        return (data != null);
    }

    /**
     * A Handler built without a Looper binds to the thread that constructs the activity.
     */
    private Handler tickHandler = new Handler();
    /**
     * Countdown in milliseconds, -1 until it is set. Each tick lowers it by 1000.
     */
    private long remainingMillis = -1;

    private Runnable tickRunnable = new Runnable()
    {
        public void run()
        {
            remainingMillis -= 1000;

            updateRemainingText(remainingMillis);

            // Removing before re-posting keeps at most one tick pending, even if the runnable was
            // posted twice.
            tickHandler.removeCallbacks(tickRunnable);
            tickHandler.postDelayed(tickRunnable, 1000);
        }
    };

    private Button infoButton;

    private void onWeekSelected(WeekStats weekStats)
    {
    }

    /**
     * Splits millis into units by subtraction. For example, 90061000 gives sec 90061, totalMin
     * 1501, 25 hours and day 1; then secLeft 1, minLeft 1 and hourLeft 1. Each unit is shown with
     * its resource label.
     */
    private void updateRemainingText(double millis)
    {
        Resources res = getResources();
        int sec = (int)(millis / 1000d);
        double min = (millis / 1000d / 60d);
        int totalMin = (int)min;
        int day = (int)((min / 60) / 24d);

        // From here min holds hours. The check below therefore hides the view once the time is
        // more than 0.3 hours (18 minutes) overdue.
        min = min / 60;
        int hourLeft = (int)min;

        int secLeft = sec - (totalMin * 60);
        int minLeft = totalMin - (hourLeft * 60);
        hourLeft -= (day * 24);

        final String space = " ";
        final String finalStr;

        if (min < -0.3d)
        {
            remainingView.setVisibility(View.GONE);
        }
        else
        {
            // Fifteen minutes or less, including up to 18 minutes overdue, shows the fixed
            // less-than-an-hour text.
            if (totalMin <= 15)
            {
                finalStr = res.getString(R.string.lessThan1Hour);
                remainingView.setText(finalStr);
            }
            else
            {
                // Units equal to zero are skipped, so exactly 2 hours reads as 2 with the hour
                // label, padded by a space at each end.
                String str = space;

                if (day > 0)
                {
                    String d1 = res.getString(R.string.day);
                    str = str + day + d1 + space;
                }

                if (hourLeft > 0)
                {
                    String h1 = res.getString(R.string.hour);
                    str = str + hourLeft + h1 + space;
                }

                if (minLeft > 0)
                {
                    String min1 = res.getString(R.string.minute);
                    str = str + minLeft + min1 + space;
                }

                if (secLeft > 0)
                {
                    String s = res.getString(R.string.sec);
                    str = str + secLeft + s + space;
                }

                finalStr = str;
                remainingView.setText(finalStr);
            }
        }
    }


    private TextView startDateView;
    private TextView endDateView;
    private TextView weekView;

    /**
     * Tints the shared background bitmap. In scorers mode, red becomes 0.8 and green 0.4 of the
     * summed RGB, with blue zeroed; otherwise the image turns grayscale. The title goes into
     * nickView only for the user's own stats, since onCreate already put the other user's nick
     * there.
     */
    private void applyBackground()
    {
        RelativeLayout background = findViewById(R.id.rlStats);
        Bitmap bitmap = BitmapUtils.loadBitmap(getResources(), R.drawable.main_bg_green_circle_to_black_from_top);
        Drawable bg;

        float[] array;
        String title;
        if (showScorers)
        {
            array = new float[]
                {
                    0.8f, 0.8f, 0.8f, 0, 0,
                    0.4f, 0.4f, 0.4f, 0, 0,
                    0, 0, 0, 0, 0,
                    0, 0, 0, 1, 0
                };
            title = getString(R.string.ranking_remake_title_scorers);
        }
        else
        {
            array = new float[]
                {
                    1f, 0f, 0f, 0f, 1f,
                    0f, 1f, 0f, 0f, 1f,
                    0f, 0f, 1f, 0f, 1f,
                    0f, 0f, 0f, 1f, 1f
                };
            title = getString(R.string.ranking_remake_title_score);
        }

        ColorMatrix matrix = new ColorMatrix(array);
        if (!showScorers)
        {
            matrix.setSaturation(0);
        }
        bg = new BitmapDrawable(getResources(), bitmap);
        bg.setColorFilter(new ColorMatrixColorFilter(matrix));
        background.setBackground(bg);

        if (userId == null)
        {
            nickView.setText(title);
            nickView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * fillAfter false means a finished slide does not stay on its last frame while the view is
     * hidden and restarted.
     */
    private void configureAnimations()
    {
        int count = animations.size();
        for (int i = 0; i < count; i++)
        {
            Animation a = animations.get(i);
            a.setFillAfter(false);
            a.setInterpolator(new LinearInterpolator());
        }
    }

    /**
     * Builds avatarCount animations and matching ImageViews. The views copy illustrationView's
     * layout params, start invisible at 0.4 alpha and sit in barLayout; then all slots start. The
     * animations must exist before currentImages is sized from them, and the views before
     * animateAllAvatars reads them by index.
     */
    private void setupAvatarViews()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // For example, a display 1920 pixels high gives 960.
        halfHeight = 1 * metrics.heightPixels / 2;
        usedImages = new ArrayList<>();

        animations = new ArrayList<>();
        for (int i = 0; i < avatarCount; i++)
        {
            Animation a = createSlideAnimation(this, i);
            animations.add(a);
        }

        currentImages = new String[animations.size()];
        for (int i = 0; i < animations.size(); i++)
        {
            currentImages[i] = "";
        }

        avatarViews = new ArrayList<>();
        for (int i = 0; i < avatarCount; i++)
        {
            ImageView iv = new ImageView(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(illustrationView.getLayoutParams());
            iv.setLayoutParams(params);
            avatarViews.add(iv);
            iv.setScaleType(ImageView.ScaleType.FIT_START);
            iv.setVisibility(View.INVISIBLE);
            iv.setAlpha(0.4f);
            barLayout.addView(iv);
        }

        configureAnimations();
        animateAllAvatars(this);
    }

    /**
     * Null until the first refreshLeague; loadLeague also writes it.
     */
    private AppConstants.League league = null;

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stats_tournament);

        infoButton = findViewById(R.id.btnInfo);
        infoButton.setOnClickListener(this);

        barLayout = findViewById(R.id.imOrangeBar);
        illustrationView = findViewById(R.id.imIllustration0);
        remainingView = findViewById(R.id.tvDateRemaining);
        leagueImage = findViewById(R.id.imBtnLeague);
        leagueNameView = findViewById(R.id.tvBtnLeague);

        maxPointsByLeague = new HashMap<>();

        AppDatabase db = new AppDatabase(this);

        if (db.getTrick("STAT") - 1 < 0)
        {
            AppConstants.HitsScope.HitsLeague.getValue();
        }

        nickView = findViewById(R.id.tvNick);
        nickView.setVisibility(View.GONE);
        startDateView = findViewById(R.id.tvDateTournament1);
        endDateView = findViewById(R.id.tvDateTournament2);
        weekView = findViewById(R.id.tvWeek);

        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);

        noDataLayout = findViewById(R.id.rlNoData);
        noDataView = findViewById(R.id.tvNoData);
        updateView = findViewById(R.id.tvDateUpdate);
        noDataLayout.setVisibility(View.GONE);

        Intent intent = getIntent();
        if (intent.hasExtra("userID"))
        {
            userId = getIntent().getStringExtra("userID");
            nick = getIntent().getStringExtra("nick");
            nickView.setVisibility(View.VISIBLE);
            String label = getString(R.string.stats_user_not_self) + " " + nick;
            nickView.setText(label);
        }
        else
        {
            userId = null;
        }

        // showScorers and userId must be read before setupRecycler and applyBackground use them.
        showScorers = intent.getBooleanExtra("scorers", false);

        // The dialog is created before any path that shows or dismisses it.
        loadingDialog = new LoadingDialog(this);
        setupRecycler();
        setupLeagueSwitch();
        loadAvatars();
        applyBackground();

        // cacheKey and requestQueue must exist before loadLeague, which reads the cache by key and
        // may send a request.
        cacheKey = cacheKeyFor(db);

        requestQueue = Volley.newRequestQueue(this.getApplicationContext());

        // This sets only the league field; leagueId stays the one refreshLeague chose in
        // setupLeagueSwitch.
        loadLeague(AppConstants.League.LaLiga);

        // setupAvatarViews is posted so that it runs in a later message on this thread, after
        // onCreate has returned.
        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                setupAvatarViews();
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        stopTicking();

        // Cancels requests tagged with the application context, then every request through a
        // filter that matches all, and finally stops and releases the queue.
        if (requestQueue != null)
        {
            requestQueue.cancelAll(getApplicationContext());
            requestQueue.cancelAll(
                new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        return true;
                    }
                });
            requestQueue.stop();
            requestQueue = null;
        }

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Premium bought from the offer of request 22: the server is asked again, its due date cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 22 && resultCode == RESULT_OK)
        {
            AppDatabase db = new AppDatabase(this);
            db.resetUrlDate(cacheKey);
            // Cleared so that fetchFromServer does not return early.
            requestInFlight = false;
            fetchFromServer(db);
        }
    }

    /**
     * Fills the four fixed avatar views with random avatars sized 150 by 180 dp, converted to
     * pixels. Each chosen id is added to already, so the next pick excludes it.
     */
    public void loadAvatars()
    {
        ImageView avatar1 = findViewById(R.id.imAvatar0);
        ImageView avatar2 = findViewById(R.id.imAvatar1);
        ImageView avatar3 = findViewById(R.id.imAvatar2);
        ImageView avatar4 = findViewById(R.id.imAvatar3);

        ArrayList<Integer> already = new ArrayList<>();

        Resources resources = getResources();
        String pack = getPackageName();
        int width = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, resources.getDisplayMetrics()));
        int height = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, resources.getDisplayMetrics()));

        AvatarImage avatarBitmap = AvatarPicker.randomUniqueAvatar(resources, pack, width, height, already);
        already.add(avatarBitmap.id);
        avatar1.setImageBitmap(avatarBitmap.bitmap);

        avatarBitmap = AvatarPicker.randomUniqueAvatar(resources, pack, width, height, already);
        already.add(avatarBitmap.id);
        avatar2.setImageBitmap(avatarBitmap.bitmap);

        avatarBitmap = AvatarPicker.randomUniqueAvatar(resources, pack, width, height, already);
        already.add(avatarBitmap.id);
        avatar3.setImageBitmap(avatarBitmap.bitmap);

        avatarBitmap = AvatarPicker.randomUniqueAvatar(resources, pack, width, height, already);
        already.add(avatarBitmap.id);
        avatar4.setImageBitmap(avatarBitmap.bitmap);
    }


    /**
     * Each call moves to the league after the current one through nextLeague. The first call, with
     * league null, starts from Europa and only rebinds the adapter. Later calls, made from the
     * switch button, also run loadLeague.
     */
    public void refreshLeague()
    {
        boolean auto = false;
        if (league == null)
        {
            auto = true;
        }

        if (auto)
        {
            league = AppConstants.League.Europa;
        }

        league = AppConstants.League.nextLeague(league);
        leagueId = AppConstants.League.toApiId(league);

        // Label used for a league the switch below does not list.
        int name = R.string.new_rules_porra_pre_filter_5;

        switch (league)
        {
            case Bundesliga:
                leagueImage.setImageResource(IconResources.getLeagueIcon("30", "35"));
                name = R.string.leagues_names_bundesliga;
                break;
            case LaLiga:
                leagueImage.setImageResource(IconResources.getLeagueIcon("32", "8"));
                name = R.string.leagues_names_laliga;
                break;
            case Premier:
                leagueImage.setImageResource(IconResources.getLeagueIcon("1", "17"));
                name = R.string.leagues_names_premier_short;
                break;
            case Ligue1:
                leagueImage.setImageResource(IconResources.getLeagueIcon("7", "34"));
                name = R.string.leagues_names_1;
                break;
            case SerieA:
                leagueImage.setImageResource(IconResources.getLeagueIcon("31", "23"));
                name = R.string.leagues_names_serie_a;
                break;
            case Ukraine:
                leagueImage.setImageResource(IconResources.getLeagueIcon("86", "218"));
                name = R.string.leagues_names_ukraine;
                break;
            case Europa:
                leagueImage.setImageResource(IconResources.getLeagueIcon("393", null));
                name = R.string.leagues_names_international;
                break;
            default:
                leagueImage.setImageResource(IconResources.getLeagueIcon("0", "0"));
                break;
        }

        leagueNameView.setText(name);

        if (auto)
        {
            adapter.setStatKey(leagueId);
            adapter.setMaxValue(maxPointsByLeague.get(leagueId));
            adapter.notifyDataSetChanged();
        }
        else
        {
            loadLeague(league);
        }
    }

    @Override
    public void onClick( View v )
    {
        // Dispatches by view id among the back, league switch and info buttons.
        final int id = v.getId();
        if (id == backButton.getId())
        {
            onBackPressed();
        }
        else if (id == leagueSwitch.getId())
        {
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            refreshLeague();
        }
        else if (id == infoButton.getId())
        {
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_ok);
            Intent i = new Intent(this, StatsInfoActivity.class);
            // Opens the info screen with the ranking extra set to true.
            i.putExtra("ranking", true);
            startActivity(i);
        }
    }
}
