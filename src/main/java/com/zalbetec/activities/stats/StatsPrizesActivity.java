/*
 * Shows prize statistics in three views built from one JSON response: the user's own winnings, a
 * historic list of prized pools and tournaments, and a weekly top of winners. onCreate wires the
 * views and then does one of two things. It either loads winnings for a user passed in the intent,
 * or calls loadStats, which renders in-memory or database-cached JSON through handleResponse.
 * loadStats asks the server through Volley when the cache is missing, the split marker is absent
 * or the stored refresh date has passed. handleResponse routes on statsType to parseWinnings or to
 * showHistoricOrTop, which fills the adapter-backed lists. A Handler-driven countdown ticks the
 * time left in the current week until onDestroy stops it.
 */
package com.zalbetec.activities.stats;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.transition.Fade;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.activities.popup.ParticipantPopupActivity;
import com.zalbetec.activities.popup.confirm.ConfirmLightBluePopupActivity;
import com.zalbetec.activities.youtube.TutorialVideoPopupActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;
import com.zalbetec.utilities.customlayouts.LoadingDialog;

import parseStat.RankedItem;
import parseStat.RankingEntry;
import parseStat.TopRankingEntry;
import parseStat.WinningStats;

import app.db.AppDatabase;
import app.limits.AppUrls;
import app.limits.AvatarImage;
import app.prizes.HistoricPrizesAdapter;
import app.prizes.StatsAdapter;
import app.prizes.TopPrizesAdapter;
import app.text.SpanHelper;
import app.util.AppConstants.RankingType;
import app.util.AvatarPicker;
import app.util.BitmapUtils;
import app.util.CodeLabel;
import app.util.DateUtils2;
import app.util.IconResources;
import app.util.NumberFormatter;
import app.util.SoundPlayer;
import app.util.TeamNames;

import app.anim.AnimationHelper;

import ui.stats.ParamComparator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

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

public class StatsPrizesActivity extends ImmersiveAppActivity implements View.OnClickListener
{
    // Pagos automáticos
    private boolean automaticPayments = true;

    // Usuario
    private String userId = null;

    // Familia de botones
    private RelativeLayout topButton, winningsButton, historicButton;
    private ArrayList<View> allViews;

    private Button infoButton;

    // Caja de detalles histórico
    private RelativeLayout historicDetailsLayout, historicDetailsButton;
    private LinearLayout historicDetailsContent;
    private TextView historicDetailsText;
    private Button backButton;

    // Caja de detalles top
    private RelativeLayout topDetailsLayout, okTopDetailsButton, contentTopDetailsLayout;
    private TextView nickTopDetailsText;
    private ImageView avatarTopDetails;

    // Tipo de stats
    private RankingType statsType = null;
    /**
     * Formatted update time of the historic data, kept so a render from already parsed lists can
     * restore the label without reading the JSON again.
     */
    private String updateDateString = "";

    // Cabeceras de stats
    private LinearLayout headerDuelLayout, headerHitLayout, headerGroupLayout, headerWinningsLayout;

    // Caja "Sin datos"
    private RelativeLayout noDataLayout;
    private TextView noDataText, remainingText;

    private TextView dateUpdateText;

    // Semana
    private RelativeLayout weeksLayout;
    private RelativeLayout previousButton, nextButton;
    private TextView dateTournament1Text;
    private TextView dateTournament2Text;
    /**
     * Range of the selected week plus today's boundary, recomputed by updateDates; weekEndDate
     * also splits historic rows into this-week and earlier entries and is passed to the
     * participant popup.
     */
    private Date weekStartDate = null;
    private Date weekEndDate = null;
    private Date todayDate = null;
    private Date selectedDate = null;
    /**
     * True when today's week boundary equals the boundary of the selected date; it changes how
     * historic rows are keyed and which top list they join.
     */
    boolean sameWeek = true;
    private TextView weekText;

    /**
     * Names both the cached response row (saveCall/getCall) and the next-refresh date
     * (saveUrlDate/getUrlDate), so clearing that date makes the next isUpdateDue check return
     * true.
     */
    private String cacheKey;
    /**
     * Set before a request is queued and cleared in both the success and error listeners;
     * fetchFromServer and loadWinningsForUser return early while it is true, so those two never
     * overlap.
     */
    private boolean loading = false;
    /**
     * Set after a server response so the next showHistoricOrTop call rebuilds its lists from the
     * new JSON instead of reusing older ones; that call clears it.
     */
    private boolean fromServer = false;
    /**
     * Last parsed response, from the server or the cache; loadStats re-renders it on tab or week
     * changes instead of reading the database again.
     */
    private JSONObject statsJson = null;
    /**
     * Holds the result of the last isFirstSplit call.
     */
    private boolean splitNeeded = false;

    // Adapters
    private StatsAdapter winningsAdapter;
    private HistoricPrizesAdapter prizesAdapter;
    private TopPrizesAdapter topAdapter, topLastWeekAdapter;

    // Parseado de prizes
    private ArrayList <RankedItem> winningsList;
    private ArrayList <RankingEntry> prizesList;
    private ArrayList <TopRankingEntry> topList, topLastWeekList;

    private ListView winningsListView, prizesListView, topListView, topLastWeekListView;

    /**
     * Passed to ParamComparator along with sortMode; this class keeps it false.
     */
    private boolean sortByDate = false;
    /**
     * handleResponse resets it to 0 on every successful response, before the rows are sorted.
     */
    private int sortMode = 0;

    // Otros
    private LoadingDialog loadingDialog;
    /**
     * True after the previous-week button; selects topLastWeekListView and the last-week date
     * labels.
     */
    private boolean lastWeekSelected = false;
    /**
     * Once true, showHistoricOrTop skips parsing unless fromServer is set, so switching between
     * historic and top only toggles list visibility.
     */
    private boolean dataLoaded = false;

    // Pagos diferidos
    private TextView totalWinningsText, deferredText;
    private LinearLayout deferredLayout;

    /**
     * Turned true by a successful server fetch; it lets parseWinnings take "automaticPayments"
     * from the response instead of keeping the cached setting.
     */
    private boolean hasCachedStats = false;

    /**
     * Sum of pending deferred prizes from the last parseWinnings run; redeemDeferredPayments opens
     * the confirmation only when it is above zero.
     */
    private Double deferredTotal = 0d;

    /**
     * Milliseconds until the next week boundary, set in updateDates and reduced by 1000 on each
     * countdown tick; -1 means not yet computed.
     */
    private long countdownMillis = -1;

    /**
     * Runs a two-step onboarding keyed by stored counters. The first visit shows the animated
     * popup and stops; a later visit shows the video tutorial once, if the "participatePrizes"
     * counter is still unset. Each counter is written before its popup starts, so a popup closed
     * early is not shown again.
     */
    private void showPrizesTutorial()
    {
        AppDatabase handler = new AppDatabase(this);

        int timesHelpShowed = handler.getStoredTrick("prizesHelp");

        if (timesHelpShowed <= 0)
        {
            handler.saveTrickCount(1, "prizesHelp");
            showAnimationPopup();
            return;
        }

        int alreadyShowedParticipate = handler.getStoredTrick("participatePrizes");

        if (alreadyShowedParticipate <= 0)
        {
            handler.saveTrickCount(1, "participatePrizes");

            String videoCode = "#5";

            Intent tutorialPopupIntent = new Intent(this, TutorialVideoPopupActivity.class);
            tutorialPopupIntent.putExtra("searchedVideo", videoCode);
            tutorialPopupIntent.putExtra("text", getString(R.string.tutorial_popup_prizes_retrieve));

            startActivity(tutorialPopupIntent);
        }
    }

    /**
     * Does nothing when the dialog has not been created.
     */
    private void hideLoading()
    {
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    /**
     * One queue per activity, created in findViews from the application context and stopped and
     * nulled in onDestroy.
     */
    private RequestQueue requestQueue;

    /**
     * Downloads the full prize statistics for the logged-in user. On success it caches the raw
     * JSON under cacheKey, marks the first split as done, renders through handleResponse and
     * stores the next refresh date. User id and token travel in the URL path; the POST body is
     * empty.
     */
    private void fetchFromServer (final AppDatabase handler)
    {
        // A second call while a request is pending is dropped, not queued.
        if (loading)
            return;

        String[] userTokenId = handler.getUserIdAndToken();
        String statsUrl = AppUrls.getListPrizesUrl() + userTokenId[0] + "/" + userTokenId[1];

        loading = true;
        loadingDialog.show();

        Log.e("Stats", "From Server");

        Response.Listener<String> onSuccess = new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                hideLoading();
                loading = false;

                try
                {
                    statsJson = new JSONObject(response);

                    // Guardamos en cache
                    final AppDatabase dbHandler = new AppDatabase(getApplicationContext());
                    // The raw response is cached before rendering, so data that handleResponse
                    // cannot use is still stored and served again by loadFromCache until the next
                    // refresh is due.
                    dbHandler.saveCall(cacheKey, 0, statsJson.toString());
                    // Writing any date here makes isFirstSplit false on later loads, so the forced
                    // server call happens only until one fetch succeeds.
                    dbHandler.saveUrlDate("stats_prizes_split", new Date());

                    // fromServer makes showHistoricOrTop rebuild its lists; hasCachedStats lets
                    // parseWinnings read automaticPayments from this response.
                    fromServer = true;
                    hasCachedStats = true;

                    handleResponse(dbHandler, statsJson);

                    // Runs after rendering, so the next refresh time counts from the moment the
                    // response was handled.
                    scheduleNextRefresh(dbHandler);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener onError = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error nothing is rendered or cached and the stored refresh
                // date is untouched, so the next loadStats makes the same cache-or-server decision
                // again.
                hideLoading();
                loading = false;
            }
        };

        // Anonymous subclass only to supply POST form parameters; here the map stays empty.
        StringRequest request = new StringRequest(Request.Method.POST, statsUrl, onSuccess, onError)
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<>();

                return params;
            }
        };

        // Volley's response cache is disabled for this request and emptied before adding it, so
        // each call reaches the server.
        request.setShouldCache(false);

        int socketTimeout = 120000;

        // 120000 ms is a two-minute socket timeout; a retry count of 0 means a timeout goes
        // straight to the error listener without a second attempt.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);

        requestQueue.getCache().clear();
        requestQueue.add(request);
    }

    /**
     * Switches the visible statistics type and decides where its data comes from. In-memory JSON
     * is rendered at once. When there is none, loadFromCache renders the database copy. The server
     * is asked when no split date is stored, when neither source exists, or when the refresh date
     * has passed. Example: a tab switch ten seconds after a fetch finds statsJson set and a future
     * refresh date, so it only re-renders and hides the dialog.
     */
    private void loadStats(RankingType rankingType)
    {
        this.statsType = rankingType;

        boolean useCache = true;

        final AppDatabase dbHandler = new AppDatabase(this);

        if(statsJson != null)
        {
            handleResponse(dbHandler, statsJson);
        }

        // Order matters: isFirstSplit runs first and updates splitNeeded, and loadFromCache, which
        // renders as a side effect, runs only when there is no in-memory JSON.
        if(isFirstSplit(dbHandler) || (statsJson == null && !loadFromCache(dbHandler)))
        {
            useCache = false;
        }

        // isUpdateDue is consulted only on the cache path; on the other paths the server is asked
        // regardless of the stored date.
        if (useCache && !isUpdateDue(dbHandler))
        {
            Log.e("Stats", "Not has to call server");
            hideLoading();
        }
        else
        {
            fetchFromServer(dbHandler);
        }
    }

    /**
     * Loads the winnings of the user given in the intent extra. Unlike fetchFromServer it neither
     * caches the response nor stores a refresh date, and it forces statsType to Winnings before
     * rendering.
     */
    private void loadWinningsForUser(final String userId)
    {
        if (loading)
            return;

        final AppDatabase handler = new AppDatabase(this);

        String[] userTokenId = handler.getUserIdAndToken();
        // The URL still carries the logged-in user's id and token; the viewed user travels in the
        // POST body.
        String statsUrl = AppUrls.getUserPrizesUrl() + userTokenId[0] + "/" + userTokenId[1]; // user/token

        loading = true;
        loadingDialog.show();

        Log.e("Stats", "From Server");

        Response.Listener<String> onSuccess = new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                hideLoading();
                loading = false;

                try
                {
                    statsJson = new JSONObject(response);

                    final AppDatabase dbHandler = new AppDatabase(getApplicationContext());

                    // Set here because this path bypasses loadStats, which normally assigns
                    // statsType before rendering.
                    statsType = RankingType.Winnings;
                    handleResponse(dbHandler, statsJson);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener onError = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoading();
                loading = false;
            }
        };

        StringRequest request = new StringRequest(Request.Method.POST, statsUrl, onSuccess, onError)
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<>();

                // userId here is the method parameter captured by the anonymous class, which
                // shadows the field of the same name.
                params.put("userID", userId);

                return params;
            }
        };

        request.setShouldCache(false);

        int socketTimeout = 120000;

        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);

        requestQueue.getCache().clear();
        requestQueue.add(request);
    }

    /**
     * Returns true when no next-refresh date is stored for cacheKey or the current time is past
     * it. When the field is still null, it first builds cacheKey from the stored user id.
     */
    private boolean isUpdateDue(final AppDatabase dbHandler)
    {
        if (cacheKey == null)
        {
            String userId = dbHandler.getUserIdAndToken()[0];
            cacheKey = "stats_prizes_" + userId;
        }

        Date nextDate = dbHandler.getUrlDate(cacheKey);

        Date now = new Date();

        Log.e("Stats", "Now: " + now);
        Log.e("Stats", "Date Next: " + nextDate);

        // Equal times count as not due, because Date.after is strict.
        if (nextDate == null || now.after(nextDate))
            return true;
        else
            return false;
    }

    /**
     * Hides all four column headers; handleResponse calls it before deciding which one, if any, to
     * show again.
     */
    private void hideHeaders()
    {
        headerDuelLayout.setVisibility(View.GONE);
        headerHitLayout.setVisibility(View.GONE);
        headerGroupLayout.setVisibility(View.GONE);
        headerWinningsLayout.setVisibility(View.GONE);
    }

    /**
     * The forced first fetch depends only on whether fetchFromServer ever stored the
     * "stats_prizes_split" date; the stored value itself is never compared.
     */
    private boolean isFirstSplit(final AppDatabase dbHandler)
    {
        Date nextDate = dbHandler.getUrlDate("stats_prizes_split");
        splitNeeded = nextDate == null;

        return splitNeeded;
    }

    /**
     * Posts the redeem request for deferred prizes after the user confirms the popup. On error
     * code "0" it clears the stored refresh date and fetches fresh statistics, so the totals
     * reflect the redemption. Code "4" and any other code leave the screen as it is. Unlike the
     * fetch methods, it does not check the loading flag first.
     */
    private void reloadAfterRedeem()
    {
        final AppDatabase handler = new AppDatabase(this);

        String[] userTokenId = handler.getUserIdAndToken();
        String redeemUrl = AppUrls.getRedeemDeferredPrizesUrl() + userTokenId[0] + "/" + userTokenId[1]; // user/token
        loading = true;
        loadingDialog.show();

        Log.e("Stats", "From Server");

        Response.Listener<String> onSuccess = new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                hideLoading();
                loading = false;

                JSONObject jsonObject = null;

                try
                {
                    jsonObject = new JSONObject(response);

                    // getString throws when "error" is missing; the catch below swallows it and
                    // nothing else happens.
                    String errorCode = jsonObject.getString("error");

                    if (errorCode.equals("0"))
                    {
                        handler.saveUrlDate(cacheKey, null);
                        // fetchFromServer returns early while loading is true, so the flag must be
                        // false before this call.
                        loading = false;
                        fetchFromServer(handler);
                    }
                    else if (errorCode.equals("4"))
                    {
                        // Sin acción
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener onError = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoading();
                loading = false;

            }
        };

        StringRequest request = new StringRequest(Request.Method.POST, redeemUrl, onSuccess, onError)
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<>();

                // The field is set only when viewing another user; otherwise the body is empty and
                // the URL alone identifies the user.
                if(userId != null)
                {
                    params.put("userID", userId);
                }

                return params;
            }
        };

        request.setShouldCache(false);

        int socketTimeout = 120000;

        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);

        requestQueue.getCache().clear();

        requestQueue.add(request);
    }

    // region Ordenación

    /*
    Ajustar filas en función de la ordenación elegida
     */
    private void sortRows()
    {
        // Re-sorts winningsList in place using the current sortMode, sortByDate and the adapter's
        // global/self flags; the adapter must be notified afterwards, as handleResponse does.
        Collections.sort(winningsList, new ParamComparator(sortMode, sortByDate, winningsAdapter.isShowGlobal(), winningsAdapter.isShowSelf()));
    }

    // endregion

    private void updateDates(final Date selectedWeek)
    {
        // Recomputes the week range and the two date labels. A null argument reuses selectedDate;
        // any other value becomes the new selectedDate. In the last-week view the labels start at
        // weekStartDate when the selected date is in today's week, and at weekEndDate otherwise.
        // In the current-week view they run from today's boundary to the day before the next
        // boundary, and the countdown to that boundary is started.
        Date selDate = selectedWeek;

        if (selDate == null)
            selDate = selectedDate;
        else
            selectedDate = selectedWeek;

        // todayDate is always computed from a null argument, independent of the selected date.
        todayDate = DateUtils2.getWeekBoundary(null, 0);

        weekEndDate = DateUtils2.getWeekBoundary(selDate, 0);

        // Millisecond values are compared because == on two Date objects would compare references.
        sameWeek = todayDate.getTime() == weekEndDate.getTime();

        weekStartDate = DateUtils2.getWeekBoundary(selDate, -1);

        Date nextWeekDate = DateUtils2.getWeekBoundary(todayDate, 1);

        if (lastWeekSelected)
        {
            Date date1 = sameWeek ? weekStartDate : weekEndDate;

            String date1Text = DateUtils2.formatDayMonth(date1);

            dateTournament1Text.setText(date1Text);

            // The end label is one day before the following boundary; Date.setDate is lenient, so
            // if the boundary falls on the 1st, setDate(0) rolls back to the last day of the
            // previous month.
            Date date2 = DateUtils2.getWeekBoundary(date1, 1);
            date2.setDate(date2.getDate() - 1);

            String date2Text = DateUtils2.formatDayMonth(date2);

            dateTournament2Text.setText(date2Text);
        }
        else
        {
            Date date1 = todayDate;

            String date1Text = DateUtils2.formatDayMonth(date1);

            dateTournament1Text.setText(date1Text);

            Date date2 = DateUtils2.addToDate(new Date(nextWeekDate.getTime()), Calendar.DATE, -1);

            String date2Text = DateUtils2.formatDayMonth(date2);

            dateTournament2Text.setText(date2Text);

            Date now = new Date();
            // Example: if the next boundary is 36 hours away, countdownMillis is 129600000, and
            // updateCountdown renders 1 day and 12 hours.
            countdownMillis = nextWeekDate.getTime() - now.getTime();

            updateCountdown(countdownMillis);

            // stopCountdown nulls both, so after onDestroy this no longer posts the runner.
            if (handler8 != null && countdownRunner != null)
            {
                handler8.postDelayed(countdownRunner, 980);
            }
        }
    }

    /**
     * Renders the historic view (showHistory true) or the weekly top. It makes only the matching
     * list visible, then either reuses the lists already built or rebuilds them from the
     * "historic_stats" section. Each prize row adds its amount to a per-user TopRankingEntry and
     * its winner to a RankingEntry grouped by pool or tournament. Users are placed in topList or
     * topLastWeekList by week, and both top lists are then sorted and given positions that share
     * ties.
     */
    private void showHistoricOrTop(final JSONObject json, final boolean showHistory)
    {
        headerWinningsLayout.setVisibility(View.GONE);

        weeksLayout.setVisibility(View.GONE);

        winningsListView.setVisibility(View.GONE);
        prizesListView.setVisibility(View.GONE);
        topListView.setVisibility(View.GONE);
        topLastWeekListView.setVisibility(View.GONE);

        // Default target when the top view shows the current week.
        ListView visibleList = topListView;

        if(showHistory)
        {
            prizesListView.setVisibility(View.VISIBLE);
        }
        else
        {
            weeksLayout.setVisibility(View.VISIBLE);

            if (lastWeekSelected)
            {
                visibleList = topLastWeekListView;

                weekText.setText(R.string.tournament_ranking_last_week);
                remainingText.setVisibility(View.GONE);
            }
            else
            {
                weekText.setText(R.string.tournament_ranking_this_week);
                remainingText.setVisibility(View.GONE);
            }

            visibleList.setVisibility(View.VISIBLE);
        }

        // Runs before parsing so weekStartDate and weekEndDate exist; the first dated row calls
        // updateDates again with its own date.
        updateDates(null);

        // Reuse path: the lists from the last parse stay as they are; only the update label and
        // the empty state are refreshed.
        if(dataLoaded && !fromServer)
        {
            dateUpdateText.setText(updateDateString);
            updateEmptyState();

            return;
        }

        if(fromServer)
        {
            fromServer = false;
        }

        HashMap<String, RankingEntry> rankings = new HashMap<String, RankingEntry>();

        HashMap<String, TopRankingEntry> topRankings = new HashMap<String, TopRankingEntry>();

        // The lists are cleared in place because the adapters hold references to these same
        // ArrayList objects.
        prizesList.clear();
        topList.clear();
        topLastWeekList.clear();

        try
        {
            // A missing required key ends the loop through the outer catch; rows parsed so far
            // stay in the lists, and dataLoaded is still set.
            JSONObject data = json.getJSONObject("historic_stats");

            JSONArray prizes = data.getJSONArray("prizes");

            String updateDate = data.getString("updateDate");

            Date date = DateUtils2.parseDate(updateDate);

            updateDateString = DateUtils2.formatDateTime(date);

            dateUpdateText.setText(updateDateString);

            int prizesCount = prizes.length();

            for(int i = 0; i < prizesCount; i++)
            {
                JSONObject current = prizes.getJSONObject(i);
                double prize = current.getDouble("prize");
                String nick = current.getString("nick");
                String user = current.getString("user");
                String porra = null;

                // "porra" is optional and a missing key leaves it null; org.json returns the text
                // "null" for a JSON null value, so both cases take the tournament branch below.
                try
                {
                    porra = current.getString("porra");
                }
                catch (JSONException e)
                {
                }

                String convertedDate = current.getString("date");

                Date parsedDate = null;

                // Rows with a pool id are parsed with parseUtc, the others with parseDate.
                if (porra == null || porra.equals("null"))
                    parsedDate = DateUtils2.parseDate(convertedDate);
                else
                    parsedDate = DateUtils2.parseUtc(convertedDate);

                String time = "";
                String day = "";

                if (parsedDate != null)
                {
                    // Only the row at index 0 anchors the week range, and only if its date parses,
                    // so the ranges depend on the order of rows in the response.
                    if (i == 0)
                    {
                        updateDates(parsedDate);
                    }

                    // Once topLastWeekList has entries, a row older than weekStartDate is skipped
                    // entirely, from the historic list as well as the top lists. Before that,
                    // weekStartDate moves to that row's own boundary and the row is kept.
                    if (parsedDate.before(weekStartDate))
                    {
                        if (topLastWeekList.size() != 0)
                        {
                            Log.e("Next", "next");
                            continue;
                        }
                        else
                            weekStartDate = DateUtils2.getWeekBoundary(parsedDate, 0);
                    }
                }

                // A row without a parsed date counts as earlier than weekEndDate.
                boolean lastWeek1 = parsedDate != null && parsedDate.getTime() >= weekEndDate.getTime();

                // Clave del usuario en el top según la semana
                String userId = sameWeek ? user + "_" + lastWeek1 : lastWeek1 ? user + "_" + "false" : user + "_" + ("");

                // Keys combine the user id with a week suffix, so one user can hold separate
                // totals per week. In today's week, rows at or after weekEndDate use "_true" and
                // earlier ones "_false". Otherwise, rows at or after weekEndDate use "_false" and
                // earlier rows end in "_" alone. Example: user "7" with two rows this week
                // accumulates both prizes under "7_true".
                TopRankingEntry topRankingEntry = topRankings.get(userId);

                boolean newUser = false;

                // Only the first two key kinds are stored in the map; an entry for a key ending in
                // "_" stays out of the map and out of both lists, so each such row gets a fresh
                // entry that is not displayed.
                if(topRankingEntry == null)
                {
                    topRankingEntry = new TopRankingEntry();
                    topRankingEntry.setTotalPrize(0d);
                    topRankingEntry.setNick(nick);
                    topRankingEntry.setUserId(user);

                    if (sameWeek)
                        topRankings.put(user + "_" + lastWeek1, topRankingEntry);
                    else if (lastWeek1)
                        topRankings.put(user + "_" + "false", topRankingEntry);

                    newUser = true;
                }

                // Totals are plain sums per key; rows of 2.5 and 1.0 under the same key give 3.5.
                topRankingEntry.setTotalPrize(topRankingEntry.getTotalPrize() + prize);

                int homeGoals = 0, awayGoals = 0;
                String homeTeam = "", awayTeam = "";

                boolean multi = porra != null && !porra.equals("null");

                // Pool rows carry match data; tournament rows carry category, group and a scorers
                // flag instead.
                if(multi)
                {
                    // The local team's raw name is passed with localID to TeamNames, which returns
                    // the display name stored on the entry.
                    String matchDate = current.getString("localName");

                    awayTeam = current.getString("visitorName");

                    int localID = Integer.parseInt(current.getString("localID"));
                    int visitorID = Integer.parseInt(current.getString("visitorID"));

                    homeTeam = TeamNames.getTeamName(this, matchDate, localID);
                    awayTeam = TeamNames.getTeamName(this, awayTeam, visitorID);

                    homeGoals = current.getInt("localScore");
                    awayGoals = current.getInt("visitorScore");

                    String category = current.getString("categoryID");
                    String leagueId = "";

                    try
                    {
                        leagueId = current.getString("leagueID");
                    }
                    catch (JSONException e)
                    {
                    }

                    if (parsedDate != null)
                    {
                        time = DateUtils2.formatTime(this, parsedDate);
                        day = DateUtils2.formatDayOrRelative(this, parsedDate, true, true);

                        // A row with no league id and this category gets a fixed league id on the
                        // dates checked below; && binds tighter than ||, so any day 15 matches
                        // regardless of year and month, and Calendar.MONTH counts from 0.
                        if (leagueId.equals("") && category.equals("393"))
                        {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(parsedDate);
                            int year = calendar.get(Calendar.YEAR);
                            int month = calendar.get(Calendar.MONTH);
                            int day1 = calendar.get(Calendar.DAY_OF_MONTH);

                            // 8 de 4 de 2021, o cualquier día 15
                            if (year == 2021 && month == 3 && day1 == 8 || day1 == 15)
                            {
                                leagueId = "679";
                            }
                        }
                    }

                    // Rows with the same pool id share one RankingEntry; each adds a winner
                    // object, and the match fields are overwritten with the latest row's values.
                    RankingEntry rankingEntry = rankings.get(porra);

                    boolean isNewEntry = false;

                    if(rankingEntry == null)
                    {
                        rankingEntry = new RankingEntry();
                        rankingEntry.setWinners(new JSONArray());

                        rankings.put(porra, rankingEntry);

                        isNewEntry = true;
                    }

                    JSONObject winner = new JSONObject();
                    winner.put("userID", user);
                    winner.put("nick", nick);
                    winner.put("prize", prize);

                    rankingEntry.getWinners().put(winner);

                    rankingEntry.setLocalId(localID);
                    rankingEntry.setLocalName(homeTeam);
                    rankingEntry.setLocalScore(homeGoals);
                    rankingEntry.setVisitorId(visitorID);
                    rankingEntry.setVisitorName(awayTeam);
                    rankingEntry.setVisitorScore(awayGoals);
                    rankingEntry.setTime(time);
                    rankingEntry.setDay(day);
                    rankingEntry.setCategoryId(category);
                    rankingEntry.setLeagueId(leagueId);

                    if(isNewEntry)
                    {
                        // Appended only once, so prizesList keeps the order in which each pool or
                        // tournament first appears.
                        prizesList.add(rankingEntry);
                    }

                    // The user's entry references the shared RankingEntry, so winners added to it
                    // later also appear through that user's prizes.
                    topRankingEntry.addPrize(rankingEntry);
                }
                else
                {
                    boolean isScorers = current.getBoolean("scorers");
                    int groupTop = current.getInt("group");

                    String category = current.getString("categoryID");

                    if (parsedDate != null)
                    {
                        time = DateUtils2.formatTime(this, parsedDate);
                        day = DateUtils2.formatDayMonthShort(this, parsedDate);
                    }

                    String tournamentDate = convertedDate;

                    // Tournament rows are grouped by category, group, scorers flag and raw date
                    // string; rows that differ in any of these become separate entries, e.g.
                    // "5_0_true_" and "5_0_false_" with the same date.
                    String key = category + "_" + groupTop + "_" + isScorers + "_" + tournamentDate;

                    boolean isNewEntry = false;

                    RankingEntry rankingEntry = rankings.get(key);

                    if(rankingEntry == null)
                    {
                        rankingEntry = new RankingEntry();
                        rankingEntry.setWinners(new JSONArray());

                        rankings.put(key, rankingEntry);

                        isNewEntry = true;
                    }

                    rankingEntry.setTime(time);

                    // day is empty only when the date did not parse, and time is then empty too;
                    // in both branches the time field ends up empty.
                    if (day.equals(""))
                    {
                        rankingEntry.setDay(time);
                        rankingEntry.setTime("");
                    }
                    else
                    {
                        rankingEntry.setDay(day);
                        rankingEntry.setTime("");
                    }

                    rankingEntry.setCategoryId(category);
                    rankingEntry.setScorers(isScorers);
                    rankingEntry.setGroup(groupTop);
                    // The shared entry keeps the nick of its latest winner row.
                    rankingEntry.setNick(nick);

                    JSONObject winner = new JSONObject();
                    winner.put("userID", user);
                    winner.put("nick", nick);
                    winner.put("prize", prize);

                    rankingEntry.getWinners().put(winner);

                    if(isNewEntry)
                    {
                        prizesList.add(rankingEntry);
                    }

                    topRankingEntry.addPrize(rankingEntry);
                }

                // Each user key joins a list at most once, on the row that created it. In today's
                // week, rows at or after weekEndDate go to topList and earlier ones to
                // topLastWeekList. In another week, only rows at or after weekEndDate are listed,
                // in topLastWeekList.
                if(newUser)
                {
                    if (sameWeek)
                    {
                        if (lastWeek1)
                            topList.add(topRankingEntry);
                        else
                            topLastWeekList.add(topRankingEntry);
                    }
                    else
                    {
                        if (lastWeek1)
                            topLastWeekList.add(topRankingEntry);
                    }
                }
            }
        }
        catch (JSONException e)
        {
        }

        // Set even after a parse error, so the next non-server render reuses whatever was parsed.
        dataLoaded = true;

        prizesAdapter.notifyDataSetChanged();

        // Ordering comes from TopRankingEntry's natural order; the position loops below rely on
        // equal totals being adjacent.
        Collections.sort(topList);
        Collections.sort(topLastWeekList);

        double prevTotalPrizes = -1;
        int prevPos = 0;

        int topCount = topList.size();

        // Gives tied totals the same zero-based position and skips the ones after them: prevPos
        // counts entries since the total last dropped. Example: totals 10, 10, 5 in that order get
        // positions 0, 0, 2.
        for(int i = 0; i < topCount; i++)
        {
            TopRankingEntry current = topList.get(i);

            if (prevTotalPrizes < 0 || prevTotalPrizes > current.getTotalPrize())
            {
                prevTotalPrizes = current.getTotalPrize();
                prevPos = 0;
            }

            current.setPosition(i - prevPos);

            prevPos++;
        }

        int topCount2 = topLastWeekList.size();

        prevTotalPrizes = -1;
        prevPos = 0;

        // Same tie ranking for the last-week list, with prevTotalPrizes and prevPos reset first.
        for(int i = 0; i < topCount2; i++)
        {
            TopRankingEntry current = topLastWeekList.get(i);

            if (prevTotalPrizes < 0 || prevTotalPrizes > current.getTotalPrize())
            {
                prevTotalPrizes = current.getTotalPrize();
                prevPos = 0;
            }

            current.setPosition(i - prevPos);

            prevPos++;
        }

        topAdapter.notifyDataSetChanged();
        topLastWeekAdapter.notifyDataSetChanged();

        updateEmptyState();
    }

    /**
     * Renders a response for the current statsType. It clears the winnings list, hides the no-data
     * box and the headers, then acts only when "error" is "0". In that case it marks the matching
     * tab, parses winnings or delegates to showHistoricOrTop, re-sorts winnings and notifies its
     * adapter. Any other code, or a missing "error" key, leaves the headers hidden and the
     * winnings list empty.
     */
    private void handleResponse(final AppDatabase handler, final JSONObject json)
    {
        winningsList.clear();

        noDataLayout.setVisibility(View.GONE);

        try
        {
            Log.e("Stats", "JSON: " + json);

            String errorCode = json.getString("error");

            hideHeaders();

            if(errorCode.equals("0"))
            {
                // Tipo seleccionado
                winningsButton.setSelected(false);
                topButton.setSelected(false);
                historicButton.setSelected(false);

                sortMode = 0;

                switch (statsType)
                {
                    case Winnings:
                    {
                        weeksLayout.setVisibility(View.GONE);

                        winningsButton.setSelected(true);
                        noDataText.setText(R.string.stats_no_prizes);

                        parseWinnings(json);

                        // parseWinnings makes the header and list visible; this branch hides the
                        // header again when no rows were parsed.
                        if (winningsList.size() > 0)
                        {
                            winningsListView.setVisibility(View.VISIBLE);
                            headerWinningsLayout.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            noDataLayout.setVisibility(View.VISIBLE);
                            headerWinningsLayout.setVisibility(View.GONE);
                        }

                        break;
                    }
                    case Historic:
                    {
                        historicButton.setSelected(true);
                        showHistoricOrTop(json, true);

                        break;
                    }
                    case Top:
                    {
                        topButton.setSelected(true);
                        showHistoricOrTop(json, false);

                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // Runs for every type; for historic and top, winningsList is empty after the clear
                // above, so sorting changes nothing.
                sortRows();

                winningsAdapter.notifyDataSetChanged();
            }
        }
        catch (JSONException e)
        {
        }
    }

    /**
     * Back first closes an open overlay, top details before historic details, and only closes the
     * screen when neither is visible.
     */
    @Override
    public void onBackPressed()
    {
        if (topDetailsLayout != null && topDetailsLayout.getVisibility() == View.VISIBLE)
        {
            topDetailsLayout.setVisibility(View.GONE);
            return;
        }

        if (historicDetailsLayout != null && historicDetailsLayout.getVisibility() == View.VISIBLE)
        {
            historicDetailsLayout.setVisibility(View.GONE);
            return;
        }

        super.onBackPressed();
    }

    /**
     * Reads the cached "automaticPayments" row, whose label is a JSON object with a boolean of the
     * same name; a label that fails to parse or lacks the key leaves the field unchanged.
     */
    private void loadAutomaticPayments(final AppDatabase handler)
    {
        CodeLabel codeLabel = handler.getCall("automaticPayments");

        // Si no la tenemos en cache, se mantiene el valor actual.
        if (codeLabel != null)
        {
            String label = codeLabel.getLabel();

            try
            {
                JSONObject json = new JSONObject(label);

                boolean booleanValue = json.getBoolean("automaticPayments");

                automaticPayments = booleanValue;
            }
            catch (JSONException e)
            {
            }
        }
    }

    /**
     * Formats the time left into remainingText as days, hours, minutes and seconds, skipping zero
     * parts. Each unit first holds the total count in that unit, then the larger units are
     * subtracted. Example: 90061000 ms gives 90061 s, 1501 min, 25 h and 1 day, reduced to 1 s, 1
     * min and 1 h, so the text reads 1 day, 1 hour, 1 minute, 1 second.
     */
    private void updateCountdown(final double time)
    {
        Resources res = getResources();

        int remainingSeconds = (int) (time / 1000);
        int remainingMinutes = (int) (remainingSeconds / 60f);
        int remainingHours = (int) (remainingMinutes / 60f);
        int remainingDays = (int) (remainingHours / 24f);
        double remainingHoursExact = time / 1000 / 60 / 60;

        // More than 0.3 hours (18 minutes) past the boundary hides the text.
        if (remainingHoursExact < -0.3)
        {
            remainingText.setVisibility(View.GONE);
        }
        else
        {
            // Uses the total minute count, so anything up to 15 minutes, including negative values
            // down to the 18-minute cutoff, takes this branch.
            if (remainingMinutes <= 15)
            {
                remainingText.setText(R.string.lessThan1Hour);
                remainingText.setVisibility(View.GONE);
            }
            else
            {
                // In the current-week view the text is hidden but still updated each tick; in the
                // last-week view its visibility is left as it was.
                if (!lastWeekSelected)
                    remainingText.setVisibility(View.GONE);

                // Order matters: each line uses the next larger unit before that unit is itself
                // reduced.
                remainingSeconds -= 60 * remainingMinutes;
                remainingMinutes -= 60 * remainingHours;
                remainingHours -= 24 * remainingDays;

                String str = " ";
                if (remainingDays > 0)
                    str += remainingDays + res.getString(R.string.day) + " ";

                if (remainingHours > 0)
                    str += remainingHours + res.getString(R.string.hour) + " ";

                if (remainingMinutes > 0)
                    str += remainingMinutes + res.getString(R.string.minute) + " ";

                if (remainingSeconds > 0)
                    str += remainingSeconds + res.getString(R.string.sec) + " ";

                remainingText.setText(str);
            }
        }
    }

    /**
     * Builds winningsList from the "winning_stats" array plus this month's follower rewards. It
     * computes the total and deferred sums and shows the deferred box when automatic payments are
     * off. Optional fields are read in their own try blocks, so a missing key keeps the
     * WinningStats default instead of dropping the row; a missing "winning_stats" array or an
     * unreadable element ends parsing.
     */
    private void parseWinnings(final JSONObject json)
    {
        Double totalPrizes = 0d;

        // Reset on each call so repeated renders do not add to the previous deferred sum.
        deferredTotal = 0d;

        headerWinningsLayout.setVisibility(View.VISIBLE);

        winningsListView.setVisibility(View.VISIBLE);
        prizesListView.setVisibility(View.GONE);
        topListView.setVisibility(View.GONE);
        deferredLayout.setVisibility(View.GONE);

        updateEmptyState();

        topLastWeekListView.setVisibility(View.GONE);

        updateEmptyState();

        try
        {
            // The response value replaces the cached setting only after a server fetch or when
            // viewing another user; otherwise the value from loadAutomaticPayments stands.
            boolean automaticPayments = this.automaticPayments;

            if (hasCachedStats || userId != null)
            {
                try
                {
                    automaticPayments = json.getBoolean("automaticPayments");
                    this.automaticPayments = automaticPayments;
                }
                catch (JSONException e)
                {
                }
            }

            try
            {
                // The update label is optional; without it dateUpdateText keeps its previous text.
                String updateDate = json.getString("winning_stats_lastUpdate");

                Date date = DateUtils2.parseDate(updateDate);

                String formattedDate = DateUtils2.formatDateTime(date);

                dateUpdateText.setText(formattedDate);
            }
            catch (JSONException e)
            {
            }

            JSONArray stats = json.getJSONArray("winning_stats");

            // Añadir ganancias por followers este mes
            try
            {
                // Follower rows are appended to the same array and flagged with followersPrize, so
                // the loop below handles them with the regular rows.
                JSONArray followers = json.getJSONArray("followersMonth");

                for (int i = 0; i < followers.length(); i++)
                {
                    JSONObject follower = followers.getJSONObject(i);

                    follower.put("followersPrize", true);

                    stats.put(follower);
                }
            }
            catch (JSONException e)
            {
            }

            int count = stats.length();

            for (int i = 0; i < count; i++)
            {
                JSONObject current = stats.getJSONObject(i);
                WinningStats entry = new WinningStats();

                try
                {
                    boolean followersPrize = current.getBoolean("followersPrize");
                    entry.setFollowersPrize(followersPrize);
                }
                catch (JSONException e)
                {
                }

                boolean pendingDeferred = false;

                try
                {
                    pendingDeferred = current.getBoolean("pendingDeferred");
                }
                catch (JSONException e)
                {
                }

                entry.setPendingDeferred(pendingDeferred);

                String dateStr = null;

                try
                {
                    dateStr = current.getString("date");
                }
                catch (JSONException e)
                {
                }

                // Falls back to "matchDate" when "date" is missing.
                if (dateStr == null)
                {
                    try
                    {
                        dateStr = current.getString("matchDate");
                    }
                    catch (JSONException e)
                    {
                    }
                }

                Date parsedDate = DateUtils2.parseDate(dateStr);

                if(parsedDate != null)
                {
                    // Entries whose date does not parse get neither date text nor date.
                    String formattedDate2 = entry.isFollowersPrize() ? DateUtils2.formatRelativeDate(this, parsedDate) : DateUtils2.formatRelativeDate(this, parsedDate);
                    entry.setDateText(formattedDate2);
                    entry.setDate(parsedDate);
                }

                Double prizeDouble = 0d;

                try
                {
                    if(!entry.isFollowersPrize())
                    {
                        prizeDouble = current.getDouble("prize");
                    }
                    else
                    {
                        int followers = current.getInt("followers");
                        // A follower reward is 0.03 per follower; 250 followers give 7.5.
                        prizeDouble = followers * 0.03;
                    }

                    entry.setPrize(prizeDouble);

                    totalPrizes += prizeDouble;

                    // Only rows flagged pendingDeferred count toward the redeemable amount, while
                    // every priced row counts toward the total.
                    if (pendingDeferred)
                        deferredTotal += prizeDouble;
                }
                catch (JSONException e)
                {
                }

                try
                {
                    String state = current.getString("state");
                    entry.setState(state);
                }
                catch (JSONException e)
                {
                }

                try
                {
                    String email = current.getString("email");
                    entry.setEmail(email);
                }
                catch (JSONException e)
                {
                }

                // Más datos
                try
                {
                    boolean bValue = current.getBoolean("scorers");
                    entry.setScorers(bValue);
                }
                catch (JSONException e)
                {
                }

                try
                {
                    int iValue = current.getInt("group");
                    entry.setGroup(iValue);
                }
                catch (JSONException e)
                {
                }

                try
                {
                    String sValue = current.getString("category");
                    entry.setCategory(sValue);
                }
                catch (JSONException e)
                {
                }

                try
                {
                    String teamName = current.getString("localName");
                    entry.setLocalName(TeamNames.getTeamName(this, teamName, 0));

                    teamName = current.getString("visitorName");
                    entry.setVisitorName(TeamNames.getTeamName(this, teamName, 0));

                }
                catch (JSONException e)
                {
                }

                try
                {
                    String teamName = current.getString("localName");
                    entry.setLocalName(TeamNames.getTeamName(this, teamName, 0));

                    teamName = current.getString("visitorName");
                    entry.setVisitorName(TeamNames.getTeamName(this, teamName, 0));

                }
                catch (JSONException e)
                {
                }

                try
                {
                    boolean bValue = current.getBoolean("ranking");
                    entry.setRanking(bValue);
                }
                catch (JSONException e)
                {
                }

                winningsList.add(entry);
            }

            // Both totals are rounded to two decimals and printed with Double.toString, so a
            // rounded 7.5 shows as "7.5€", not "7.50€".
            totalWinningsText.setText(Double.toString(NumberFormatter.round(totalPrizes, 2)) + "€");
            deferredText.setText(Double.toString(NumberFormatter.round(deferredTotal, 2)) + "€");

            // Uses the local value, which may have just come from the response.
            if (!automaticPayments)
            {
                deferredLayout.setVisibility(View.VISIBLE);
            }
        }
        catch (JSONException e)
        {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The content-transition feature is requested before setContentView because Android rejects
     * requestFeature once content is set. findViews then does the whole setup and starts the first
     * load, so it must run after the layout exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)  // API 21
        {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            Fade fade = new Fade();
            getWindow().setEnterTransition(fade);
        }

        setContentView(R.layout.activity_stats_prizes);

        applyBackground();

        findViews();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        ImmersiveActivity.setImmersive(getWindow());
    }

    //region Views

    private void findViews()
    {
        // Binds views and listeners and also initializes state: lists and adapters, avatars,
        // loading dialog, cacheKey and request queue. It then starts loading; the dialog and queue
        // must exist before that, since both load paths show the dialog and add to the queue. With
        // a "userID" extra it only loads that user's winnings and returns, skipping the cached
        // payment setting, the historic load, the background animation and the tutorial.
        historicDetailsText = (TextView) findViewById(R.id.tvPrizesHistoricDetails);
        historicDetailsLayout = (RelativeLayout) findViewById(R.id.rlPrizesHistoricDetails);
        historicDetailsContent = (LinearLayout) findViewById(R.id.rlPrizesHistoricDetailsContent);
        historicDetailsButton = (RelativeLayout) findViewById(R.id.btnPrizesHistoricDetails);
        historicDetailsLayout.setOnClickListener(this);
        historicDetailsContent.setOnClickListener(this);
        historicDetailsButton.setOnClickListener(this);
        historicDetailsLayout.setVisibility(View.GONE);

        deferredText = (TextView) findViewById(R.id.tvDeferredPayments);
        deferredLayout = (LinearLayout) findViewById(R.id.rlDeferredPayments);
        deferredLayout.setOnClickListener(this);

        totalWinningsText = (TextView) findViewById(R.id.tvTotalWinnings);

        infoButton = (Button) findViewById(R.id.btnInfo);
        infoButton.setOnClickListener(this);

        remainingText = (TextView) findViewById(R.id.tvDateRemaining);

        // INICIALIZACIÓN
        AppDatabase handler = new AppDatabase(this);

        allViews = new ArrayList<>();

        // WEEKS
        weeksLayout = (RelativeLayout) findViewById(R.id.lyWeeks);

        previousButton = (RelativeLayout) findViewById(R.id.btnPrevious);
        previousButton.setOnClickListener(this);
        nextButton = (RelativeLayout) findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this);

        // The next-week button starts hidden because the current week is shown first; onClick
        // swaps it with the previous button.
        nextButton.setVisibility(View.GONE);

        dateTournament1Text = (TextView) findViewById(R.id.tvDateTournament1);
        dateTournament2Text = (TextView) findViewById(R.id.tvDateTournament2);
        weekText = (TextView) findViewById(R.id.tvWeek);

        // Botón volver
        backButton = (Button) findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);

        // Botones de tipo de stat
        historicButton = (RelativeLayout) findViewById(R.id.btnHistoric);
        historicButton.setOnClickListener(this);
        winningsButton = (RelativeLayout) findViewById(R.id.btnWinnings);
        winningsButton.setOnClickListener(this);
        topButton = (RelativeLayout) findViewById(R.id.btnTop);
        topButton.setOnClickListener(this);

        // Mensaje de no hay datos
        noDataLayout = (RelativeLayout) findViewById(R.id.rlNoData);
        noDataText = (TextView) findViewById(R.id.tvNoData);
        dateUpdateText = (TextView) findViewById(R.id.tvDateUpdate);
        noDataLayout.setVisibility(View.GONE);

        // Cabeceras de stats
        headerDuelLayout = (LinearLayout) findViewById(R.id.lyHeaderStatDuel);
        headerGroupLayout = (LinearLayout) findViewById(R.id.lyHeaderStatGroup);
        headerHitLayout = (LinearLayout) findViewById(R.id.lyHeaderStatHit);
        headerWinningsLayout = (LinearLayout) findViewById(R.id.lyHeaderStatWinnings);
        hideHeaders();

        // Detalles de top
        nickTopDetailsText = (TextView) findViewById(R.id.tvNickTopDetails);
        avatarTopDetails = (ImageView) findViewById(R.id.imAvatarTopDetails);
        okTopDetailsButton = (RelativeLayout) findViewById(R.id.btnOkTopDetails);
        okTopDetailsButton.setOnClickListener(this);

        topDetailsLayout = (RelativeLayout) findViewById(R.id.rlTopDetails);
        topDetailsLayout.setOnClickListener(this);

        contentTopDetailsLayout = (RelativeLayout) findViewById(R.id.rlContentTopDetails);
        contentTopDetailsLayout.setOnClickListener(this);

        topDetailsLayout.setVisibility(View.GONE);

        // Listas
        winningsListView = (ListView) findViewById(R.id.lvStats);
        prizesListView = (ListView) findViewById(R.id.lvPrizes);
        topListView = (ListView) findViewById(R.id.lvTop);
        topLastWeekListView = (ListView) findViewById(R.id.lvTopLastWeek);
        winningsListView.setVisibility(View.GONE);
        prizesListView.setVisibility(View.VISIBLE);
        topListView.setVisibility(View.GONE);

        // Listas resultantes del parseado
        winningsList = new ArrayList<>();
        prizesList = new ArrayList<>();
        topList = new ArrayList<>();
        topLastWeekList = new ArrayList<>();

        // Conexión listas con adapters
        winningsAdapter = new StatsAdapter(this, winningsList);
        prizesAdapter = new HistoricPrizesAdapter(this, prizesList);
        topAdapter = new TopPrizesAdapter(this, topList);
        topLastWeekAdapter = new TopPrizesAdapter(this, topLastWeekList);

        winningsListView.setAdapter(winningsAdapter);
        prizesListView.setAdapter(prizesAdapter);
        topListView.setAdapter(topAdapter);
        topLastWeekListView.setAdapter(topLastWeekAdapter);

        // Carga de avatares
        loadAvatars();

        loadingDialog = new LoadingDialog(this);

        // Index 0 of getUserIdAndToken is the user id, the same value the request URLs carry
        // first.
        String currentUserId = handler.getUserIdAndToken()[0];

        // The key is per user, so statistics cached for another logged-in account are not read.
        cacheKey = "stats_prizes_" + currentUserId;

        requestQueue = Volley.newRequestQueue(getApplicationContext());

        if(getIntent().hasExtra("userID"))
        {
            // Intentar recoger userid por extra
            userId = getIntent().getStringExtra("userID");

            if(userId != null)
            {
                loadWinningsForUser(userId);

                return;
            }
        }

        loadAutomaticPayments(handler);

        // Historic is the first tab shown, matching prizesListView being the only list left
        // visible above.
        loadStats(RankingType.Historic);

        loadBackgroundImages();

        showPrizesTutorial();
    }

    /**
     * Decodes the background bitmap and tints it through a color matrix: red becomes 0.86 and
     * green 0.72 times the sum of the source channels, blue is zeroed and alpha is scaled by 0.85.
     * Example: a gray pixel of 100, 100, 100 with alpha 255 gives red clamped to 255, green 216,
     * blue 0 and alpha about 217.
     */
    private void applyBackground()
    {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlStats);

        BitmapDrawable bd = new BitmapDrawable(getResources(), BitmapUtils.decodeBitmap(getResources(), R.drawable.main_bg_green_circle_to_black_from_top));

        float[] colorTransform = {
                0.86f, 0.86f, 0.86f, 0, 0,
                0.72f, 0.72f, 0.72f, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 0.85f, 0
        };
        ColorMatrix colorMatrix = new ColorMatrix(colorTransform);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
        bd.setColorFilter(colorFilter);

        layout.setBackground(bd);
    }

    // endregion

    private void loadBackgroundImages()
    {
        // Posted to the main thread's queue, so the animation starts after onCreate returns
        // instead of during view setup.
        Handler handler0 = new Handler();
        handler0.post(new Runnable()
        {
            @Override
            public void run()
            {
                RelativeLayout orangeLayout = (RelativeLayout) findViewById(R.id.imOrangeBar);
                ImageView iv = (ImageView) findViewById(R.id.imIllustration0);

                AnimationHelper.animateIllustration(StatsPrizesActivity.this, orangeLayout, iv);
            }
        });
    }

    // Programa la próxima consulta al servidor según "repCallStats"
    private void scheduleNextRefresh(final AppDatabase dbHandler)
    {
        // Stores now plus the "repCallStats" delay as the next refresh date for cacheKey, which
        // isUpdateDue compares against. The delay is added in Calendar.SECOND units, so a stored
        // value of 300 schedules the next call 300 seconds later.
        if (cacheKey == null)
        {
            String userId = dbHandler.getUserIdAndToken()[0];
            cacheKey = "stats_prizes_" + userId;
        }

        Date now = new Date();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        calendar.add(Calendar.SECOND, dbHandler.getCallDelayMinutes("repCallStats"));

        Date nextDate = calendar.getTime();

        dbHandler.saveUrlDate(cacheKey, nextDate);
    }

    /**
     * Opens the confirmation popup for redeeming pending prizes, quoting the displayed deferred
     * amount; the answer comes back in onActivityResult under request code 60. Nothing happens
     * when the deferred total is zero.
     */
    private void redeemDeferredPayments()
    {
        if (deferredTotal > 0)
        {
            Intent popup = new Intent(this, ConfirmLightBluePopupActivity.class);
            popup.putExtra("ONLY_ACCEPT", false);

            String text = getString(R.string.prizes_deferred_redeem_1) + " " + deferredText.getText().toString() + getString(R.string.prizes_deferred_redeem_2);

            popup.putExtra("text", text);

            startActivityForResult(popup, 60);
        }
    }

    /**
     * Dispatches clicks by view id. The week buttons flip lastWeekSelected, swap their own
     * visibility and re-render the current type. The tab buttons play a sound and load their type,
     * and overlay buttons and backgrounds close their overlay. Clicks on the two overlay content
     * panels match no branch, so tapping inside an overlay does not close it.
     */
    @Override
    public void onClick(View v)
    {
        int vId = v.getId();

        if (vId == backButton.getId())
        {
            onBackPressed();
        }
        else if (vId == previousButton.getId())
        {
            lastWeekSelected = true;

            // When the selected week is not today's week, the week title is hidden in the
            // last-week view.
            if(!sameWeek)
                weekText.setVisibility(View.GONE);
            else
                weekText.setVisibility(View.VISIBLE);

            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);

            // Re-renders the same type; with lists already parsed this only switches which top
            // list is visible and updates the dates.
            loadStats(statsType);
        }
        else if (vId == nextButton.getId())
        {
            lastWeekSelected = false;

            weekText.setVisibility(View.VISIBLE);

            nextButton.setVisibility(View.GONE);
            previousButton.setVisibility(View.VISIBLE);
            loadStats(statsType);
        }
        else if (vId == winningsButton.getId())
        {
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);

            loadStats(RankingType.Winnings);
        }
        else if (vId == historicButton.getId())
        {
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);

            loadStats(RankingType.Historic);
        }
        else if (vId == topButton.getId())
        {
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);

            loadStats(RankingType.Top);
        }
        else if(vId == historicDetailsButton.getId() || vId == historicDetailsLayout.getId())
        {
            historicDetailsLayout.setVisibility(View.GONE);
        }
        else if (vId == okTopDetailsButton.getId() || vId == topDetailsLayout.getId())
        {
            topDetailsLayout.setVisibility(View.GONE);
        }
        else if (vId == deferredLayout.getId())
        {
            redeemDeferredPayments();
        }
        else if (vId == infoButton.getId())
        {
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_ok);

            Intent intent = new Intent(this, StatsInfoActivity.class);
            intent.putExtra("winner", true);
            startActivity(intent);
        }
    }

    /**
     * Stores any parseable cached response for cacheKey in statsJson and renders it unless its
     * error code is 1, 2 or 3; a response without an "error" key counts as valid here. The result
     * reports only whether a cached row exists, so a rejected or unparseable row still counts as
     * cache present, and loadStats then relies on isUpdateDue.
     */
    public boolean loadFromCache(final AppDatabase dbHandler)
    {
        String hashCode = cacheKey;

        Log.e("Stats", "HashCode : " + hashCode);

        CodeLabel codeLabelObject = dbHandler.getCall(hashCode);

        if (codeLabelObject != null)
        {
            String codeLabel = codeLabelObject.getLabel();

            Log.e("Stats", "From DB");

            if (codeLabel != null)
            {
                try
                {
                    statsJson = new JSONObject(codeLabel);

                    boolean validData = true;

                    try
                    {
                        String errorCode = statsJson.getString("error");

                        if (errorCode.equals("1")
                                || errorCode.equals("2")
                                || errorCode.equals("3"))
                        {
                            validData = false;
                        }
                    }
                    catch (JSONException e)
                    {
                    }

                    if (validData)
                    {
                        handleResponse(dbHandler, statsJson);
                    }
                }
                catch (JSONException e)
                {
                }
            }
        }

        return codeLabelObject != null;
    }

    //region Avatar
    public void loadAvatars()
    {
        // Fills the four header avatars with random images, passing each chosen id back to
        // randomUniqueAvatar in iconsUsed as already taken. The 150 by 180 dp size is converted to
        // pixels; on a screen of density 2 that is 300 by 360.
        ImageView avatar1 = (ImageView) findViewById(R.id.imAvatar0);
        ImageView avatar2 = (ImageView) findViewById(R.id.imAvatar1);
        ImageView avatar3 = (ImageView) findViewById(R.id.imAvatar2);
        ImageView avatar4 = (ImageView) findViewById(R.id.imAvatar3);

        ArrayList <Integer> iconsUsed = new ArrayList<>();

        Resources res = getResources();
        String packageName = getPackageName();

        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, res.getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, res.getDisplayMetrics());

        AvatarImage avatarImage1 = AvatarPicker.randomUniqueAvatar(res, packageName, width, height, iconsUsed);
        iconsUsed.add(avatarImage1.id);
        avatar1.setImageBitmap(avatarImage1.bitmap);

        AvatarImage avatarImage2 = AvatarPicker.randomUniqueAvatar(res, packageName, width, height, iconsUsed);
        iconsUsed.add(avatarImage2.id);
        avatar2.setImageBitmap(avatarImage2.bitmap);

        AvatarImage avatarImage3 = AvatarPicker.randomUniqueAvatar(res, packageName, width, height, iconsUsed);
        iconsUsed.add(avatarImage3.id);
        avatar3.setImageBitmap(avatarImage3.bitmap);

        AvatarImage avatarImage4 = AvatarPicker.randomUniqueAvatar(res, packageName, width, height, iconsUsed);
        iconsUsed.add(avatarImage4.id);
        avatar4.setImageBitmap(avatarImage4.bitmap);
    }

    /**
     * Opens the animated information popup in accept-only mode with four text parts;
     * showPrizesTutorial shows it on the first visit.
     */
    public void showAnimationPopup()
    {
        final Intent confirmLightBluePopupIntent = new Intent(this.getApplicationContext(), ConfirmLightBluePopupActivity.class);

        confirmLightBluePopupIntent.putExtra("ONLY_ACCEPT", true);
        confirmLightBluePopupIntent.putExtra("title", this.getString(R.string.popup_anim_prizes_1));
        confirmLightBluePopupIntent.putExtra("text", this.getString(R.string.popup_anim_prizes_2));
        confirmLightBluePopupIntent.putExtra("textExtra", this.getString(R.string.popup_anim_prizes_3));
        confirmLightBluePopupIntent.putExtra("text2", this.getString(R.string.popup_anim_prizes_4));

        confirmLightBluePopupIntent.putExtra("animation", true);
        confirmLightBluePopupIntent.putExtra("animationExit", true);

        this.startActivity(confirmLightBluePopupIntent);
    }

    //endregion

    public void openParticipantPopup(final TopRankingEntry info)
    {
        // Opens the participant popup for a top entry, passing the user's prizes and weekEndDate
        // in milliseconds; the result under code 31 is ignored.
        Intent intent = new Intent(this, ParticipantPopupActivity.class);

        intent.putExtra("id", info.getUserId());
        intent.putExtra("nick", info.getNick());
        intent.putExtra("prizes", info.getPrizes());
        intent.putExtra("date", weekEndDate.getTime());

        startActivityForResult(intent, 31);
    }

    /**
     * Builds a colored description of a historic prize into historicDetailsText and shows the
     * overlay, with white fixed phrases and yellow values. It starts with the jackpot rounded to
     * two decimals. Pool entries, which have a local team name, then get the teams and league;
     * tournament entries get the tournament type, league and group.
     */
    public void showPrizeDescription(final RankingEntry rankingEntry)
    {
        SpannableStringBuilder spanColorSB = new SpannableStringBuilder();

        spanColorSB.append(SpanHelper.createColoredText(this, getString(R.string.participant_popup_remake_jackpot), R.color.white));

        Double total = rankingEntry.getJackpot();

        spanColorSB.append(SpanHelper.createColoredText(this, NumberFormatter.roundedStringTrimmed(total, 2) + "€", R.color.yellow));
        spanColorSB.append(SpanHelper.createColoredText(this, ",", R.color.white));

        if(rankingEntry.getLocalName() != null)
        {
            spanColorSB.append(SpanHelper.createColoredText(this, getString(R.string.participant_popup_remake_0_prizes_match_1), R.color.white));
            spanColorSB.append(SpanHelper.createColoredText(this, rankingEntry.getLocalName(), R.color.yellow));
            spanColorSB.append(SpanHelper.createColoredText(this, getString(R.string.participant_popup_remake_0_prizes_match_separator), R.color.white));
            spanColorSB.append(SpanHelper.createColoredText(this, rankingEntry.getVisitorName(), R.color.yellow));

            spanColorSB.append(SpanHelper.createColoredText(this, ", ", R.color.white));

            String leagueName = IconResources.getLeagueShortName(this.getResources(), rankingEntry.getCategoryId(), rankingEntry.getLeagueId());
            spanColorSB.append(SpanHelper.createColoredText(this, leagueName, R.color.yellow));
        }
        else
        {
            // Entrada de la jornada/grupo
            int tournamentText = R.string.participant_popup_remake_0_prizes_tournament_score;

            if (rankingEntry.isScorers())
                tournamentText = R.string.participant_popup_remake_0_prizes_tournament_scorers;

            String language = new AppDatabase(this).getLanguage();
            // For Spanish and French the connecting phrase precedes the tournament type; other
            // languages put the type first.
            boolean beforeColon = language.equals("es") || language.equals("fr");

            if (beforeColon)
            {
                spanColorSB.append(SpanHelper.createColoredText(this, getString(R.string.participant_popup_remake_0_prizes_tournament_2), R.color.white));
                spanColorSB.append(SpanHelper.createColoredText(this, getString(tournamentText), R.color.yellow));
            }
            else
            {
                spanColorSB.append(SpanHelper.createColoredText(this, getString(tournamentText), R.color.yellow));
                spanColorSB.append(SpanHelper.createColoredText(this, getString(R.string.participant_popup_remake_0_prizes_tournament_2), R.color.white));
            }

            spanColorSB.append(SpanHelper.createColoredText(this, ", ", R.color.white));

            String leagueName = IconResources.getLeagueShortName(this.getResources(), rankingEntry.getCategoryId(), rankingEntry.getLeagueId());
            spanColorSB.append(SpanHelper.createColoredText(this, leagueName, R.color.yellow));

            int group = rankingEntry.getGroup();
            spanColorSB.append(SpanHelper.createColoredText(this, ",", R.color.white));
            spanColorSB.append(SpanHelper.createColoredText(this, getString(R.string.participant_popup_remake_0_prizes_tournament_1), R.color.white));

            // Groups are stored from zero and shown from one, so group 0 reads as 1.
            spanColorSB.append(SpanHelper.createColoredText(this, Integer.toString(group + 1), R.color.yellow));
        }

        historicDetailsText.setText(spanColorSB);
        historicDetailsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Code 31 needs no handling; for code 60 a result code of 1 from the confirmation popup starts
     * the redeem request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 31)
        {
            // Sin acción al volver del popup de participante
        }
        else if (requestCode == 60)
        {
            if (resultCode == 1)
            {
                reloadAfterRedeem();
            }
        }
    }

    /**
     * Shows the no-data box only when the current-week top list is empty and visible; every other
     * case hides it, including an empty last-week list.
     */
    private void updateEmptyState()
    {
        if (this.topList != null && this.topList.size() == 0 && this.topListView.getVisibility() == View.VISIBLE)
        {
            noDataLayout.setVisibility(View.VISIBLE);
            noDataText.setText(getString(R.string.stats_prizes_no_prizes));
        }
        else
        {
            noDataLayout.setVisibility(View.GONE);
        }
    }

    //region Countdown

    private Handler handler8 = new Handler();

    /**
     * Ticks once a second while the current-week countdown runs, subtracting one second from
     * countdownMillis. Removing pending callbacks before re-posting keeps a single pending tick,
     * even when updateDates has posted the runner more than once.
     */
    private Runnable countdownRunner = new Runnable()
    {
        @Override
        public void run()
        {
            countdownMillis -= 1000;

            updateCountdown(countdownMillis);

            handler8.removeCallbacks(countdownRunner);
            handler8.postDelayed(countdownRunner, 1000);
        }
    };

    /**
     * Cancels pending ticks and drops both references; updateDates checks them for null, so no new
     * countdown starts afterwards.
     */
    public void stopCountdown()
    {
        if (handler8 != null)
            handler8.removeCallbacks(countdownRunner);

        handler8 = null;
        countdownRunner = null;
    }

    //endregion

    @Override
    public void onDestroy()
    {
        // After the base teardown, stops the countdown and cancels every queued request, first by
        // the context tag and then with a filter that matches all requests. It then stops the
        // queue's dispatchers and drops the queue. Volley skips delivery for requests marked
        // cancelled, so the listeners do not touch the destroyed views.
        super.onDestroy();
        stopCountdown();

        if(requestQueue != null)
        {
            requestQueue.cancelAll(getApplicationContext());
            requestQueue.cancelAll(new RequestQueue.RequestFilter()
            {
                @Override
                public boolean apply(Request<?> request)
                {
                    return true;
                }
            });

            requestQueue.stop();

            requestQueue = null;
        }
    }
}
