/*
 * Shows a follower-token balance and a dated history of token purchases, consumptions and prizes,
 * either for the current user or, when a userID extra is passed in, for that other user. onCreate
 * wires the views and calls loadHistoric, which applies stored JSON from AppDatabase, requests
 * fresh JSON through Volley, or does both. Every load path ends in applyServerData, which rebuilds
 * the shared historicEntries list, sorts it, computes running balances and refreshes the adapter.
 * The purchase button buys tokens in the user's own view and gifts tokens in another user's view;
 * both go through child activities whose results come back in onActivityResult. An expiry time
 * stored per cache key decides when the server is asked again, and a purchase or gift clears that
 * time so the next load fetches again.
 */
package com.zalbetec.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbetec.R;
import com.zalbetec.activities.popup.confirm.ConfirmGiftActivity;
import com.zalbetec.activities.popup.confirm.ConfirmLightBluePopupActivity;
import com.zalbetec.activities.popup.faq.InfoActivity;
import com.zalbetec.activities.premium.PurchasesActivity;

import app.matches2.MatchDateComparator;
import app.matches2.MatchItem;
import app.matches2.ResultItem;
import app.matches2.TokenHistoryItem;

import adapters.DuelPointsAdapter;

import app.limits.AppUrls;

import app.db.AppDatabase;

import app.util.BitmapUtils;
import app.util.CodeLabel;
import app.util.DateUtils2;
import app.util.SoundPlayer;
import app.util.TeamNames;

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

public class FollowerTokensHistoricActivity extends Activity implements View.OnClickListener {
    /**
     * Holds the last parsed JSON from the cache or the server; both response listeners reassign
     * it.
     */
    private JSONObject dataJson;
    /**
     * Key under which the response JSON and its expiry time are stored; loadHistoric sets it
     * before any other method reads it, and it is per viewed user so two users' histories never
     * share an entry.
     */
    private String cacheKey;
    /**
     * Created lazily by the first request and torn down in onDestroy, after which the next request
     * would build a new queue.
     */
    private RequestQueue requestQueue;
    private ListView historicList;
    private Button backButton;
    private Button infoButton;
    private Button purchaseButton;
    private DuelPointsAdapter historicAdapter;
    /**
     * Backs the adapter directly, so every change must be followed by notifyDataSetChanged; it
     * mixes ResultItem and TokenHistoryItem entries.
     */
    private ArrayList<MatchItem> historicEntries;
    private TextView tokensTotalText;
    private ImageView tokensImage;
    private ImageView spiderTokensImage;
    private RelativeLayout noHistoricLayout;
    /**
     * Null means the user's own history; otherwise it is the id of the user passed in the
     * launching intent.
     */
    private String userId = null;
    /**
     * Amount to gift: set from the confirmation result, and reset to 0 before the popup opens and
     * after each parsed gift response.
     */
    private int giftAmount = 0;
    /**
     * Current balance, overwritten from server JSON or a purchase result and used as the starting
     * point for running balances.
     */
    private int followerTokens;

    /**
     * Launches the one-button tutorial popup with four localized texts and flags for enter and
     * exit animations.
     */
    private void showTokensAnimationPopup() {
        Intent intent = new Intent(this.getApplicationContext(), ConfirmLightBluePopupActivity.class);
        intent.putExtra("ONLY_ACCEPT", true);
        intent.putExtra("title", getString(R.string.popup_anim_tokens_1));
        intent.putExtra("text", getString(R.string.popup_anim_tokens_2));
        intent.putExtra("textExtra", getString(R.string.popup_anim_tokens_3));
        intent.putExtra("text2", getString(R.string.popup_anim_tokens_4));
        intent.putExtra("animation", true);
        intent.putExtra("animationExit", true);
        startActivity(intent);
    }

    /**
     * A balance of exactly zero gets a grey circle plus the spider image; any other value,
     * negative included, takes the green branch.
     */
    private void updateTokensView() {
        int tokens = followerTokens;
        this.tokensTotalText.setText(Integer.toString(tokens));

        if (tokens == 0) {
            this.tokensImage.setImageResource(R.drawable.button_style_circle_grey);
            this.spiderTokensImage.setVisibility(View.VISIBLE);
        } else {
            this.tokensImage.setImageResource(R.drawable.button_style_ok_green);
            this.spiderTokensImage.setVisibility(View.GONE);
        }
    }

    /**
     * Its result arrives under request code 100 and is handled by onPurchaseResult.
     */
    private void openPurchase() {
        Intent intent = new Intent(this, PurchasesActivity.class);
        intent.putExtra("purchaseItemID", "10_tokens");
        startActivityForResult(intent, 100);
    }

    /**
     * Posts a gift of giftAmount tokens to the viewed user, and on success reloads the history
     * from the server.
     */
    private void giftTokens() {
        final AppDatabase db = new AppDatabase(this);
        final String[] codes = db.getUserIdAndToken();
        int amount = this.giftAmount;
        // A zero amount, including the default when the confirmation returned no amount, is
        // refused locally and no request is sent.
        if (amount == 0) {
            Toast.makeText(this, "No se pueden regalar 0 tokens", Toast.LENGTH_SHORT).show();
            return;
        }

        // codes[0] and codes[1] from getUserIdAndToken are appended as path segments, for example
        // base + "7/abc".
        String Url = AppUrls.getBuyTokensAsGiftUrl() + codes[0] + "/" + codes[1];
        if (this.requestQueue == null) {
            this.requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    dataJson = new JSONObject(response);
                    String error = dataJson.getString("error");

                    // The server reports its outcome in the error field; codes other than 0, 4, 5
                    // and 6 show no toast but still reset the amount.
                    if (error.equals("0")) {
                        Toast.makeText(FollowerTokensHistoricActivity.this, "Regalo de " + FollowerTokensHistoricActivity.this.giftAmount + " tokens correcto.", Toast.LENGTH_SHORT).show();
                        // loadHistoric(false) goes to the server (the cleared expiry is written
                        // later, on a background task); the cached JSON is not applied.
                        clearCacheEntry(db, cacheKey);
                        loadHistoric(false);
                    } else if (error.equals("4")) {
                        Toast.makeText(FollowerTokensHistoricActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    } else if (error.equals("5")) {
                        Toast.makeText(FollowerTokensHistoricActivity.this, "Error al regalar tokens", Toast.LENGTH_LONG).show();
                    } else if (error.equals("6")) {
                        Toast.makeText(FollowerTokensHistoricActivity.this, "No se puede regalar 0 tokens", Toast.LENGTH_SHORT).show();
                    }

                    giftAmount = 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                    giftAmount = 0;
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        // getParams runs when Volley sends the request, so it reads giftAmount at that moment; the
        // field keeps its value until a response is parsed.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("userID", FollowerTokensHistoricActivity.this.userId);
                params.put("followerTokens", Integer.toString(giftAmount));
                return params;
            }
        };

        stringRequest.setShouldCache(false);
        // Waits up to 120 seconds with no retries, so a POST that times out is not sent twice.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));

        // Clearing Volley's response cache, together with disabling caching on the request, makes
        // each send reach the server.
        this.requestQueue.getCache().clear();
        this.requestQueue.add(stringRequest);
    }

    /**
     * The tutorial shows only once, because the stored count is raised to 1 before the popup is
     * posted, so later launches skip it.
     */
    private void showTutorialIfNeeded() {
        AppDatabase db = new AppDatabase(this);
        if (db.getStoredTrick("tokensTutorial") < 1) {
            db.saveTrickCount(1, "tokensTutorial");
            // The Handler binds to the current thread's looper, so the popup starts after the
            // current work, here onCreate, has finished rather than from inside it.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                public void run() {
                    showTokensAnimationPopup();
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * With useCache true, stored JSON is applied first. A fresh cache entry that applies cleanly
     * means no request at all; otherwise a request follows.
     */
    private void loadHistoric(boolean useCache) {
        final AppDatabase db = new AppDatabase(this);
        final String[] codes = db.getUserIdAndToken();
        boolean executeRequest = false;
        boolean calledServer = false;

        // The key is per viewed user: userId "42" gives "followerTokens42", while the own history
        // uses the bare key.
        if (this.userId == null) {
            this.cacheKey = "followerTokens";
        } else {
            this.cacheKey = "followerTokens" + this.userId;
        }

        CodeLabel cacheEntry = db.getCall(this.cacheKey);
        if (cacheEntry != null) {
            Log.e("HasTo", "Not calling server duel");
            cacheEntry.getCode();
            if (useCache) {
                String cachedData = cacheEntry.getLabel();
                if (cachedData != null) {
                    try {
                        dataJson = new JSONObject(cachedData);
                        applyServerData(dataJson);
                        // Set only after the stored JSON parses and is applied; a parse failure
                        // leaves it false, so the server is asked.
                        calledServer = true;
                    } catch (JSONException ignored) {
                    }
                }
            }
        }

        // Requests when the stored expiry time is missing or past, or when no usable cached JSON
        // was applied: always for a reload with useCache false.
        if (isCacheExpired(db, this.cacheKey) || !calledServer) {
            executeRequest = true;
        }

        if (!executeRequest) {
            return;
        }

        Log.e("HasTo", "Calling server DUEL data");
        // The new expiry is written before the request is sent, so a failing request still
        // suppresses further requests until that time passes.
        scheduleCacheExpiry(db, this.cacheKey);
        String Url;
        // The own history uses a plain GET; another user's history uses a different endpoint and
        // POSTs that user's id.
        if (this.userId == null) {
            Url = AppUrls.getTokensHistoricUrl() + codes[0] + "/" + codes[1];
        } else {
            Url = AppUrls.getTokensHistoricRestrictedUrl() + codes[0] + "/" + codes[1];
        }

        if (this.requestQueue == null) {
            this.requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    dataJson = new JSONObject(response);
                    // applyServerData clears the list first, so applying a response after cached
                    // data replaces entries rather than duplicating them; the JSON is then stored
                    // under the same key for later cached loads.
                    applyServerData(dataJson);
                    db.saveCall(cacheKey, 0, dataJson.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
        StringRequest stringRequest;

        if (this.userId == null) {
            stringRequest = new StringRequest(Request.Method.GET, Url, responseListener, errorListener);
        } else {
            stringRequest = new StringRequest(Request.Method.POST, Url, responseListener, errorListener) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("userID", FollowerTokensHistoricActivity.this.userId);
                    return params;
                }
            };
        }

        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0f));

        this.requestQueue.getCache().clear();
        this.requestQueue.add(stringRequest);
    }

    /**
     * Resets the amount so an earlier value cannot be gifted, then opens the confirmation screen,
     * whose result arrives under request code 101.
     */
    private void openGiftConfirm() {
        Intent intent = new Intent(this, ConfirmGiftActivity.class);
        this.giftAmount = 0;
        startActivityForResult(intent, 101);
    }

    /**
     * A missing stored date counts as expired, so a cleared entry always leads to a request.
     */
    private boolean isCacheExpired(AppDatabase db, String cacheKey) {
        Date storedDate = db.getUrlDate(cacheKey);
        Date now = new Date();

        return storedDate == null || now.after(storedDate);
    }

    private void sortHistoric() {
        // distributeTokens walks balances in this order.
        Collections.sort(this.historicEntries, new MatchDateComparator());
    }

    /**
     * Each section is parsed in its own try, so a missing or malformed key drops only that
     * section; consumption and prizes share one parser.
     */
    private void parseHistoricJson(JSONObject dataJson) {
        try {
            parsePurchases(new JSONArray(dataJson.getString("followerTokensPurchases")));
        } catch (JSONException ignored) {
        }

        try {
            parsePorraEntries(new JSONArray(dataJson.getString("followerTokensConsumption")));
        } catch (JSONException ignored) {
        }

        try {
            parsePorraEntries(new JSONArray(dataJson.getString("followerTokensPrizes")));
        } catch (JSONException ignored) {
        }
    }

    /**
     * Turns each entry with a porraID object into a ResultItem; an entry without porraID or date
     * is skipped by the inner catch without stopping the loop.
     */
    private void parsePorraEntries(JSONArray array) {
        try {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject jsonObject = array.getJSONObject(i);
                    JSONObject porraJson = jsonObject.getJSONObject("porraID");
                    int localId = -1;
                    int visitorId = -1;
                    String localName = null;
                    String visitorName = null;
                    String matchId = "";
                    String state = "Proxima";
                    String categoryId = "";
                    String leagueId = "";

                    // categoryID and leagueID share a try, so if leagueID is missing the category
                    // already read is kept and the league stays empty.
                    try {
                        categoryId = porraJson.getString("categoryID");
                        leagueId = porraJson.getString("leagueID");
                    } catch (JSONException ignored) {
                    }

                    try {
                        matchId = porraJson.getString("matchID");
                    } catch (JSONException ignored) {
                    }

                    try {
                        state = porraJson.getString("state");
                    } catch (JSONException ignored) {
                    }

                    // The visitor id is only read when the local id is present
                    try {
                        localId = porraJson.getInt("localID");
                        visitorId = porraJson.getInt("visitorID");
                    } catch (JSONException ignored) {
                    }

                    // Names are resolved only when both raw names exist; otherwise both stay null.
                    try {
                        String local = porraJson.getString("localName");
                        String visitor = porraJson.getString("visitorName");
                        localName = TeamNames.getTeamName(this, local, localId);
                        visitorName = TeamNames.getTeamName(this, visitor, visitorId);
                    } catch (JSONException ignored) {
                    }

                    // The date is required: a missing value throws and skips the whole entry.
                    Date date = DateUtils2.parseDate(jsonObject.getString("date"));
                    String label = DateUtils2.formatTimeOrDayMonth(this, date);
                    int sequence = 0;

                    // The sequence comes from points, otherwise from the negated number of users
                    // (3 users give -3), otherwise it stays 0.
                    try {
                        sequence = jsonObject.getInt("points");
                    } catch (JSONException e4) {
                        try {
                            JSONArray users = jsonObject.getJSONArray("users");
                            sequence = users.length() * -1;
                        } catch (JSONException e5) {
                        }
                    }

                    ResultItem resultItem = new ResultItem();
                    resultItem.setLocalName(localName);
                    resultItem.setVisitorName(visitorName);
                    resultItem.setLocalId(localId);
                    resultItem.setVisitorId(visitorId);
                    resultItem.setCategoryId(categoryId);
                    resultItem.setLeagueId(leagueId);
                    resultItem.setMatchId(matchId);
                    // Only entries whose state is exactly Finalizada are clickable; the default
                    // Proxima is not.
                    resultItem.setClickable(state.equals("Finalizada"));
                    resultItem.setDate(date);
                    resultItem.setLabel(label);
                    resultItem.setSequence(sequence);
                    this.historicEntries.add(resultItem);
                } catch (JSONException ignored) {
                }
            }
        } catch (Exception e) {
            Log.e("Exception", "e1 : " + e);
        }
    }

    /**
     * Turns consumed purchase records into TokenHistoryItem entries, keeping only those with a
     * non-zero sequence.
     */
    private void parsePurchases(JSONArray array) {
        try {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject jsonObject = array.getJSONObject(i);
                    String token = null;
                    try {
                        token = jsonObject.getString("productID");
                    } catch (JSONException ignored) {
                    }
                    // consumed defaults to true, so records without the flag are listed and only
                    // those explicitly false are skipped.
                    boolean consumed = true;
                    try {
                        consumed = jsonObject.getBoolean("consumed");
                    } catch (JSONException ignored) {
                    }
                    if (consumed) {
                        Date date = DateUtils2.parseDate(jsonObject.getString("date"));
                        String label = DateUtils2.formatTimeOrDayMonth(this, date);
                        int sequence = 0;
                        byte productIndex = -1;
                        // The switch on hashCode followed by equals maps each known product id to
                        // an index, with the equals check rejecting other strings that share a
                        // hash; an unmatched id keeps -1.
                        if (token != null) {
                            switch (token.hashCode()) {
                                case -1103805915:
                                    if (token.equals("token_10")) {
                                        productIndex = 0;
                                        break;
                                    }
                                    break;
                                case -492338446:
                                    if (token.equals("10_DuelTokens")) {
                                        productIndex = 2;
                                        break;
                                    }
                                    break;
                                case 1224879034:
                                    if (token.equals("10_tokens")) {
                                        productIndex = 1;
                                        break;
                                    }
                                    break;
                                case 101104566:
                                    if (token.equals("token_gift")) {
                                        productIndex = 3;
                                        break;
                                    }
                                    break;
                            }
                            // The three ten-token products always count as 10 whatever points
                            // says; token_gift and unknown ids take points, or 0 when it is
                            // absent.
                            switch (productIndex) {
                                case 0:
                                case 1:
                                case 2:
                                    sequence = 10;
                                    break;
                                default:
                                    try {
                                        sequence = jsonObject.getInt("points");
                                    } catch (JSONException ignored) {
                                    }
                                    break;
                            }
                        }

                        // A null product id leaves the sequence at 0, so such records are dropped
                        // along with zero-point ones.
                        if (sequence != 0) {
                            TokenHistoryItem tokenHistoryItem = new TokenHistoryItem();
                            tokenHistoryItem.setToken(token);
                            tokenHistoryItem.setDate(date);
                            tokenHistoryItem.setLabel(label);
                            tokenHistoryItem.setSequence(sequence);
                            this.historicEntries.add(tokenHistoryItem);
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
        } catch (Exception e) {
            Log.e("Exception", "e1 : " + e);
        }
    }

    /**
     * Rebuilds the whole screen from one JSON object; clearing the list first means repeated calls
     * never pile up entries.
     */
    private void applyServerData(JSONObject jsonObject) {
        this.historicEntries.clear();
        try {
            // A missing followerTokens keeps the previous balance.
            this.followerTokens = jsonObject.getInt("followerTokens");
        } catch (JSONException ignored) {
        }

        // The balance goes back to the caller under data with result code -1, the value of
        // RESULT_OK, and is refreshed on every apply.
        Intent intent = new Intent();
        intent.putExtra("data", this.followerTokens);
        setResult(-1, intent);

        updateTokensView();
        parseHistoricJson(jsonObject);
        sortHistoric();
        distributeTokens();
        this.historicAdapter.notifyDataSetChanged();

        // The empty layout replaces the list only when there are no entries and the balance is
        // zero; a non-zero balance with no history still shows the empty list.
        if (this.historicEntries.size() == 0 && this.followerTokens == 0) {
            this.historicList.setVisibility(View.GONE);
            this.noHistoricLayout.setVisibility(View.VISIBLE);
        } else {
            this.historicList.setVisibility(View.VISIBLE);
            this.noHistoricLayout.setVisibility(View.GONE);
        }
    }

    /**
     * On success it shows the balance from the followerTokens extra and clears the expiry so the
     * next load fetches again; until then a local +10 entry stands in for the server's record.
     */
    private void onPurchaseResult(int resultCode, Intent data) {
        if (data != null) {
            // -1 is RESULT_OK; a null intent shows nothing at all.
            if (resultCode == -1) {
                this.followerTokens = data.getIntExtra("followerTokens", this.followerTokens);
                updateTokensView();
                final AppDatabase db = new AppDatabase(this);
                clearCacheEntry(db, this.cacheKey);
                Date date = new Date();
                String label = DateUtils2.formatTimeOrDayMonth(this, date);
                TokenHistoryItem tokenHistoryItem = new TokenHistoryItem();
                tokenHistoryItem.setToken("10_tokens");
                tokenHistoryItem.setDate(date);
                tokenHistoryItem.setLabel(label);
                tokenHistoryItem.setSequence(10);
                this.historicEntries.add(tokenHistoryItem);
                sortHistoric();
                this.historicAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, getString(R.string.error_default), 0).show();
            }

        }
    }

    /**
     * The matrix sets red to R+G+B, zeroes green and blue, and scales alpha by 0.65, so a pixel
     * (40, 50, 60, 255) becomes about (150, 0, 0, 166), with sums above 255 clamped.
     */
    private void applyBackgroundFilter() {
        ImageView back = (ImageView) findViewById(R.id.imBg);

        Drawable backgroundImage = new BitmapDrawable(getResources(), BitmapUtils.decodeResource(getResources(), R.drawable.main_bg_green_circle_to_black_from_top));
        ColorMatrix matrix = new ColorMatrix(new float[]{
                1, 1, 1, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 0.65f, 0
        });
        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
        backgroundImage.setColorFilter(cf);
        back.setBackground(backgroundImage);
    }

    // Gives each entry the token balance it had, walking back from the current total
    private void distributeTokens() {
        // With a balance of 25 and sequences 10 then -3 in list order, the ranks become 25, 15 and
        // 18.
        int tokens = this.followerTokens;
        for (MatchItem matchItem : this.historicEntries) {
            matchItem.setRank(tokens);
            tokens -= matchItem.getSequence();
        }
    }

    /**
     * Stores the next allowed request time: now plus the configured repCallFollowerTokensHistoric
     * delay, which this code adds as seconds.
     */
    private void scheduleCacheExpiry(AppDatabase db, String cacheKey) {
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);

        calendar.add(Calendar.SECOND, db.getCallDelayMinutes("repCallFollowerTokensHistoric"));
        db.saveUrlDate(cacheKey, calendar.getTime());
    }

    private void openInfo() {
        Intent intent = new Intent(this.getApplicationContext(), InfoActivity.class);
        intent.putExtra("followerTokens", true);
        startActivity(intent);
    }

    /**
     * A null date makes isCacheExpired return true for this key, forcing the next load to make a
     * request.
     */
    public void clearCacheEntry(AppDatabase db, String cacheKey) {
        db.saveUrlDate(cacheKey, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 100 is the purchase screen; 101 is the gift confirmation, acted on only for
        // result code 1.
        if (requestCode == 100) {
            onPurchaseResult(resultCode, intent);
        } else if (requestCode == 101 && resultCode == 1) {
            // A result without the amount extra gives 0, which giftTokens refuses.
            this.giftAmount = intent.getIntExtra("followerTokens", 0);
            giftTokens();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == (this.backButton.getId())) {
            SoundPlayer.playSound(this, R.raw.popup_out);
            onBackPressed();
        } else if (id == (this.infoButton.getId())) {
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            openInfo();
        } else if (id == (this.purchaseButton.getId())) {
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            // The same button buys tokens on the own history and gifts them when viewing another
            // user.
            if (this.userId == null) {
                openPurchase();
            } else {
                openGiftConfirm();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must be called before setContentView, and activity transitions exist only
        // from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        }

        setContentView(R.layout.activity_follower_token_historic);

        applyBackgroundFilter();

        this.infoButton = (Button) findViewById(R.id.btnInfo);
        this.backButton = (Button) findViewById(R.id.btnBack);
        this.purchaseButton = (Button) findViewById(R.id.btnPurchase);
        this.backButton.setOnClickListener(this);
        this.infoButton.setOnClickListener(this);
        this.purchaseButton.setOnClickListener(this);

        this.historicList = (ListView) findViewById(R.id.lvHistoric);

        this.tokensTotalText = (TextView) findViewById(R.id.tvTokensTotal);
        this.tokensImage = (ImageView) findViewById(R.id.imTokens);
        this.spiderTokensImage = (ImageView) findViewById(R.id.imSpiderTokens);
        this.spiderTokensImage.setVisibility(View.GONE);
        this.noHistoricLayout = (RelativeLayout) findViewById(R.id.rlNoHistoric);
        this.noHistoricLayout.setVisibility(View.GONE);

        // The list must exist before the adapter and loadHistoric use it.
        this.historicEntries = new ArrayList<>();
        this.historicAdapter = new DuelPointsAdapter(this, this.historicEntries);
        this.historicList.setAdapter(this.historicAdapter);

        Intent intent = getIntent();
        // userID has to be read before loadHistoric runs, because it picks the cache key, the
        // endpoint and the request method.
        if (intent.hasExtra("userID")) {
            this.userId = intent.getStringExtra("userID");
        }

        if (this.userId != null) {
            this.purchaseButton.setBackgroundResource(R.drawable.button_style_add);
        }

        // useCache true lets a stored response fill the screen at once.
        loadHistoric(true);
        showTutorialIfNeeded();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The last filter matches every request, so all pending requests are cancelled before the
        // queue stops and is dropped.
        if (this.requestQueue != null) {
            this.requestQueue.cancelAll(this.getApplicationContext());
            this.requestQueue.cancelAll(this);
            this.requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            this.requestQueue.stop();
            this.requestQueue = null;
            Log.e("Memory", "Queue stopped");
        }
    }
}
