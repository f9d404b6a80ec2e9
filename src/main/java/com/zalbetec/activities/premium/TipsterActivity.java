/*
 * Loads the user's tipster status from a server, keeps the JSON reply in the local database with a
 * next-refresh time, and switches overlaid panels (become-premium offer, already-premium view,
 * help levels) to match the reply's error code and isPremium flag. onCreate wires every clickable
 * view to onClick, creates the Volley queue and loading dialog, then calls fetchTipster.
 * fetchTipster replays any cached reply through handleResponse first and asks the server only when
 * the stored refresh time has passed. A purchase goes to PurchasesActivity with request code 100,
 * and a successful result clears the refresh time and fetches again. Two Handlers run a repeating
 * attention loop on the info buttons until onDestroy removes them, and back presses close one
 * panel layer at a time.
 */
package com.zalbetec.activities.premium;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.popup.confirm.ConfirmLightBluePopupActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;
import com.zalbetec.utilities.customlayouts.LoadingDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.anim.AnimationHelper;
import app.db.AppDatabase;
import app.limits.AppUrls;
import app.text.SpanHelper;
import app.util.CodeLabel;
import app.util.SoundPlayer;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that a single onClick, comparing view ids, serves every view
 * registered in onCreate.
 */
public class TipsterActivity extends ImmersiveAppActivity implements View.OnClickListener {

    private LoadingDialog loadingDialog;
    /**
     * Created in onCreate before fetchTipster runs; onDestroy cancels its requests, stops it and
     * sets it to null.
     */
    private RequestQueue requestQueue;

    private int level = 0;

    private LinearLayout btnBecomePremium;
    private View lyBecomePremiumTop;
    private View lyBecomePremiumMid;
    private View lyBecomePremiumBot;
    private View lyUnsubscribeBecomePremium;
    private RelativeLayout rlPremiumPopup;
    private RelativeLayout rlAlreadyPremium;
    private RelativeLayout rlHelpPremium;
    private RelativeLayout rlMustBePremium;
    private RelativeLayout btnRateContent;
    private RelativeLayout btnTipster;

    private RelativeLayout btnOkAlready;
    private RelativeLayout btnInfoHelpPremium;
    private RelativeLayout btnOkHelp;
    private RelativeLayout btnOkHelpOdds;
    private RelativeLayout btnOk;
    private RelativeLayout btnOk24;
    private RelativeLayout btnOk24Close;
    private RelativeLayout btnOkClose;
    private RelativeLayout btnOkReal;

    private RelativeLayout btnMustBePremiumLevels;
    private RelativeLayout btnMustBePremiumLevelsContent;
    private RelativeLayout btnLaterPremiumLevels;
    private RelativeLayout btnOkPremiumLevels;
    private RelativeLayout btnOk24PremiumLevels;
    private RelativeLayout btnMoreInfo;
    private RelativeLayout btnOkPointsPopup;
    private RelativeLayout rlPointsPopup;

    /**
     * Emptied before each fresh server reply is handled.
     */
    private HashMap<String, Integer> images;

    private RelativeLayout btnLaterClose;
    private RelativeLayout btnLater;
    private HashMap<String, Double> veriations;
    private HashMap<String, Integer> equipmentValues;
    private HashMap<String, Integer> scores;

    private RelativeLayout rlHelp;
    private ImageView btnMoreInfoTipster;
    private ImageView btnMoreInfoTipsterNoPremium;

    private LinearLayout lyHelpContent;

    private TextView tv_premium_tipster_help_title;
    private TextView tv_premium_tipster_help_subtitle_2;
    private TextView tv_premium_tipster_level_0;
    private TextView tv_premium_tipster_level_1;
    private TextView tv_premium_tipster_level_2;
    private TextView tv_premium_tipster_level_3;

    private LinearLayout ly_adjusted_odds;
    private LinearLayout lyOriginalGrossOdds;
    private LinearLayout lyNewGrossOdds;
    private LinearLayout lyNewGrossOddsProximas;

    /**
     * Set by showHelpPopup: true when the help panel is opened with isFullScreen false, which is
     * what both current callers pass.
     */
    private boolean helpActive = false;

    private boolean isPremium = false;
    /**
     * Key for both the cached reply and its refresh date in AppDatabase. It is set to "tipster" in
     * fetchTipster, and clearCachedTipster reuses whatever value it holds then.
     */
    String callCode = "";
    /**
     * While false, onBackPressed closes panels layer by layer; showBecomePremium resets it to
     * false each time it runs.
     */
    private boolean needsClose2 = false;

    /**
     * Set when btnInfoHelpPremium opens the premium view for a premium user, so that the next back
     * press returns to the help panel instead of closing.
     */
    private boolean premiumInfoOpened = false;
    /**
     * Counterpart of premiumInfoOpened, used for the become-premium offer when isPremium is false.
     */
    private boolean becomePremiumOpened = false;

    private boolean test = true;

    public boolean showingLevels = false;

    /**
     * Public guard that makes applyHelpTexts look up, style and fill the help views only on its
     * first call.
     */
    public boolean inBothTimes = false;
    /**
     * Switches the first line of tvPremium_1 to the already-premium wording. The shown code only
     * ever sets it to true, in showPremiumContent, so it stays true for the rest of the activity's
     * life.
     */
    private boolean alreadyPremium = false;

    /**
     * The first handler schedules the 10 second attention loop; the second runs the short
     * select/deselect blink. releaseResources sets both to null.
     */
    private Handler giggleBecomePremiumHandler = new Handler();
    private Handler blinkStorePopupHandler = new Handler();
    private TextView tvPremium_1;
    private TextView tv_premium_must_be_premium;
    /**
     * One attention cycle: each of the three info buttons gets its own grow animation instance,
     * then startBlinking queues the next cycle 10 seconds later and the blink runnable starts
     * right away.
     */
    private Runnable giggleBecomePremium = new Runnable() {
        @Override
        public void run() {

            Animation gigleGrowAnim = AnimationUtils.loadAnimation(TipsterActivity.this, R.anim.giggle_grow_animation);
            Animation btnGigleGrowAnim1 = AnimationUtils.loadAnimation(TipsterActivity.this, R.anim.giggle_grow_animation);
            Animation btnGigleGrowAnim2 = AnimationUtils.loadAnimation(TipsterActivity.this, R.anim.giggle_grow_animation);
            Animation btnGigleGrowAnim3 = AnimationUtils.loadAnimation(TipsterActivity.this, R.anim.giggle_grow_animation);

            btnInfoHelpPremium.startAnimation(btnGigleGrowAnim1);
            btnMoreInfoTipsterNoPremium.startAnimation(btnGigleGrowAnim2);
            btnMoreInfoTipster.startAnimation(btnGigleGrowAnim3);

            startBlinking();

            blinkStorePopupHandler.post(getStorePopupHandler);

        }
    };

    /**
     * Number of completed on-off blinks in the current cycle; reset to 0 when the cycle ends.
     */
    private int blinkCount = 0;

    /**
     * Number of on-off blinks per cycle before the blink runnable stops reposting itself.
     */
    private int blinkCountLimit = 2;

    /**
     * Tells the blink runnable which way to switch next: false means it selects (lights) the
     * buttons on this run, true means it deselects them.
     */
    private boolean toggleToEasyLight = false;

    /**
     * Toggles the selected state of the three info buttons and only counts a blink on the deselect
     * step, so a cycle ends with the buttons unselected and the toggle back at false.
     */
    private Runnable getStorePopupHandler = new Runnable() {

        @Override
        public void run() {

            if (!toggleToEasyLight) {
                // easyLight
                btnInfoHelpPremium.setSelected(true);
                btnMoreInfoTipsterNoPremium.setSelected(true);
                btnMoreInfoTipster.setSelected(true);
            } else {
                // noLight
                btnInfoHelpPremium.setSelected(false);
                btnMoreInfoTipsterNoPremium.setSelected(false);
                btnMoreInfoTipster.setSelected(false);

                blinkCount++;
            }

            toggleToEasyLight = !toggleToEasyLight;

            // Trace with a limit of 2: select, wait 200 ms, deselect (count 1), wait 300 ms,
            // select, wait 200 ms, deselect (count 2). Since 2 is not below 2, the count resets to
            // 0 and nothing is reposted until the next attention cycle.
            if (blinkCount < blinkCountLimit) {
                if (toggleToEasyLight) {
                    blinkStorePopupHandler.postDelayed(getStorePopupHandler, 200);
                } else {
                    blinkStorePopupHandler.postDelayed(getStorePopupHandler, 300);
                }
            } else {
                blinkCount = 0;
            }
        }
    };

    /**
     * True only until the first startBlinking call, which posts the first cycle without delay;
     * every later call waits 10 seconds.
     */
    private boolean hasToCheckBlink = true;

    /**
     * Shows a cached reply first, if there is one, then decides from the stored refresh date
     * whether to POST to the server. A successful server reply is saved, handled and reschedules
     * the next refresh; a failed one dismisses the loader and goes through onBackPressed.
     */
    private void fetchTipster() {

        AppDatabase appDatabase = new AppDatabase(TipsterActivity.this);

        // Index 0 is placed before index 1 in the URL path, separated by "/". The returned array
        // must hold at least two entries.
        String userData[] = appDatabase.getUserIdAndToken();
        String url = AppUrls.getNewTipsterUrl() + userData[0] + "/" + userData[1];

        boolean callFromServer = false;
        callCode = "tipster";

        Log.e("Tipster", "HashCode : " + callCode);

        // A cached label that is not valid JSON is silently ignored, and the flow continues as if
        // nothing were cached for display.
        CodeLabel savedTipster = appDatabase.getCall(callCode);

        if (savedTipster != null) {

            Log.e("Tipster", "From DB");

            String label = savedTipster.getLabel();

            if (label != null) {

                try {

                    JSONObject jsonObject = new JSONObject(label);

                    // Cached responses with a session error (1, 2, 3) are not replayed
                    boolean hasValidSession = true;

                    try {
                        String error = jsonObject.getString("error");

                        if (error.equals("1") || error.equals("2") || error.equals("3")) {
                            hasValidSession = false;
                        }

                    } catch (JSONException e) {
                    }

                    if (hasValidSession) {
                        handleResponse(appDatabase, jsonObject, false);
                    }

                } catch (JSONException e) {
                }
            }
        }

        // Shown even when only the cache is used; the else branch at the end dismisses it straight
        // away in that case.
        loadingDialog.show();

        // Goes to the server when nothing is cached or the refresh time has passed. A cache hit
        // inside the refresh window skips the network.
        if (!(savedTipster != null && !isRefreshDue(appDatabase))) {

            callFromServer = true;
            // Writing the next date before the request is sent means a second fetchTipster call
            // made while this one is in flight finds no refresh due and sends no duplicate
            // request.
            scheduleNextRefresh(appDatabase);
        }

        if (callFromServer) {

            Log.e("Tipster", "From Server");

            Response.Listener<String> listener = new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {

                    dismissLoading();

                    try {

                        JSONObject jsonObject = new JSONObject(response);

                        // Uses the application context so that the database helper does not hold
                        // on to this activity inside the callback.
                        AppDatabase appDatabase = new AppDatabase(getApplicationContext());

                        // The raw reply is stored under callCode, so the next fetchTipster can
                        // replay it before or instead of a network call.
                        appDatabase.saveCall(callCode, 0, jsonObject.toString());

                        images.clear();
                        handleResponse(appDatabase, jsonObject, true);
                        // Rescheduled again here so that the refresh interval counts from the
                        // moment the reply arrived, not from when the request was sent.
                        scheduleNextRefresh(appDatabase);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // onBackPressed may only close an open panel; it finishes the activity only
                    // when none of its layers is visible.
                    dismissLoading();
                    onBackPressed();

                }
            };

            // Sent as a POST with an empty parameter map; the user id and token travel only in the
            // URL path.
            StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, url, listener, errorListener) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    return params;
                }
            };

            jsonObjectRequest.setShouldCache(false);
            // A 120000 ms timeout with 0 retries and a backoff multiplier of 1.0 means a single
            // attempt that is allowed up to two minutes.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));

            // Clearing the whole queue cache, together with setShouldCache(false), keeps Volley
            // from answering with a stored HTTP response.
            requestQueue.getCache().clear();
            requestQueue.add(jsonObjectRequest);

        } else {

            Log.e("Tipster", "Not has to call server");

            dismissLoading();
        }
    }

    /**
     * Returns true when no date is stored or the current time is strictly after the stored one.
     * For example, a stored time of 10:00:05 checked at 10:00:00 gives false, and the same time
     * checked at 10:00:06 gives true.
     */
    private boolean isRefreshDue(AppDatabase appDatabase) {

        boolean isRefreshDue = true;

        Date dateNext = appDatabase.getUrlDate(callCode);

        Date dateNow = new Date();

        Log.e("Tipster", "Now: " + dateNow);
        Log.e("Tipster", "Date Next: " + dateNext);

        if (dateNext != null) {

            if (!dateNow.after(dateNext)) {

                isRefreshDue = false;
            }
        }

        return isRefreshDue;
    }

    /**
     * Maps the reply's "error" string to an action. "0" shows the premium content, "4" shows the
     * offer, "5" goes to showNotAvailable, and "1"/"2"/"3" log the user out. Any other code does
     * nothing. A reply without an "error" key throws a JSONException that is swallowed, so nothing
     * changes on screen.
     */
    private void handleResponse(AppDatabase appDatabase, JSONObject jsonObject, boolean fromServer) {

        try {

            Log.e("Tipster", "JSON: " + jsonObject);

            String error = jsonObject.getString("error");

            if (error.equals("0")) {

                // Overrides the RESULT_CANCELED set in onCreate, so the caller learns that a valid
                // tipster reply arrived.
                setResult(RESULT_OK);

                try {

                    isPremium = jsonObject.getBoolean("isPremium");

                } catch (JSONException e) {
                    isPremium = false;
                }

                // A cached reply whose isPremium differs from MainActivity.isPremium is not shown.
                // Clearing its refresh date makes isRefreshDue return true, so the fetchTipster
                // that called this goes straight on to ask the server.
                if (!fromServer) {

                    if (isPremium != MainActivity.isPremium) {

                        clearCachedTipster(appDatabase);

                        return;
                    }
                }

                showPremiumContent();

            } else if (error.equals("4")) {

                // Forces non-premium here so that onBackPressed and the btnInfoHelpPremium branch
                // treat the user as not premium.
                isPremium = false;

                Log.e("Premium", "Must be premium");
                showBecomePremium();

            } else if (error.equals("5")) {

                showNotAvailable();
            } else if (error.equals("1") | error.equals("2") | error.equals("3")) {

                Intent i = new Intent(getApplicationContext(), InitActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("LOGOUT", true);
                startActivity(i);
                finish();
            }

        } catch (JSONException e) {
        }
    }

    /**
     * Every view used later in this class is looked up here, except the help texts, which
     * findHelpViews loads on demand. The queue and loading dialog must exist before fetchTipster
     * runs, because it uses both immediately.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tipster);

        // Default result; only an error "0" reply switches it to RESULT_OK.
        setResult(RESULT_CANCELED);

        images = new HashMap<String, Integer>();
        veriations = new HashMap<String, Double>();
        equipmentValues = new HashMap<String, Integer>();
        scores = new HashMap<String, Integer>();

        btnOkAlready = (RelativeLayout) findViewById(R.id.btnOkAlready);
        btnOkAlready.setOnClickListener(this);
        btnInfoHelpPremium = (RelativeLayout) findViewById(R.id.btnInfoHelpPremium);
        rlPremiumPopup = (RelativeLayout) findViewById(R.id.rlPremiumPopup);
        lyBecomePremiumTop = findViewById(R.id.lyBecomePremiumTop);
        lyBecomePremiumMid = findViewById(R.id.lyBecomePremiumMid);
        lyBecomePremiumBot = findViewById(R.id.lyBecomePremiumBot);
        lyUnsubscribeBecomePremium = findViewById(R.id.lyUnsubscribeBecomePremium);
        lyBecomePremiumTop.setOnClickListener(this);
        lyBecomePremiumMid.setOnClickListener(this);
        lyBecomePremiumBot.setOnClickListener(this);
        lyUnsubscribeBecomePremium.setOnClickListener(this);
        btnBecomePremium = (LinearLayout) findViewById(R.id.rlBecomePremium);
        // The offer panel starts hidden; handleResponse reveals it once a reply says which variant
        // to show.
        btnBecomePremium.setVisibility(View.GONE);
        btnBecomePremium.setOnClickListener(this);
        rlPremiumPopup.setVisibility(View.GONE);
        rlAlreadyPremium = (RelativeLayout) findViewById(R.id.rlAlreadyPremium);
        rlAlreadyPremium.setVisibility(View.GONE);
        rlHelpPremium = (RelativeLayout) findViewById(R.id.rlHelpPremium);
        rlMustBePremium = (RelativeLayout) findViewById(R.id.rlMustBePremium);
        btnRateContent = (RelativeLayout) findViewById(R.id.rlRateContent);
        btnTipster = (RelativeLayout) findViewById(R.id.rlTipster);
        btnOkHelp = (RelativeLayout) findViewById(R.id.btnOkHelp);
        btnOkHelp.setOnClickListener(this);
        btnRateContent.setOnClickListener(this);
        btnMustBePremiumLevels = (RelativeLayout) findViewById(R.id.rlMustBePremiumLevels);
        btnMustBePremiumLevels.setOnClickListener(this);
        btnMustBePremiumLevels.setVisibility(View.GONE);
        btnMustBePremiumLevelsContent = (RelativeLayout) findViewById(R.id.rlMustBePremiumLevelsContent);
        btnMustBePremiumLevelsContent.setOnClickListener(this);
        btnLaterPremiumLevels = (RelativeLayout) findViewById(R.id.btnLaterPremiumLevels);
        btnLaterPremiumLevels.setOnClickListener(this);
        btnOkPremiumLevels = (RelativeLayout) findViewById(R.id.btnOkPremiumLevels);
        btnOk24PremiumLevels = (RelativeLayout) findViewById(R.id.btnOk24PremiumLevels);
        btnOkPremiumLevels.setOnClickListener(this);
        btnOk24PremiumLevels.setOnClickListener(this);
        btnOkPointsPopup = (RelativeLayout) findViewById(R.id.btnOkPointsPopup);
        btnOkPointsPopup.setOnClickListener(this);
        rlPointsPopup = (RelativeLayout) findViewById(R.id.rlPointsPopup);
        rlHelp = (RelativeLayout) findViewById(R.id.rlHelp);
        btnOkHelpOdds = (RelativeLayout) findViewById(R.id.btnOkHelpOdds);
        lyHelpContent = (LinearLayout) findViewById(R.id.lyHelpContent);
        btnMoreInfoTipster = (ImageView) findViewById(R.id.btnMoreInfoTipster);
        btnMoreInfoTipsterNoPremium = (ImageView) findViewById(R.id.btnMoreInfoTipsterNoPremium);
        btnOkHelpOdds.setOnClickListener(this);
        rlHelp.setOnClickListener(this);
        lyHelpContent.setOnClickListener(this);
        btnMoreInfoTipster.setOnClickListener(this);
        btnMoreInfoTipsterNoPremium.setOnClickListener(this);
        btnOkReal = (RelativeLayout) findViewById(R.id.btnOkReal);
        btnLater = (RelativeLayout) findViewById(R.id.btnLater);
        btnOk = (RelativeLayout) findViewById(R.id.btnOk);
        btnOk24 = (RelativeLayout) findViewById(R.id.btnOk24);
        btnOk24Close = (RelativeLayout) findViewById(R.id.btnOk24Close);
        btnMoreInfo = (RelativeLayout) findViewById(R.id.btnMoreInfo);
        btnOkClose = (RelativeLayout) findViewById(R.id.btnOkClose);
        btnLaterClose = (RelativeLayout) findViewById(R.id.btnLaterClose);
        tv_premium_must_be_premium = (TextView) findViewById(R.id.tv_premium_must_be_premium);
        tvPremium_1 = (TextView) findViewById(R.id.tvPremium_1);

        btnInfoHelpPremium.setOnClickListener(this);
        btnOkClose.setOnClickListener(this);
        btnLaterClose.setOnClickListener(this);
        btnMoreInfo.setOnClickListener(this);
        btnLater.setOnClickListener(this);
        btnOkReal.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        btnOk24.setOnClickListener(this);
        btnOk24Close.setOnClickListener(this);

        rlHelp.setVisibility(View.GONE);

        test = false;

        // Built from the application context so that the queue does not keep a reference to the
        // activity.
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        loadingDialog = new LoadingDialog(this);

        rlPremiumPopup.setVisibility(View.GONE);

        // Runs before fetchTipster, so the window already has its final size when the loading
        // dialog appears.
        adjustWindowSize();

        // startBlinking runs after the fetch is started; on this first call it posts the first
        // attention cycle at once.
        fetchTipster();
        startBlinking();
    }

    /**
     * Cancelling every request before the queue is stopped means no response or error listener
     * runs on the destroyed activity. The handler cleanup then stops the animation loops.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (requestQueue != null) {
            requestQueue.cancelAll(getApplicationContext());
            // The filter matches every request, so requests added without the context as tag are
            // cancelled as well.
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {

                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });

            requestQueue.stop();

            requestQueue = null;
        }

        // Must come after super.onDestroy and last, because it sets the handlers and runnables to
        // null.
        releaseResources();
    }

    /**
     * Replays the grow animation on the info buttons each time the activity comes back to the
     * foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        startButtonAnimations();
    }

    /**
     * Removes any pending attention or blink runs before setting the handlers and runnables to
     * null. Without the removeCallbacks calls, an already queued run would still fire after
     * destruction.
     */
    private void releaseResources() {

        if (giggleBecomePremiumHandler != null) {
            giggleBecomePremiumHandler.removeCallbacks(giggleBecomePremium);
        }

        if (blinkStorePopupHandler != null) {
            blinkStorePopupHandler.removeCallbacks(getStorePopupHandler);
        }

        giggleBecomePremiumHandler = null;
        giggleBecomePremium = null;

        blinkStorePopupHandler = null;
        getStorePopupHandler = null;
    }

    /**
     * Loads the font from assets on every call; any failure is logged and the text keeps its
     * current typeface.
     */
    private void applyPremiumTitleTypeface() {

        try {
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Dimbo-Regular.ttf");
            tvPremium_1.setTypeface(typeface);
        } catch (Exception e) {
            Log.e("Typeface", "Exc. caught");
        }
    }

    /**
     * Needs findHelpViews to have run first, since it styles the help TextViews. Any exception, a
     * null view included, is caught and only logged.
     */
    private void applyHelpTypeface() {

        try {
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Dimbo-Regular.ttf");
            tv_premium_tipster_help_title.setTypeface(typeface);
            tv_premium_tipster_level_0.setTypeface(typeface);
            tv_premium_tipster_level_1.setTypeface(typeface);
            tv_premium_tipster_level_2.setTypeface(typeface);
            tv_premium_tipster_level_3.setTypeface(typeface);
            tv_premium_tipster_help_subtitle_2.setTypeface(typeface);
        } catch (Exception e) {
            Log.e("Typeface", "Exc. caught");
        }
    }

    /**
     * Each view gets its own Animation instance loaded from the same resource, so the three
     * buttons animate independently.
     */
    private void startButtonAnimations() {

        Animation storePopupButtonAnim1 = AnimationUtils.loadAnimation(this,
                R.anim.button_grow_same_position_vertical_fixed_2_seconds);
        Animation storePopupButtonAnim2 = AnimationUtils.loadAnimation(this,
                R.anim.button_grow_same_position_vertical_fixed_2_seconds);
        Animation storePopupButtonAnim3 = AnimationUtils.loadAnimation(this,
                R.anim.button_grow_same_position_vertical_fixed_2_seconds);
        Animation storePopupButtonAnim4 = AnimationUtils.loadAnimation(this,
                R.anim.button_grow_same_position_vertical_fixed_2_seconds);

        btnInfoHelpPremium.startAnimation(storePopupButtonAnim2);
        btnMoreInfoTipsterNoPremium.startAnimation(storePopupButtonAnim3);
        btnMoreInfoTipster.startAnimation(storePopupButtonAnim4);

    }

    /**
     * Stores the time after which isRefreshDue reports that a server call is due, keyed by
     * callCode.
     */
    private void scheduleNextRefresh(AppDatabase appDatabase) {

        Date dateNow = new Date();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateNow);
        // The value from getCallDelayMinutes is added to the Calendar as seconds. For example, a
        // stored 300 puts the next refresh 300 seconds after now.
        calendar.add(Calendar.SECOND, appDatabase.getCallDelayMinutes("repCallTipster"));

        Date dateNext = calendar.getTime();

        appDatabase.saveUrlDate(callCode, dateNext);
    }

    /**
     * Makes the window as wide as the default display and as tall as btnTipster's layout height.
     */
    private void adjustWindowSize() {
        ViewGroup.LayoutParams layoutParams = btnTipster.getLayoutParams();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        int width = size.x;

        // If btnTipster's height is MATCH_PARENT or WRAP_CONTENT, that constant passes straight
        // through as the window height.
        getWindow().setLayout(width, layoutParams.height);

    }

    /**
     * Called once from onCreate and then at the end of every attention cycle, which keeps the loop
     * going every 10 seconds until releaseResources removes the pending run.
     */
    private void startBlinking() {

        if (hasToCheckBlink) {

            hasToCheckBlink = false;
            giggleBecomePremiumHandler.post(giggleBecomePremium);

        } else {

            giggleBecomePremiumHandler.postDelayed(giggleBecomePremium, 10000);
        }
    }

    /**
     * Reuses the offer panel in its premium form: it hides the three purchase or later buttons,
     * shows btnOkReal, and, because alreadyPremium is now true, applyPremiumTexts picks the
     * already-premium wording.
     */
    private void showPremiumContent() {

        alreadyPremium = true;

        btnOk.setVisibility(View.GONE);
        btnOk24.setVisibility(View.GONE);
        btnLater.setVisibility(View.GONE);
        btnOkReal.setVisibility(View.VISIBLE);
        showBecomePremium();

    }

    /**
     * Shows the help levels inside rlPremiumPopup and hides the sibling panels; applyHelpTexts
     * only fills the texts on the first call.
     */
    private void showHelpPopup(boolean isFullScreen) {

        applyHelpTexts();

        rlPremiumPopup.setVisibility(View.VISIBLE);
        rlMustBePremium.setVisibility(View.GONE);
        btnBecomePremium.setVisibility(View.GONE);
        rlAlreadyPremium.setVisibility(View.GONE);
        rlHelpPremium.setVisibility(View.VISIBLE);

        if (isFullScreen) {
            helpActive = false;
        } else {
            helpActive = true;
        }
    }

    /**
     * Makes the offer panel visible, then gives the three rows and the unsubscribe row delayed
     * animations, passing 100, 900, 1900 and 2700 as the second argument with 900 as the first
     * each time.
     */
    private void startBecomePremiumAnimations() {

        btnBecomePremium.setVisibility(View.VISIBLE);

        AnimationHelper.showBecomePremiumDropDown(lyBecomePremiumTop);

        lyBecomePremiumTop.startAnimation(AnimationHelper.createDelayedAnimation(900, 100, lyBecomePremiumTop));
        lyBecomePremiumMid.startAnimation(AnimationHelper.createDelayedAnimation(900, 900, lyBecomePremiumMid));
        lyBecomePremiumBot.startAnimation(AnimationHelper.createDelayedAnimation(900, 1900, lyBecomePremiumBot));
        lyUnsubscribeBecomePremium.startAnimation(AnimationHelper.createDelayedAnimation(900, 2700, lyBecomePremiumBot));

    }

    /**
     * Null-safe, so the Volley callbacks can call it at any time.
     */
    private void dismissLoading() {

        if (loadingDialog != null) {

            loadingDialog.dismiss();
        }
    }

    /**
     * Loads the help views only when the help panel is first shown; until then these fields are
     * null.
     */
    private void findHelpViews() {

        tv_premium_tipster_help_title = (TextView) findViewById(R.id.tv_premium_tipster_help_title);
        tv_premium_tipster_help_subtitle_2 = (TextView) findViewById(R.id.tv_premium_tipster_help_subtitle_2);
        tv_premium_tipster_level_0 = (TextView) findViewById(R.id.tv_premium_tipster_level_0);
        tv_premium_tipster_level_1 = (TextView) findViewById(R.id.tv_premium_tipster_level_1);
        tv_premium_tipster_level_2 = (TextView) findViewById(R.id.tv_premium_tipster_level_2);
        tv_premium_tipster_level_3 = (TextView) findViewById(R.id.tv_premium_tipster_level_3);

        ly_adjusted_odds = (LinearLayout) findViewById(R.id.ly_adjusted_odds);
        lyNewGrossOdds = (LinearLayout) findViewById(R.id.lyNewGrossOdds);
        lyNewGrossOddsProximas = (LinearLayout) findViewById(R.id.lyNewGrossOddsProximas);
        lyOriginalGrossOdds = (LinearLayout) findViewById(R.id.lyOriginalGrossOdds);
    }

    /**
     * Request code 100 is what onActivityResult checks to refetch after a purchase.
     */
    public void startPurchase(String iD) {

        Intent i = new Intent(TipsterActivity.this, PurchasesActivity.class);
        i.putExtra("purchaseItemID", iD);
        startActivityForResult(i, 100);
    }

    /**
     * Builds each help line from coloured segments, alternating purple and orange. Most segments
     * get a trailing space before they are joined; each line's last segment and level 3 segment 6
     * are added as they are.
     */
    public void applyHelpTexts() {

        if (inBothTimes) {
            return;
        }

        inBothTimes = true;

        // findHelpViews has to run before the typeface and setText calls, or those would act on
        // null fields.
        findHelpViews();
        applyHelpTypeface();

        SpannableStringBuilder builderHelpTitle = new SpannableStringBuilder();

        SpannableString helpTitle = new SpannableString(getString(R.string.tipster_new_formula_help_title));
        helpTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, helpTitle.length(), 0);
        builderHelpTitle.append(helpTitle);
        tv_premium_tipster_help_title.setText(builderHelpTitle);

        SpannableStringBuilder builderHelpSubtitle2 = new SpannableStringBuilder();

        SpannableString helpSubtitle2 = SpanHelper.createColoredText(this, getString(R.string.tipster_new_formula_help_subtitle_2), R.color.purple);
        builderHelpSubtitle2.append(helpSubtitle2);
        tv_premium_tipster_help_subtitle_2.setText(builderHelpSubtitle2);

        SpannableStringBuilder builderLevel0 = new SpannableStringBuilder();
        SpannableString level0Text1 = SpanHelper.createColoredText(this, getString(R.string.tipster_level_0_text), R.color.purple);
        builderLevel0.append(level0Text1);
        tv_premium_tipster_level_0.setText(builderLevel0);

        SpannableStringBuilder builderLevel1 = new SpannableStringBuilder();
        SpannableString level1Text1 = SpanHelper.createColoredText(this, getString(R.string.tipster_level_1_text_1) + " ", R.color.purple);
        SpannableString level1Text2 = SpanHelper.createColoredText(this, getString(R.string.tipster_level_1_text_2) + " ", R.color.orange);
        SpannableString level1Text3 = SpanHelper.createColoredText(this, getString(R.string.tipster_level_1_text_3), R.color.purple);
        builderLevel1.append(level1Text1);
        builderLevel1.append(level1Text2);
        builderLevel1.append(level1Text3);
        tv_premium_tipster_level_1.setText(builderLevel1);

        SpannableStringBuilder builderLevel2 = new SpannableStringBuilder();
        SpannableString level2Text1 = SpanHelper.createColoredText(this, getString(R.string.tipster_level_2_text_1) + " ", R.color.purple);
        SpannableString level2Text2 = SpanHelper.createColoredText(this, getString(R.string.tipster_level_2_text_2) + " ", R.color.orange);
        SpannableString level2Text3 = SpanHelper.createColoredText(this, getString(R.string.tipster_level_2_text_3) + " ", R.color.purple);
        SpannableString level2Text4 = SpanHelper.createColoredText(this, getString(R.string.tipster_level_2_text_4) + " ", R.color.orange);
        SpannableString level2Text5 = SpanHelper.createColoredText(this, getString(R.string.tipster_level_2_text_5), R.color.purple);
        builderLevel2.append(level2Text1);
        builderLevel2.append(level2Text2);
        builderLevel2.append(level2Text3);
        builderLevel2.append(level2Text4);
        builderLevel2.append(level2Text5);
        tv_premium_tipster_level_2.setText(builderLevel2);

        SpannableStringBuilder builderLevel3 = new SpannableStringBuilder();
        SpannableString level3Text1 = SpanHelper.createColoredText(this, getString(R.string.tipster_level_3_text_1) + " ", R.color.purple);
        SpannableString level3Text2 = SpanHelper.createColoredText(this, getString(R.string.tipster_level_3_text_2) + " ", R.color.orange);
        SpannableString level3Text3 = SpanHelper.createColoredText(this, getString(R.string.tipster_level_3_text_3) + " ", R.color.purple);
        SpannableString level3Text4 = SpanHelper.createColoredText(this, getString(R.string.tipster_level_3_text_4) + " ", R.color.orange);
        SpannableString level3Text5 = SpanHelper.createColoredText(this, getString(R.string.tipster_level_3_text_5) + " ", R.color.purple);
        SpannableString level3Text6 = SpanHelper.createColoredText(this, getString(R.string.tipster_level_3_text_6), R.color.orange);
        SpannableString level3Text7 = SpanHelper.createColoredText(this, getString(R.string.tipster_level_3_text_7) + " ", R.color.purple);
        SpannableString level3Text8 = SpanHelper.createColoredText(this, getString(R.string.tipster_level_3_text_8), R.color.orange);
        builderLevel3.append(level3Text1);
        builderLevel3.append(level3Text2);
        builderLevel3.append(level3Text3);
        builderLevel3.append(level3Text4);
        builderLevel3.append(level3Text5);
        builderLevel3.append(level3Text6);
        builderLevel3.append(level3Text7);
        builderLevel3.append(level3Text8);
        tv_premium_tipster_level_3.setText(builderLevel3);
    }

    /**
     * Rebuilds tvPremium_1 as three spans: the first part is white and chosen by alreadyPremium,
     * the second is orange, and the third is white. It runs on every showBecomePremium, so the
     * text follows the current premium state.
     */
    public void applyPremiumTexts() {

        applyPremiumTitleTypeface();

        SpannableStringBuilder builderOadjage = new SpannableStringBuilder();
        SpannableStringBuilder builderOtext = new SpannableStringBuilder();
        SpannableStringBuilder builderStext = new SpannableStringBuilder();
        SpannableStringBuilder psb1 = new SpannableStringBuilder();
        SpannableStringBuilder psb2 = new SpannableStringBuilder();

        SpannableString premium_oadjage;
        if (alreadyPremium) {
            premium_oadjage = new SpannableString(getString(R.string.premium_become_premium_1_already) + " ");
        } else {
            premium_oadjage = new SpannableString(getString(R.string.premium_become_premium_1) + " ");
        }

        SpannableString premium_otext = new SpannableString(getString(R.string.premium_become_premium_2) + " ");
        SpannableString premium_stext = new SpannableString(getString(R.string.premium_become_premium_3));

        premium_oadjage.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0,
                premium_oadjage.length(), 0);

        premium_otext.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, premium_otext.length(),
                0);

        premium_stext.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, premium_stext.length(), 0);

        builderOadjage.append(premium_oadjage);
        builderOadjage.append(premium_otext);
        builderOadjage.append(premium_stext);

        tvPremium_1.setText(builderOadjage, TextView.BufferType.SPANNABLE);

    }

    /**
     * Shows only the offer panel, hiding rlPremiumPopup and the help, already-premium and
     * must-be-premium panels, refreshes its text, and restarts the row animations.
     */
    public void showBecomePremium() {

        needsClose2 = false;
        applyPremiumTexts();

        rlPremiumPopup.setVisibility(View.GONE);
        rlMustBePremium.setVisibility(View.GONE);
        btnBecomePremium.setVisibility(View.VISIBLE);
        rlAlreadyPremium.setVisibility(View.GONE);
        rlHelpPremium.setVisibility(View.GONE);

        startBecomePremiumAnimations();

    }

    /**
     * After a successful purchase, clearing the refresh date forces fetchTipster to call the
     * server instead of showing the old cached reply. The levels popup is hidden first so that it
     * does not cover the refreshed panel.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 100) {

            if (resultCode == RESULT_OK) {

                clearCachedTipster(new AppDatabase(this));
                btnMustBePremiumLevels.setVisibility(View.GONE);
                fetchTipster();

            }
        }
    }

    /**
     * Closes one layer per press, checked in this order: levels popup, an offer or premium view
     * opened from help (back to the help panel), the rlHelp overlay, then the help panel with its
     * popup. The activity finishes only when none of these applies.
     */
    @Override
    public void onBackPressed() {

        if (btnMustBePremiumLevels.getVisibility() == View.VISIBLE) {

            btnMustBePremiumLevels.setVisibility(View.GONE);
            return;

        } else if (!needsClose2) {

            // Returning to rlHelpPremium keeps the user in the help flow that opened the offer,
            // rather than closing the whole activity.
            if (becomePremiumOpened) {
                rlHelpPremium.setVisibility(View.VISIBLE);
                btnBecomePremium.setVisibility(View.GONE);
                rlAlreadyPremium.setVisibility(View.GONE);
                becomePremiumOpened = false;
                return;
            }

            if (premiumInfoOpened) {
                rlHelpPremium.setVisibility(View.VISIBLE);
                rlAlreadyPremium.setVisibility(View.GONE);
                btnBecomePremium.setVisibility(View.GONE);
                premiumInfoOpened = false;
                return;
            }

            if (rlHelp.getVisibility() == View.VISIBLE) {

                // For a non-premium user with the offer showing above rlHelp, the offer and popup
                // close first and rlHelp stays until the next press.
                if (!isPremium && btnBecomePremium.getVisibility() == View.VISIBLE) {
                    btnBecomePremium.setVisibility(View.GONE);
                    rlPremiumPopup.setVisibility(View.GONE);
                    return;
                }

                rlHelp.setVisibility(View.GONE);

                return;
            }

            if (rlHelpPremium.getVisibility() == View.VISIBLE && rlPremiumPopup.getVisibility() == View.VISIBLE) {

                rlHelpPremium.setVisibility(View.GONE);
                rlPremiumPopup.setVisibility(View.GONE);
                return;

            }
        }

        // Reached when no layer was open, or whenever needsClose2 is true.
        super.onBackPressed();
    }

    /**
     * Plays the click sound and dispatches by view id. Registered views that no branch matches,
     * such as lyBecomePremiumTop or lyHelpContent, do nothing when tapped.
     */
    @Override
    public void onClick(View v) {

        // Tapping anywhere on the offer panel itself, or on its later or confirm buttons, acts
        // like the back key.
        if (v.getId() == btnLater.getId() || v.getId() == btnLaterClose.getId() || v.getId() == btnOkReal.getId() || v.getId() == btnBecomePremium.getId()) {

            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            onBackPressed();

        } else if (v.getId() == btnOk24.getId() || v.getId() == btnOk24Close.getId() || v.getId() == btnOk24PremiumLevels.getId()) {

            // The 24-hour product id, shared by the three buttons of that kind in the offer
            // panels.
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            startPurchase("premium_24");

        } else if (v.getId() == btnOk.getId() || v.getId() == btnOkClose.getId() || v.getId() == btnOkPremiumLevels.getId()) {

            // The monthly subscription id, shared by the three standard OK buttons.
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            startPurchase("monthly_subscription");

        } else if (v.getId() == btnOkHelp.getId()) {

            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            onBackPressed();

        } else if (v.getId() == btnOkAlready.getId()) {

            // Resets the result to RESULT_CANCELED, even after an error "0" reply had set
            // RESULT_OK, before going back.
            setResult(RESULT_CANCELED);

            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            onBackPressed();
        } else if (v.getId() == lyUnsubscribeBecomePremium.getId()) {

            // Opens the confirmation popup in accept-only mode with the unsubscribe text; this
            // activity does not wait for a result from it.
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            Intent intent = new Intent(getApplicationContext(), ConfirmLightBluePopupActivity.class);
            intent.putExtra("ONLY_ACCEPT", true);
            intent.putExtra("premiumSubscription", true);
            intent.putExtra("text", getString(R.string.premium_unsubscribe_text));
            startActivity(intent);

        } else if (v.getId() == btnInfoHelpPremium.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);

            // Sets the flag that makes the next back press return to the help panel, and opens the
            // view that matches isPremium.
            if (isPremium) {
                premiumInfoOpened = true;
                becomePremiumOpened = false;
                showPremiumContent();
            } else {
                premiumInfoOpened = false;
                becomePremiumOpened = true;
                showBecomePremium();
            }
        } else if (v.getId() == btnMoreInfo.getId()) {
            // Opens the offer without setting becomePremiumOpened, so back will not return to the
            // help panel from here.
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);

            showBecomePremium();
        } else if (v.getId() == rlHelp.getId() || v.getId() == btnOkHelpOdds.getId()) {

            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            onBackPressed();

        } else if (v.getId() == btnMoreInfoTipster.getId()) {

            // Both info buttons behave the same: they hide the rlHelp overlay and show the help
            // levels popup.
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            rlHelp.setVisibility(View.GONE);
            showHelpPopup(false);

        } else if (v.getId() == btnMoreInfoTipsterNoPremium.getId()) {

            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            rlHelp.setVisibility(View.GONE);
            showHelpPopup(false);

        } else if (v.getId() == btnOkPointsPopup.getId()) {

            // Hides the points popup without a sound, unlike the other buttons.
            rlPointsPopup.setVisibility(View.GONE);

        } else if (v.getId() == btnMustBePremiumLevels.getId() || v.getId() == btnLaterPremiumLevels.getId()) {

            // Tapping the levels popup itself or its later button just hides it.
            btnMustBePremiumLevels.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Only clears the stored refresh dates, for callCode and for "tipster_null"; the cached reply
     * stays. With the date gone, isRefreshDue returns true, so the next fetchTipster calls the
     * server.
     */
    public void clearCachedTipster(AppDatabase appDatabase) {

        appDatabase.saveUrlDate(callCode, null);
        appDatabase.saveUrlDate("tipster_null", null);
    }

    private void showNotAvailable() {
    }
}
