/*
 * Shows the player's duel lists, split into an ongoing tab, an ended tab and a points tab, and
 * lets the player start random duels, rematches, the points store and the stats screen.
 * refreshDuels either shows the cached "duels" response from AppDatabase or posts to the server.
 * In both cases parseDuels and parsePoints turn the JSON into Duel objects, badges, points and the
 * tab shown. Opponent avatars are then loaded one at a time through avatarQueue, where each
 * onAvatarLoaded call starts the next loadNextAvatar. A local broadcast receiver and
 * onActivityResult feed outside events back into the same refresh path. A stored "duel_list" date
 * sets the earliest moment the server may be asked again; cleared means ask now.
 */
package com.zalbetec.activities.strategoal;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Fade;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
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
import com.zalbetec.activities.popup.DuelPointsStoreActivity;
import com.zalbetec.activities.popup.confirm.ConfirmLightBluePopupActivity;
import com.zalbetec.activities.popup.faq.InfoActivity;
import com.zalbetec.activities.stats.StatsDuelsActivity;
import com.zalbetec.common.AvatarBackground;
import com.zalbetec.utilities.GoalApplication;
import com.zalbetec.utilities.customlayouts.GoalBaseFragmentActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveActivity;
import com.zalbetec.utilities.customlayouts.LoadingDialog;

import duel.list.DuelListAdapter;
import app.limits.AppUrls;
import app.limits.AvatarImage;
import app.model2.Duel;
import app.fragments.PointsHistoryFragment;
import app.model.Avatar2;
import app.profile.FacebookProfileLoader;
import app.db.AppDatabase;
import app.util.AvatarPicker;
import app.util.BitmapCache;
import app.util.BitmapUtils;
import app.util.CodeLabel;
import app.util.JsonUtils;
import app.util.NamedFlag;
import app.util.SoundPlayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StrategoalActivity extends GoalBaseFragmentActivity implements View.OnClickListener {

    /**
     * Cap on how many ended duels parseDuels keeps from one response; ongoing duels are never
     * capped.
     */
    private static int pageSize = 20;

    /**
     * Static and shared by all instances: false from onCreate and onResume until onPause sets it
     * true.
     */
    public static Boolean paused = true;

	/**
	 * Share jobs sent one at a time by sendNextFacebookPost. facebookQueueFlag picks which queue
	 * it drains: the pending queue while true, this one while false.
	 */
	ConcurrentLinkedQueue<NamedFlag> facebookQueue;
	ConcurrentLinkedQueue<NamedFlag> facebookPendingQueue;
    private AtomicBoolean facebookQueueFlag = new AtomicBoolean(true);
	ConcurrentLinkedQueue<Duel> avatarQueue;

	/**
	 * Last duel-list JSON, from cache or server. saveDuelToCache and saveDuelPointsPurchase edit
	 * it and write it back under cacheKey.
	 */
	private JSONObject duelsData = null;

	private View selectedTab = null;

    private LinearLayout newDuelButton;

	private TextView onGoingBadge, endedBadge;
	private TextView pointsTotalText;

	private ListView onGoingList, endedList;

    private Button backButton;

    private ImageView infoIcon;

	private DuelListAdapter onGoingAdapter, endedAdapter;

	private ArrayList<Duel> onGoingDuels;
	private ArrayList<Duel> endedDuels;

    private String userId;

    private RelativeLayout duelsLayout, pointsEvolutionLayout, pointsLayout, newDuelLayout;
    private RelativeLayout noDuelsLayout;
    private RelativeLayout noEndedDuelsLayout;

    private RelativeLayout statsButton;

    private RelativeLayout newDuelTopContainer, backTopContainer;

	private RelativeLayout pointsTotalTopContainer;

	private ImageView pointsIcon;
	private ImageView spiderIcon;

	private RelativeLayout onGoingTab, endedTab, myPointsTab;

	private RequestQueue requestQueue;

	/**
	 * onGoingUnseen counts ongoing duels where it is the player's turn. endedUnseen counts ended
	 * duels that are not points matches. Both drive the tab badges.
	 */
	private int points, onGoingUnseen, endedUnseen;

    /**
     * pendingCount goes up when shareToFacebook is called with enabled false and down in
     * setAvatarForUser and onFacebookPostDone; both adapters refresh when it reaches zero.
     * pendingOtherCount counts calls with enabled true.
     */
    private AtomicInteger pendingCount, pendingOtherCount;

	private String userPhotoUrl = null;

	private String pendingShareId;

    /**
     * Database key under which the duel-list response is stored; refreshDuels sets it before any
     * read or write.
     */
    private String cacheKey;

	/**
	 * duelsByName maps an opponent id to every listed duel against that opponent. A loaded avatar
	 * or profile can then be applied to all of them at once.
	 */
	private HashMap<String, ArrayList<Duel>> duelsByName, duelsByKey;

	/**
	 * skipResumeRefresh is set just before popups whose return must not reload the list, and
	 * onResume clears it. callbackRequested makes finishWithResult return the points total to the
	 * caller.
	 */
	private boolean onGoingEmpty = false, endedEmpty = false, firstUse = false, firstUseDone = false, firstResume = true, skipResumeRefresh = false, callbackRequested = false;

    private boolean trickInfoShown = false;

    private RelativeLayout usePointsButton;

    private PointsHistoryFragment pointsFragment;

	private LoadingDialog loadingDialog;

    private Timer refreshTimer;

    private RelativeLayout infoButton;
    private ImageView onGoingAvatarBottom, endedAvatarBottom;
    private ArrayList<Integer> avatarIds;

    /**
     * avatarSlots is 5 minus the avatar queue length, floored at 0, when parseDuels ends. Each
     * loaded avatar adds one.
     */
    private int avatarWidth, avatarHeight, avatarSlots = 0;

    /**
     * Result kept so decrementUnseen can update "numNotSeen" and call setResult again. It stays
     * null until parseDuels has parsed a successful response.
     */
    private Intent resultIntent = null;
    private int resultCode = -1;

    private boolean receiverRegistered = false;
    private JSONObject userDetails = null;
    /**
     * pointsLocked stops parsePoints from overwriting points; premiumSubscription is still read
     * while it is set.
     */
    private boolean pointsLocked = false, premiumSubscription = false, newUser = false;

    /**
     * True only until the first onResume, so the first refresh may show cached data and later
     * refreshes go through the staleness check.
     */
    private boolean useCacheOnResume = true;

    private int newDuelsCount = 0;

    /**
     * When waitingDuelId equals the user's own id, requestNewDuel refuses to search for a new
     * random duel.
     */
    private String waitingDuelId = null, waitingUser = null, waitingNick = null;

    private boolean friendlyMatch = false;

    /**
     * Opponent of a pending rematch, saved by showRematchPopup and read by sendRematch after the
     * confirm popup returns.
     */
    private String rematchGameId = null, rematchUserId = null, rematchUserNick = null, rematchUserAvatar = null;

    /**
     * Set from the ended-tab badge or the seen-games call. While false, opening the ended tab asks
     * the server again through checkDuelAllowance.
     */
    private boolean duelRequestAllowed = false;

    private Handler animationHandler = new Handler();
    private Runnable animationRunnable;
    private Handler blinkHandler = new Handler();
    private Runnable blinkRunnable;
    private int blinkCount = 0;
    /**
     * Number of on-off blink cycles per run of blinkRunnable.
     */
    private int blinkLimit = 2;
    private boolean blinkState = false;

    /**
     * Makes the first startBlink run at once; every later run waits ten seconds.
     */
    private boolean animationFirstRun = true;

    /**
     * Listens for local broadcasts from the app's notification handling. It stays registered from
     * onCreate until releaseResources or finishWithResult unregisters it.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (!"NEW_NOTIFICATION_GOL".equals(intent.getAction())) return;
            try {
                JSONObject json = JsonUtils.bundleToJson(intent.getExtras());

                // Code 7 logs the user out and sends them to InitActivity with a cleared task.
                // Code 59 marks the duel list and both per-game cache dates of "gameID" as
                // expired, then forces a server refresh. Any other code is ignored.
                int code = intent.getIntExtra("CODE", 0);

                if (code == 7) {

                    Intent i = new Intent(getApplicationContext(), InitActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.putExtra("LOGOUT", true);

                    startActivity(i);
                    StrategoalActivity.this.finish();
                } else if(code == 59){
                    AppDatabase db = new AppDatabase(StrategoalActivity.this);
                    clearDuelListDate(db);

                    String gameID = json.getString("gameID");

                    // Both key spellings are cleared because per-game data may be stored under
                    // either one; a null date makes that entry count as expired.
                    db.saveUrlDate("duel" + gameID, null);
                    db.saveUrlDate("duel_" + gameID, null);

                    refreshDuels(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Copies a duel's current turn, acceptance, expiry, time-left, ended and sorted state into the
     * matching game of duelsData and writes the whole document back to the cache. When the next
     * cached load runs, it then shows the state the player last saw. If duel or duelsData is null,
     * nothing happens.
     */
    private void saveDuelToCache(Duel duel){
        if(duel != null){
            String gameID = duel.getId();

            if(duelsData != null){
                try {
                    JSONArray newGames = new JSONArray();
                    JSONArray games = duelsData.getJSONArray("games");
                    JSONObject gameObj, gameData;
                    for(int i = 0, count = games.length(); i < count; i++){
                        try {
                            gameObj = (JSONObject) games.get(i);
                            gameData = gameObj.getJSONObject("game");

                            // Entries that fail to parse are skipped one by one, so one broken
                            // game does not stop the others from being updated.
                            if (gameData.getString("_id").equals(gameID)) {
                                gameObj.put("myTurn", duel.isMyTurn());
                                gameObj.put("accepted", duel.isAccepted());
                                gameObj.put("expirationDateTurn", duel.getExpirationDate());
                                gameObj.put("timeLeftToPlayOther", duel.getTimeLeftToPlayOther());

                                gameData.put("ended", duel.isEnded());
                                gameData.put("userTwoSorted", duel.isUserTwoSorted());

                                gameObj.put("game", gameData);
                            }

                            newGames.put(gameObj);
                        } catch (JSONException e) {
                            continue;
                        }
                    }
                    // The matching game objects were edited in place, so the games array already
                    // holds the new values when it is stored again.
                    duelsData.put("games", games);

                    AppDatabase db = new AppDatabase(this);
                    db.saveCall("duels", 0, duelsData.toString());
                } catch (JSONException e) {
                }
            }
        }
    }

	/**
	 * Hides the loading dialog without failing when the activity is going away. On API 17 and
	 * later it dismisses unless the activity is destroyed; below 17 it dismisses only while
	 * finishing. Any exception from dismiss is swallowed.
	 */
	private void dismissLoading(){
		try{
		if(Build.VERSION.SDK_INT >= 17){
			if (!this.isDestroyed()){
				loadingDialog.dismiss();
			}
		} else if(this.isFinishing()){
			loadingDialog.dismiss();
		}
	}catch(Exception e){}
	}

    /**
     * Asks the server to find a random opponent. On success it opens the game it was given, or
     * reloads the list if no game came back. Server errors show a matching toast, and errors 1 to
     * 3 log the user out.
     */
    private void requestNewDuel() {
	    AppDatabase db = new AppDatabase(StrategoalActivity.this);
        final String[] userData = db.getUserIdAndToken();

        // Local guard against a second search while one is still waiting, checked before any
        // network request is made.
        String controlWaiting = waitingDuelId;
        if(controlWaiting != null && controlWaiting.equals(userData[0])){
            Toast.makeText(getApplicationContext(), getString(R.string.error_strategoal_already_waiting), Toast.LENGTH_SHORT).show();
            return;
        }

        // User id and token come from getUserIdAndToken as elements 0 and 1 and are appended as
        // path segments.
        String url = AppUrls.getFindRandomGameUrl() + userData[0] + "/" + userData[1];

		if(requestQueue == null){
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		}
        // Request a string response from the provided URL.
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

							AppDatabase db = new AppDatabase(StrategoalActivity.this);

                            // Clearing the list date makes the next refresh go to the server,
                            // because a new duel may now exist.
                            clearDuelListDate(db);

                            JSONObject json = new JSONObject(response);
                            String error = json.getString("error");

                            Log.e("JSON", json.toString());

                            // "0" means success; logout for 1 to 3, toasts for 6, 7 and 8, and the
                            // server's own message for any other code.
                            if(error.equals("0")){

                                String message = json.getString("message_es");

                                JSONObject game;
								String gameId;
								try{
									game = json.getJSONObject("game");

									gameId = game.getString("_id");
								}catch(JSONException e){
									// No game in the response: reload the list instead
									refreshDuels(false);
									return;
								}

								String userTwoId = null, userTwoAvatar = null, userTwoNick = null;
								try{
									userTwoId = game.getString("userID");
									userTwoAvatar = game.getString("userAvatar");
									userTwoNick = game.getString("userNick");
								}catch(JSONException e){
								}

								// The opponent fields stay null when the game has no opponent yet;
								// openGame passes them on as they are.
								openGame(gameId, userTwoId, userTwoAvatar, userTwoNick, false);

								clearDuelListDate(db);

                            }else if(error.equals("1") | error.equals("2") | error.equals("3")){
                                Intent i = new Intent(getApplicationContext(), InitActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.putExtra("LOGOUT", true);

                                startActivity(i);
                                StrategoalActivity.this.finish();
                            } else if(error.equals("6")) {
                                Toast.makeText(getApplicationContext(), getString(R.string.error_strategoal_already_waiting), Toast.LENGTH_SHORT).show();
                            } else if(error.equals("7")) {
                                Toast.makeText(getApplicationContext(), getString(R.string.error_strategoal_already_waiting), Toast.LENGTH_SHORT).show();
                            } else if(error.equals("8")){
                                Toast.makeText(getApplicationContext(), getString(R.string.error_strategoal_max_rated_duels), Toast.LENGTH_SHORT).show();
                            } else{
								String message = json.getString("message_es");
								Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
							}
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // Turning off Volley's response cache and clearing the queue cache before adding makes
        // every call reach the server.
        request.setShouldCache(false);

        // 120000 ms timeout with zero retries, so a slow search is sent only once.
        request.setRetryPolicy(new DefaultRetryPolicy(
                60000 * 2,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        );

		requestQueue.getCache().clear();
		requestQueue.add(request);
    }

    /**
     * Loads the duel list. With useCache true the cached response is parsed and shown at once. The
     * server is then called only when the "duel_list" date has passed, or when useCache was asked
     * for but the cache could not be shown. Example: on the first resume, with a cache that parses
     * and a date still in the future, nothing goes over the network.
     */
    private void refreshDuels(boolean useCache) {

    	try{
    		// Shown before anything else; dismissLoading, the error listener or the end of
    		// parseDuels hides it.
    		loadingDialog.show();
		}catch(Exception e){}

		AppDatabase db = new AppDatabase(StrategoalActivity.this);
		final String[] userData = db.getUserIdAndToken();

        boolean cacheLoaded = false;

        Integer cachedHashCode = null;

        cacheKey = "duels";
        CodeLabel savedCall = db.getCall("duels");
        // The stored code travels to the server as "hashCode", even when the cached label is not
        // used for display.
        if(savedCall != null){
            Log.e("HasTo", "Not calling server duel");
            cachedHashCode = savedCall.getCode();
            if(useCache){
                String label = savedCall.getLabel();
                if(label != null){
                    try {
                        duelsData = new JSONObject(label);
                        parsePoints(duelsData);
                        parseDuels(duelsData);
                        cacheLoaded = true;
                    } catch (JSONException e) {
                    }
                }
            }

            // The cached result has been shown, or at least a cache entry exists, so the dialog is
            // hidden before the optional network round trip.
            dismissLoading();
        }

        boolean callServer = isDuelListStale(db) || (useCache && !cacheLoaded);

        if(!callServer) return;

        Log.e("HasTo", "Calling server DUEL data");

        // The next-allowed date is moved forward before the request goes out, so refreshes that
        // come in while it is in flight skip the server.
        setDuelListDate(db);

        String url = AppUrls.getGamesPostUrl() + userData[0] + "/" + userData[1];

		if(requestQueue == null){
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		}

		// Copied into a final local so the anonymous request can read it in getParams.
		final Integer missCode = cachedHashCode;
        // Request a string response from the provided URL.
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Duels are parsed before the response is saved, because parseDuels
                            // writes "seen" and possibly "localDate" into this same object. The
                            // cached copy therefore holds those marks.
                            duelsData = new JSONObject(response);
                            parseDuels(duelsData);

                            parsePoints(duelsData);

                            db.saveCall(cacheKey, 0, duelsData.toString());

                        } catch (JSONException e) {
                            e.printStackTrace();
                            dismissLoading();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
				try{
					if (Build.VERSION.SDK_INT >= 17) {
						if (!StrategoalActivity.this.isDestroyed()) {
							loadingDialog.dismiss();
						}
					} else if (StrategoalActivity.this.isFinishing()) {
						loadingDialog.dismiss();
					}
				}catch(Exception e){}
            }
        }){
            @Override
            protected Map<String, String> getParams(){
                 Map<String, String>  params = new HashMap<String, String>();
                 // The server receives the literal text "null" when no cached code exists.
                 params.put("hashCode", missCode != null ? Integer.toString(missCode) : "null");

                // The waiting-duel id is sent only when both userDetails and waitingUser are set.
                if(userDetails != null){
                    if(waitingUser != null){
                        params.put("userWaitingDuel", waitingDuelId);
                    }
                }

                 return params;
           }
        };

        request.setShouldCache(false);

        request.setRetryPolicy(new DefaultRetryPolicy(
                60000 * 2,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        );

		requestQueue.getCache().clear();
		requestQueue.add(request);
    }

    /**
     * Returns true when no date is stored or the stored date has passed. clearDuelListDate stores
     * null, which forces the next refresh.
     */
    private boolean isDuelListStale(AppDatabase db){
        Date repDate = db.getUrlDate("duel_list"), nowDate = new Date();
        return repDate == null || nowDate.after(repDate);
    }

    /**
     * Shows the limit toast for a rematch refused with error 10. It reads "max" and "self" from
     * the response and falls back to 5 and true when either is missing. "self" picks the message
     * about the player's own limit over the opponent's.
     */
    private void showMaxDuelsError(JSONObject json){

        int max = 5;
        boolean self = true;
        try{
            max = json.getInt("max");
        }catch(Exception e){}

        try{
            self = json.getBoolean("self");
        }catch(Exception e){}

        String message = "";

        if(self){
            message = String.format(getResources().getString(R.string.duel_error_max_duels_in_porra), max);
        } else{
            message = String.format(getResources().getString(R.string.duel_error_max_duels_in_porra_opponent), max);
        }

        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Moves the duel with the same id from the ongoing list to the front of the ended list. Only
     * the first match moves; with no match, neither list changes.
     */
    private void moveDuelToEnded(Duel duel){
        int count = onGoingDuels.size();
        String id = duel.getId(), duelId;
        for(int i = 0; i < count; i++){
           duel = onGoingDuels.get(i);
           duelId = duel.getId();
           if(duelId.equals(id)){
               onGoingDuels.remove(i);
               endedDuels.add(0, duel);
               break;
           }
        }
    }

    /**
     * Turns a duel-list response into the two adapter lists, the badges, the activity result and
     * the avatar queue. Error 0 rebuilds everything, errors 1 to 3 log out, and any other code
     * changes nothing. A JSONException returns early and leaves the loading dialog up.
     */
    private void parseDuels(JSONObject json) {
        try {
            String error = json.getString("error");
			AppDatabase db = new AppDatabase(this);
			Log.e("JSON", json.toString());
            if(error.equals("0")){

                parseNewUser(json);

                // serverDate and localDate fall back to the current time when missing or
                // unparsable. A missing localDate is written back into json, so a cached copy
                // keeps the fetch time, and a later cached load yields the same clock offset.
                Date serverDate = null, localDate = null;
				try {
					String serverDateString = json.getString("serverDate");
					serverDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).parse(serverDateString);
				} catch (Exception e) {
                    serverDate = new Date();
				}

                try {
                    String localDateString = json.getString("localDate");
                    localDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).parse(localDateString);
                } catch (Exception e) {
                    localDate = new Date();
					json.put("localDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(localDate));
                }

                long serverTimeMillis = serverDate.getTime();
                long nowTimeMillis = localDate.getTime();
                // Offset between server and local clocks, passed to each duel's expiration.
                // Example: server 12:00:05 and local 12:00:00 give 5000 ms.
                long serverDiff = serverTimeMillis - nowTimeMillis;

                ArrayList<String> gameIds = new ArrayList<>();

				String message = json.getString("message_es");
				JSONArray games = json.getJSONArray("games");
				int gamesCount = games.length();

                Comparator<Duel> comparator = new Comparator<Duel>() {
                    @Override
                    public int compare(Duel lhs, Duel rhs) {
                        return lhs.compareTo(rhs);
                    }
                };

                // Priority queues order duels by Duel.compareTo while they are collected; the
                // loops below drain them in that order.
                PriorityQueue<Duel> sortedOnGoing = new PriorityQueue<>(10, comparator);
                PriorityQueue<Duel> sortedEnded = new PriorityQueue<>(10, comparator);

                if(avatarQueue == null){
                    avatarQueue = new ConcurrentLinkedQueue<>();
                }

                boolean isMine, isMyTurn, accepted, noPointsMatch;

                JSONObject game, gameObject;
                Duel previousDuel = null, duel;

                ArrayList<Duel> userDuels;
                String gameId, porraName, userOne, nick, opponentId, avatar;
                Boolean ended, winner, userTwoSorted, hasTurns;

                Integer winnerUserIndex, turnsPlayed;

                boolean highlighted;

                // Both lists are cleared in place because the adapters hold these same ArrayList
                // objects.
                onGoingDuels.clear();
                endedDuels.clear();
                Date date, expirationDate;

                long timeLeftOther, timeLeftTwo, timeLeftOne;

                // Counters are rebuilt from zero on each parse, so a cached parse followed by a
                // server parse does not count duels twice.
                onGoingUnseen = 0;
                endedUnseen = 0;
                boolean seen;

                newDuelsCount = 0;

                for(int j = 0; j < gamesCount; j++) {

                    gameObject = games.getJSONObject(j);

                    seen = false;
                    try{
                       seen = gameObject.getBoolean("seen");
                    }catch(JSONException e){
                    }

                    isMyTurn = false;
                    nick = "";
                    opponentId = "";
                    avatar = "";
                    try {
                        isMyTurn = gameObject.getBoolean("myTurn");
                        JSONObject userObject = gameObject.getJSONObject("userID");
                        nick = userObject.getString("nick");
                        opponentId = userObject.getString("_id");
                        avatar = userObject.getString("avatar");
                    } catch (JSONException e) {
                    }

                    game = gameObject.getJSONObject("game");

                    porraName = "";
                    try {
                        porraName = game.getString("porraName");
                    } catch (JSONException e) {
                    }

                    gameId = game.getString("_id");
                    gameIds.add(gameId);

                    userOne = game.getString("userOne");

                    // A missing or non-boolean "turnOne" throws here, and the outer catch then
                    // aborts the whole parse.
                    game.getBoolean("turnOne");

                    // Optional fields have defaults: accepted true, noPointsMatch false,
                    // userTwoSorted true, hasTurns true, winner null, and -1 for winnerUserIndex
                    // and every time-left value.
                    accepted = true;
                    try {
                        accepted = gameObject.getBoolean("accepted");
                    } catch (JSONException e) {
                    }

                    noPointsMatch = false;
                    try {
                        noPointsMatch = gameObject.getBoolean("noPointsMatch");
                    } catch (JSONException e) {
                    }

                    // An unparsable turn expiration becomes the current time. It is parsed in the
                    // default time zone, unlike the duel date below.
                    try {
                        expirationDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).parse(gameObject.getString("expirationDateTurn"));
                    } catch (Exception e) {
                        Log.e("DateTime", "Error: " + e);
                        expirationDate = new Date();
                    }

                    timeLeftOther = -1;
                    timeLeftOne = -1;
                    timeLeftTwo = -1;

                    try {
                        timeLeftOther = gameObject.getLong("timeLeftToPlayOther");
                    } catch (JSONException e) {
                    }

                    try {
                        timeLeftOne = gameObject.getLong("timeLeftToPlayOne");
                    } catch (JSONException e) {
                    }

                    try {
                        timeLeftTwo = gameObject.getLong("timeLeftToPlayTwo");
                    } catch (JSONException e) {
                    }

                    String stringDuelDate = "";
                    try{
                        stringDuelDate = gameObject.getString("date");

                        // The duel date is read as UTC; if it is missing or unparsable the date is
                        // null and the label gets an empty string.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        date = dateFormat.parse(stringDuelDate);
                    } catch (JSONException e) {
                        date = null;
                        e.printStackTrace();
                    } catch (ParseException e) {
                        date = null;
                        e.printStackTrace();
                    }

                    Date now = new Date();

                    if(date != null && Math.abs(date.getTime() - now.getTime()) < (3 * 60 * 60 * 1000)){
                        Log.e("Now", "NowDate");
                    }

                    // The player created the duel when the game's userOne matches the logged-in
                    // user id.
                    isMine = userOne.equals(userId);

                    ended = Boolean.FALSE;
                    try {
                        ended = game.getBoolean("ended");
                    } catch (JSONException e) {
                    }

                    // Only ongoing duels waiting on the player count toward the ongoing badge.
                    if(isMyTurn && !ended){
                        onGoingUnseen++;
                    }

                    winnerUserIndex = -1;

                    try {
                        winnerUserIndex = game.getInt("winner");
                    } catch (JSONException e) {
                    }

                    winner = null;

                    try {
                        winner = gameObject.getBoolean("winner");
                    } catch (JSONException e) {
                    }

                    userTwoSorted = true;
                    try {
                        userTwoSorted = game.getBoolean("userTwoSorted");
                    } catch (JSONException e) {
                    }

                    // hasTurns becomes false only when "turnsPlayed" is present and 0 or less; a
                    // missing field leaves it true.
                    hasTurns = true;
                    try {
                        turnsPlayed = game.getInt("turnsPlayed");
                        hasTurns = turnsPlayed != null && turnsPlayed > 0;
                    } catch (JSONException e) {
                    }

                    duel = new Duel(ended, false);

                    duel.setUserId(opponentId);
                    duel.setDescription("");
                    duel.setNick(nick);
                    duel.setAvatarUrl(avatar);
                    duel.setMine(isMine);
                    duel.setMyTurn(isMyTurn);
                    duel.setAccepted(accepted);
                    duel.setNoPointsMatch(noPointsMatch);
                    duel.setWinner(winnerUserIndex);
                    duel.setWinnerFlag(winner);
                    duel.setGameId(gameId);
                    duel.setDate(date);
                    duel.setDateLabel(stringDuelDate, this);

                    duel.setSeen(seen);

                    duel.setExpiration(expirationDate, serverDiff);

                    duel.setTimeLeft(timeLeftOther, this);
                    duel.setTimeLeftOne(timeLeftOne);
                    duel.setTimeLeftTwo(timeLeftTwo);

                    duel.setPorraName(porraName);

                    duel.setUserTwoSorted(userTwoSorted);
                    duel.setHasTurns(hasTurns);

                    // Avatars and profile data already cached for this opponent are attached now,
                    // so rows can draw them before any new load.
                    BitmapCache cache = MainActivity.getBitmapCache(opponentId);

                    if(cache != null){
                        duel.setAvatar(cache.getAvatar());
                        duel.setFacebookAvatar(cache.getFacebookAvatar());
                        duel.setUserName(cache.getUserName());
                        duel.setUserLink(cache.getUserLink());
                    }

                    // An ended duel that was unseen counts once as new. Its cached copy is then
                    // marked seen, so later loads do not count it again.
                    if(ended){
                        if(!seen){
                            newDuelsCount++;
                        }

                        gameObject.put("seen", true);

                        sortedEnded.add(duel);
                    } else{
                        sortedOnGoing.add(duel);
                    }
                }

                Log.e("JSON", json.toString());

                // Every ongoing duel is drained. index keeps counting into the ended loop, so
                // ended duels continue the numbering: with 3 ongoing, the first ended duel gets
                // index 3.
                int count = sortedOnGoing.size();

                int limit = count;

                int index = 0;

                onGoingAvatarBottom.setVisibility(View.GONE);

                for(int i = 0; i < limit; i++){
					duel = sortedOnGoing.poll();

					String duelUserId = duel.getOpponentId();
                    duel.prepare();
                    // && binds tighter than ||, so a row is highlighted when it is first, or when
                    // it starts a new group. A group starts when the owner side changes between
                    // the player's duels and the opponents', or when the player's duels go from
                    // the player's turn to waiting. Example: mine/my-turn followed by
                    // mine/not-my-turn highlights the second row.
                    highlighted = previousDuel == null || previousDuel.isMine() && previousDuel.isMyTurn() && duel.isMine() && !duel.isMyTurn() || previousDuel.isMine() && !duel.isMine() || !previousDuel.isMine() && duel.isMine();
                    duel.setHighlighted(highlighted);

					duel.setIndex(index);
                    onGoingDuels.add(duel);

					// Only duels with no parent id are grouped by opponent. The first duel for an
					// opponent queues that opponent's avatar, so each avatar is fetched once and
					// shared.
					if(duel.getParentId() == null){
						userDuels = duelsByName.get(duelUserId);
						if (userDuels == null) {
							userDuels = new ArrayList<>();
							userDuels.add(duel);
							duelsByName.put(duelUserId, userDuels);

							addAvatarJob(duel);
						} else{
		                    userDuels.add(duel);
						}
					}

                    previousDuel = duel;

                    index++;
                }

                // At most pageSize ended duels, taken in comparator order; any left in the queue
                // are dropped.
                limit = Math.min(sortedEnded.size(), pageSize);

				endedAvatarBottom.setVisibility(View.GONE);

                for(int i = 0; i < limit; i++){
					duel = sortedEnded.poll();

					String duelUserId = duel.getOpponentId();
                    duel.prepare();

					// The ended badge counts the non-points matches among the kept ended duels.
					if(!duel.isPointsMatch()){
						endedUnseen++;
					}

					duel.setIndex(index);
                    endedDuels.add(duel);

					if(duel.getParentId() == null){
						userDuels = duelsByName.get(duelUserId);
						if (userDuels == null) {
							userDuels = new ArrayList<>();
							userDuels.add(duel);
							duelsByName.put(duelUserId, userDuels);

							addAvatarJob(duel);
						} else{
							userDuels.add(duel);
						}
					}

                    index++;
                }

                // Example: 3 queued avatars give 2 free slots; 7 give 0.
                if(avatarQueue.size() >= 5){
                    avatarSlots = 0;
                } else{
                    avatarSlots = 5 - avatarQueue.size();
                }

                Log.e("Charge", "Next user avatar");
                // Starts the sequential avatar chain; each onAvatarLoaded call loads the next one.
                loadNextAvatar(avatarWidth, avatarHeight, this);

                if (endedDuels.size() == 0){
                    endedEmpty = true;
                } else{
                    endedEmpty = false;
                }

                // The ongoing tab is shown again only when neither the ended tab nor the points
                // tab is selected, so a refresh does not switch away from the tab the user chose.
                if (onGoingDuels.size() == 0) {
                    onGoingEmpty = true;

                	if(!endedTab.isSelected() && !myPointsTab.isSelected()){
                		showOnGoingTab();
                	}
                } else{
                    firstUseDone = false;

                    onGoingEmpty = false;

	                if(!endedTab.isSelected() && !myPointsTab.isSelected()){
		                showOnGoingTab();
	                }
                }

                if (onGoingUnseen > 0) {
                    onGoingBadge.setText(Integer.toString(onGoingUnseen));
                    onGoingBadge.setVisibility(View.VISIBLE);
                } else {
                    onGoingBadge.setVisibility(View.GONE);
                }

                // Unseen ended duels turn duelRequestAllowed off, so opening the ended tab later
                // calls checkDuelAllowance.
                if (endedUnseen > 0) {
	                duelRequestAllowed = false;
                    endedBadge.setText(Integer.toString(endedUnseen));
                    endedBadge.setVisibility(View.VISIBLE);
                } else {
                    endedBadge.setVisibility(View.GONE);
                    duelRequestAllowed = true;
                }

                // Code 25 with "numNotSeen" tells the caller how many ongoing duels wait on the
                // player; decrementUnseen updates it later.
                Intent intent = new Intent();
                intent.putExtra("numNotSeen", onGoingUnseen);

                resultIntent = intent;
                resultCode = 25;

                setResult(25, intent);

                // Removes notifications for every game now listed.
                cancelNotifications(gameIds);

                // Any earlier timer is cancelled first, so only one timer is ever running. The new
                // one redraws the ongoing list about once a second, starting after one second, and
                // has to hop to the UI thread because TimerTask runs on its own thread.
                if(refreshTimer != null){
                    refreshTimer.cancel();
                }
                refreshTimer = new Timer();
                refreshTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onGoingAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }, 1000, 950);

                onGoingAdapter.notifyDataSetChanged();
                endedAdapter.notifyDataSetChanged();
            } else if(error.equals("1") | error.equals("2") | error.equals("3")){
                Intent i = new Intent(getApplicationContext(), InitActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("LOGOUT", true);

                startActivity(i);
                StrategoalActivity.this.finish();
			} else{
				String message = json.getString("message_es");
			}
        } catch (JSONException e) {
            return;
        }

        // Posted so the dismiss runs after the current UI work; it uses the same destroyed and
        // finishing checks as dismissLoading.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try{
                    if (Build.VERSION.SDK_INT >= 17) {
                        if (!StrategoalActivity.this.isDestroyed()) {
                            loadingDialog.dismiss();
                        }
                    } else if (StrategoalActivity.this.isFinishing()) {
                        loadingDialog.dismiss();
                    }
                }catch(Exception e){}
            }
        });
    }

    /**
     * newUser is reset to false first, so a response without the field clears an earlier true.
     */
    private void parseNewUser(JSONObject json){
        newUser = false;
        try{
            newUser = json.getBoolean("newUser");
        }catch(JSONException e){
        }
    }

	/**
	 * Reads premiumSubscription and "pointsDuel" and passes the total and the whole JSON to the
	 * points fragment. It then redraws the points header. While pointsLocked is set, only
	 * premiumSubscription is read; a missing points field keeps the old total.
	 */
	private void parsePoints(JSONObject json){
        try{
           premiumSubscription = json.getBoolean("premiumSubscription");
        }catch (JSONException e){}

        if(pointsLocked){
            return;
        }

		try {
			points = json.getInt("pointsDuel");
		} catch (JSONException e) {
		}

        if(pointsFragment != null){
            pointsFragment.setOffset(points);
            pointsFragment.loadEntries(this, json);
        }

		updatePointsView();
    }

    /**
     * Stops the info-icon animation and blink loops and unregisters the notification receiver. The
     * handlers are set to null afterward, so startBlink and the runnables must not run after this.
     */
    private void releaseResources(){
        if (animationHandler != null) {
            animationHandler.removeCallbacks(animationRunnable);
        }
        if (blinkHandler != null) {
            blinkHandler.removeCallbacks(blinkRunnable);
        }
        animationHandler = null;
        animationRunnable = null;
        blinkHandler = null;
        blinkRunnable = null;

        unregisterNotificationReceiver();
    }

    /**
     * Keeps exactly one tab selected by clearing the previous one first.
     */
    private void selectTab(View tab){
        if(selectedTab != null){
            selectedTab.setSelected(false);
        }
        selectedTab = tab;
        tab.setSelected(true);
    }

    /**
     * Adds a fresh points-history fragment to its container. onCreate calls this before any
     * refresh so parsePoints finds pointsFragment set.
     */
    private void addPointsFragment() {
        Bundle arguments = new Bundle();
        FragmentManager fm = getSupportFragmentManager();

        pointsFragment = new PointsHistoryFragment();
        pointsFragment.setArguments(arguments);

        fm.beginTransaction().add(R.id.fragmentPointsHistoric, pointsFragment).commit();

    }

    /**
     * Stores the next moment the duel list may be fetched again, using a delay read from the
     * database under "repCallDuelList". isDuelListStale compares against this date.
     */
    private void setDuelListDate(AppDatabase db){
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        cal.add(Calendar.SECOND, db.getCallDelayMinutes("repCallDuelList"));
        db.saveUrlDate("duel_list", cal.getTime());
    }

    /**
     * The first call runs the icon animation at once and later calls queue it ten seconds out.
     * animationRunnable calls this again, so the animation repeats until the handler is released.
     */
    private void startBlink(){
        if(animationFirstRun){
            animationFirstRun = false;
            animationHandler.post(animationRunnable);
        }else{
            animationHandler.postDelayed(animationRunnable, 1000 * 10);
        }
    }

    /**
     * First-run tutorial popup with accept only; its result comes back as request 47, and a result
     * of 1 opens the duel info screen.
     */
    private void showAcceptDuelPopup(){

        Intent intent = new Intent(getApplicationContext(), ConfirmLightBluePopupActivity.class);
        intent.putExtra("ONLY_ACCEPT", true);
        intent.putExtra("title", getString(R.string.popup_anim_duels_1));
        intent.putExtra("text", getString(R.string.popup_anim_duels_2));
        intent.putExtra("textExtra", getString(R.string.popup_anim_duels_3));
        intent.putExtra("text2", getString(R.string.popup_anim_duels_4));
        intent.putExtra("animation", true);
        intent.putExtra("animationExit", true);

        startActivityForResult(intent, 47);
    }

    private void openDuelInfo(){
        Intent intent = new Intent(getApplicationContext(), InfoActivity.class);
        intent.putExtra("duel", true);
        startActivity(intent);
    }

    private void showNoDuels(){
        newDuelTopContainer.setVisibility(View.GONE);
        noDuelsLayout.setVisibility(View.VISIBLE);
        onGoingAvatarBottom.setVisibility(View.GONE);
    }

	/**
	 * Switches to the points layout and the points-total header and hides the new-duel header.
	 */
	private void showMyPoints(){
		selectTab(myPointsTab);
		duelsLayout.setVisibility(View.GONE);
		pointsLayout.setVisibility(View.VISIBLE);
		newDuelTopContainer.setVisibility(View.GONE);
		pointsTotalTopContainer.setVisibility(View.VISIBLE);
		pointsEvolutionLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Opens the points store with the current total and premium flag. Its result is handled as
	 * request 100. skipResumeRefresh stops the return from triggering another list refresh, since
	 * onActivityResult already updates points.
	 */
	private void openPointsStore(){

        Intent intent = new Intent(this, DuelPointsStoreActivity.class);
        intent.putExtra("pointsDuel", points);
        intent.putExtra("ONLY_ACCEPT", true);
        intent.putExtra("premiumSubscription", premiumSubscription);

		skipResumeRefresh = true;
        startActivityForResult(intent, 100);
    }

	private void openStatsDuels(){
		Intent intent = new Intent(this, StatsDuelsActivity.class);
		startActivity(intent);
	}

	/**
	 * Re-sorts the ongoing list in place after a game result and recomputes highlighting with the
	 * same grouping rule as parseDuels.
	 */
	private void sortDuels(){
		Collections.sort(onGoingDuels);

        int limit = onGoingDuels.size();

        Duel previousDuel = null, duel;
        boolean highlighted;
        for (int i = 0; i < limit; i++){
            duel = onGoingDuels.get(i);

            highlighted = previousDuel == null || previousDuel.isMine() && previousDuel.isMyTurn() && duel.isMine() && !duel.isMyTurn() || previousDuel.isMine() && !duel.isMine() || !previousDuel.isMine() && duel.isMine();
            duel.setHighlighted(highlighted);
            previousDuel = duel;
        }
		onGoingAdapter.notifyDataSetChanged();
	}

    /**
     * A total of zero shows the grey circle and the spider icon; any other total shows the green
     * icon.
     */
    private void updatePointsView(){

        int  totalPoints = this.points;
        pointsTotalText.setText(Integer.toString(totalPoints));
        if(totalPoints == 0){
            pointsIcon.setImageResource(R.drawable.button_style_circle_grey);
            spiderIcon.setVisibility(View.VISIBLE);
        }else{
            pointsIcon.setImageResource(R.drawable.button_style_ok_green);
            spiderIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Ends the activity once. It returns early if the activity is already destroyed or finishing,
     * so the delayed call from finishAfterDelay cannot finish twice. RESULT_OK and the points
     * total are set only when the caller asked for a callback.
     */
    private void finishWithResult(){

        if(Build.VERSION.SDK_INT >= 17 && StrategoalActivity.this.isDestroyed()){
            return;
        }
        if (StrategoalActivity.this.isFinishing()) {
            return;
        }

	    if(callbackRequested){
		    Intent intent = new Intent();
		    intent.putExtra("pointsDuel", points);

		    resultCode = Activity.RESULT_OK;
		    resultIntent = intent;
		    setResult(Activity.RESULT_OK, intent);
	    }

        unregisterNotificationReceiver();

        // The superclass back handling does the actual finish, because this class overrides
        // onBackPressed to add a delay.
        super.onBackPressed();
    }

    // API methods

    public void onDuelUpdated(Duel duel, boolean fromGame){
        // Called from outside when a duel changes. The change is always written to the cache. When
        // it came from a game, the duel moves to the ended list, the badge drops by one and the
        // ended tab opens.
        saveDuelToCache(duel);

        if(fromGame){
            decrementUnseen();
            moveDuelToEnded(duel);
            showEndedTab();
            endedAdapter.notifyDataSetChanged();
        }
        onGoingAdapter.notifyDataSetChanged();
    }

    /**
     * Takes one duel from avatarQueue and starts building its avatar. When the queue is empty,
     * both adapters refresh so every loaded image is drawn. A null loadReference drops the polled
     * duel without loading it.
     */
    public void loadNextAvatar(int width, int height, Activity loadReference){
        if(avatarQueue != null && avatarQueue.size() > 0){
            Duel duel = avatarQueue.poll();
            if(loadReference != null){
                AvatarBackground avatarLoader = new AvatarBackground(loadReference);
                try {
                    avatarLoader.buildAvatar(new Avatar2(new JSONObject(duel.getJson())), width, height, loadReference, duel.getOpponentId(), null, duel);
                } catch (JSONException e) {
                }
            }
        } else if(avatarQueue != null){
            if(endedAdapter != null){
                endedAdapter.notifyDataSetChanged();
            }

            if(onGoingAdapter != null){
                onGoingAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends the next queued share, taking from the pending queue while facebookQueueFlag is true
     * and from facebookQueue otherwise. A null or empty queue sends nothing. onFacebookPosted and
     * onFacebookPostDone call this, which keeps sends one at a time.
     */
    public void sendNextFacebookPost(){
        NamedFlag nextNameFlag;
        if(facebookQueueFlag.get()){

            if(facebookPendingQueue != null && facebookPendingQueue.size() > 0 && facebookPendingQueue.peek() != null){
                Log.e("Facebook", "-------> SENT After ^^^^^^^^");
                nextNameFlag = facebookPendingQueue.poll();

                shareToFacebook(nextNameFlag.name, nextNameFlag.value, nextNameFlag.enabled);
            }

        } else {
            if(facebookQueue != null && facebookQueue.size() > 0 && facebookQueue.peek() != null){
                Log.e("Facebook", "-------> SENT After");
                nextNameFlag = facebookQueue.poll();

                shareToFacebook(nextNameFlag.name, nextNameFlag.value, nextNameFlag.enabled);
            }
        }
    }

    /**
     * Lowers the ongoing badge count and reissues the activity result with the new "numNotSeen".
     * Requires parseDuels to have run, because resultIntent is created there.
     */
    public void decrementUnseen(){
        if(--onGoingUnseen <= 0){
            onGoingBadge.setVisibility(View.GONE);
        } else{
            onGoingBadge.setText(Integer.toString(onGoingUnseen));
        }

        resultIntent.putExtra("numNotSeen", onGoingUnseen);
        setResult(resultCode, resultIntent);
    }

    /**
     * Storing a null date makes isDuelListStale true, so the next refresh goes to the server.
     */
    public void clearDuelListDate(AppDatabase db){
        db.saveUrlDate("duel_list", null);
    }

    /**
     * Finishes 400 ms later on the main thread, so the back sound starts before the activity
     * closes.
     */
    public void finishAfterDelay(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finishWithResult();
            }
        }, 400);
    }

    /**
     * Opens the game screen for request 32 with the opponent data. A friendly match sets
     * friendlyMatch, so the ongoing tab is shown when the game returns. The list date is cleared
     * so the list reloads after play.
     */
    public void openGame(String gameId, String opponentId, String opponentImage, String opponentNick, boolean createFriendly){
        Intent intent = new Intent(getApplicationContext(), StrategoalGameActivity.class);

        intent.putExtra("game", gameId);

        intent.putExtra("participantID", opponentId);
        intent.putExtra("participantAvatar", opponentImage);
        intent.putExtra("participantNick", opponentNick);

        if(createFriendly){
            friendlyMatch = true;
            intent.putExtra("groupName", getString(R.string.strategoal_navigation_friendly_match));
        }else{
            intent.putExtra("groupName", getString(R.string.strategoal_navigation_points_match));
        }

        AppDatabase db = new AppDatabase(this);
        clearDuelListDate(db);

        startActivityForResult(intent, 32);
    }

    /**
     * Creates the Volley queue lazily; onDestroy stops it and sets it to null, so a later call
     * builds a new one.
     */
    public RequestQueue getRequestQueue(){
        if(requestQueue == null){
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
		return requestQueue;
	}

    /**
     * Counts the share in pendingCount or pendingOtherCount before handing the opponent to
     * FacebookProfileLoader. The completion callbacks decrement pendingCount.
     */
    public void shareToFacebook(String opponentId, String nick, boolean enabled){

        if(!enabled){
            pendingCount.incrementAndGet();
        } else{
            pendingOtherCount.incrementAndGet();
        }

            FacebookProfileLoader loader = new FacebookProfileLoader();
            loader.loadProfile(StrategoalActivity.this, opponentId, nick, enabled);
    }

    /**
     * Posts a rematch for the game chosen in showRematchPopup and opens the new game as a friendly
     * match on success. Does nothing when no rematch is pending.
     */
    public void sendRematch(){
        if(rematchGameId == null) return;

		AppDatabase db = new AppDatabase(StrategoalActivity.this);
		final String[] userData = db.getUserIdAndToken();

        String url = AppUrls.getRematchUrl() + userData[0] + "/" + userData[1];

        if(requestQueue == null){
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);

                            String error = json.getString("error");
                            Log.e("JSON", json.toString());

                            // On success, a response without a game object opens nothing.
                            if(error.equals("0")) {
                                String message = json.getString("message_es");

                                JSONObject game;
                                String gameId;
                                try{
                                    game = json.getJSONObject("game");

                                    gameId = game.getString("_id");
                                    openGame(gameId, rematchUserId, rematchUserAvatar, rematchUserNick, true);
                                }catch(JSONException e){
                                }
                            } else if (error.equals("1") | error.equals("2") | error.equals("3")) {
                                Intent i = new Intent(getApplicationContext(), InitActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.putExtra("LOGOUT", true);

                                startActivity(i);
                                StrategoalActivity.this.finish();
                            } else if(error.equals("5")){
                                Toast.makeText(getApplicationContext(), getString(R.string.error_strategoal_already_playing_against), Toast.LENGTH_SHORT).show();
                            } else if(error.equals("10")){
                                showMaxDuelsError(json);
                            } else {
                                String message = json.getString("message_es");
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                            }

                            // The pending rematch is cleared after any response that parsed, so a
                            // second confirm cannot resend it; a JSON failure keeps it.
                            rematchGameId = null;

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "No se ha podido realizar la accion", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                // Reads the field when Volley builds the request body, so it must still be set at
                // that time.
                params.put("gameID", rematchGameId);

                return params;
            }
        };

        request.setShouldCache(false);

        request.setRetryPolicy(new DefaultRetryPolicy(
                60000 * 2,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        );

        requestQueue.getCache().clear();
        requestQueue.add(request);
    }

    /**
     * Raises the ongoing badge count by one and shows it; unlike decrementUnseen, it does not
     * update the activity result.
     */
    public void incrementUnseen(){
        if(++onGoingUnseen > 0){
            onGoingBadge.setVisibility(View.VISIBLE);
            onGoingBadge.setText(Integer.toString(onGoingUnseen));
        }else{
            onGoingBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Queues a duel for avatar loading unless its avatar URL is null or empty. Requires
     * avatarQueue, which parseDuels creates.
     */
    public void addAvatarJob(Duel duel){
        if(duel.getAvatarUrl() == null || duel.getAvatarUrl().equals("")){return;}
        avatarQueue.add(duel);
    }

    /**
     * Returns true so the caller can record the registration in receiverRegistered, which
     * unregisterNotificationReceiver checks.
     */
    public boolean registerNotificationReceiver(){
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(notificationReceiver, new IntentFilter("NEW_NOTIFICATION_GOL"));
        return true;
    }

    /**
     * Saves the rematch target and shows a yes/no confirm popup as request 46; a result of 1 calls
     * sendRematch. skipResumeRefresh keeps the return from reloading the list.
     */
    public void showRematchPopup(String gameId, String userId, String alias, String avatar){
        rematchGameId = gameId;
        rematchUserId = userId;
        rematchUserNick = alias;
        rematchUserAvatar = avatar;

        skipResumeRefresh = true;
        Intent intent = new Intent(this, ConfirmLightBluePopupActivity.class);
        intent.putExtra("ONLY_ACCEPT", false);
        intent.putExtra("text", getString(R.string.duel_rematch_1)+" "+ alias + "?");
        intent.putExtra("textExtra", getString(R.string.strategoal_duel_no_points_match_content));
        startActivityForResult(intent, 46);
    }

    /**
     * Shows the ended list and its header and hides the ongoing list. When no ended duels exist,
     * the empty view replaces the bottom avatar.
     */
    public void showEndedTab(){
        selectTab(endedTab);
        duelsLayout.setVisibility(View.VISIBLE);
        pointsLayout.setVisibility(View.GONE);
        newDuelTopContainer.setVisibility(View.VISIBLE);
        pointsTotalTopContainer.setVisibility(View.GONE);

        noDuelsLayout.setVisibility(View.GONE);

        if(endedEmpty){
            noEndedDuelsLayout.setVisibility(View.VISIBLE);
            endedAvatarBottom.setVisibility(View.GONE);
        }else{
            noEndedDuelsLayout.setVisibility(View.GONE);
            endedAvatarBottom.setVisibility(View.VISIBLE);
        }
	        endedList.setVisibility(View.VISIBLE);
	        onGoingList.setVisibility(View.GONE);
        onGoingAvatarBottom.setVisibility(View.GONE);
    }

    /**
     * Shows the ongoing list. When it is empty, showNoDuels hides the new-duel header and shows
     * the empty view instead.
     */
    public void showOnGoingTab(){
        selectTab(onGoingTab);
        duelsLayout.setVisibility(View.VISIBLE);
        pointsLayout.setVisibility(View.GONE);
        pointsTotalTopContainer.setVisibility(View.GONE);

        noEndedDuelsLayout.setVisibility(View.GONE);
        backTopContainer.setVisibility(View.VISIBLE);

        if(onGoingEmpty){
            showNoDuels();
        }else {
            newDuelTopContainer.setVisibility(View.VISIBLE);
            noDuelsLayout.setVisibility(View.GONE);
            onGoingAvatarBottom.setVisibility(View.VISIBLE);
        }

        endedList.setVisibility(View.GONE);
        onGoingList.setVisibility(View.VISIBLE);
        endedAvatarBottom.setVisibility(View.GONE);

    }

    /**
     * Fills the four decorative avatar slots with images scaled to 150 by 180 dp. ids gathers each
     * chosen id and is passed to the next pick, so the picker sees which avatars are already
     * placed.
     */
    public void loadBottomAvatars(){
        ImageView avatarCopy0 = (ImageView) findViewById(R.id.imAvatar0),
            avatarCopy1 = (ImageView) findViewById(R.id.imAvatar1),
            avatarCopy2 = (ImageView) findViewById(R.id.imAvatar2),
            avatarCopy3 = (ImageView) findViewById(R.id.imAvatar3);

        ArrayList<Integer> ids = new ArrayList<>();

        Resources res = getResources();
        String pkg = getPackageName();

        int dip = 150, dip2 = 180;
        int widthDp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, res.getDisplayMetrics());
        int heightDp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip2, res.getDisplayMetrics());

        AvatarImage avatarImg = AvatarPicker.randomUniqueAvatar(res, pkg, widthDp, heightDp, ids);
        ids.add(avatarImg.id);
        avatarCopy0.setImageBitmap(avatarImg.bitmap);

        avatarImg = AvatarPicker.randomUniqueAvatar(res, pkg, widthDp, heightDp, ids);
        ids.add(avatarImg.id);
        avatarCopy1.setImageBitmap(avatarImg.bitmap);

        avatarImg = AvatarPicker.randomUniqueAvatar(res, pkg, widthDp, heightDp, ids);
        ids.add(avatarImg.id);
        avatarCopy2.setImageBitmap(avatarImg.bitmap);

        avatarImg = AvatarPicker.randomUniqueAvatar(res, pkg, widthDp, heightDp, ids);
        ids.add(avatarImg.id);
        avatarCopy3.setImageBitmap(avatarImg.bitmap);
    }

    /**
     * Asks the server to record the games as seen, then tells the application. Error 0 allows duel
     * requests, errors 1 to 3 log out, and any other code blocks requests. onGamesSeen runs for
     * every response that parses.
     */
    public void checkDuelAllowance(){
	    AppDatabase db = new AppDatabase(this);
	    final String[] userData = db.getUserIdAndToken();

        String url = AppUrls.getSetGamesSeenUrl() + userData[0] + "/" + userData[1];

        if(requestQueue == null){
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        // Request a string response from the provided URL.
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);

                            String error = json.getString("error");

	                        final GoalApplication app = (GoalApplication) getApplicationContext();
	                        app.onGamesSeen();

                            Log.e("JSON", json.toString());
                            if(error.equals("0")){
                                duelRequestAllowed = true;
                            } else if(error.equals("1") | error.equals("2") | error.equals("3")){
                                Intent i = new Intent(getApplicationContext(), InitActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.putExtra("LOGOUT", true);

                                startActivity(i);
                                StrategoalActivity.this.finish();
                            } else{
                                duelRequestAllowed = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
				try{
					if (Build.VERSION.SDK_INT >= 17) {
						if (!StrategoalActivity.this.isDestroyed()) {
							loadingDialog.dismiss();
						}
					} else if (StrategoalActivity.this.isFinishing()) {
						loadingDialog.dismiss();
					}
				}catch(Exception e){}
            }
        });

        request.setShouldCache(false);

        request.setRetryPolicy(new DefaultRetryPolicy(
                60000 * 2,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        );

        requestQueue.getCache().clear();
        requestQueue.add(request);
    }

    public void setPendingShareId(String shareId){
        pendingShareId = shareId;
    }

	/**
	 * Applies the returned profile to every duel against that opponent, then moves on to the next
	 * queued share.
	 */
	public void onFacebookPosted(String opponentId, String name, String link, Bitmap avatar, String gameId, boolean enabled){
		setAvatarForUser(opponentId, name, link, avatar);

		Log.e("Facebook", "RETURNED");
		sendNextFacebookPost();
	}

	/**
	 * Updates each duel of the opponent on the UI thread and decrements pendingCount once per
	 * duel. Both adapters refresh only when the count reaches exactly zero. Does nothing when the
	 * opponent has no grouped duels.
	 */
	public void setAvatarForUser(String opponentId, final String name, final String link, final Bitmap avatar){

        if(duelsByName == null){
            return;
        }
        ArrayList<Duel> duels = duelsByName.get(opponentId);
        if(duels == null){
            return;
        }
        int count = duels.size();
        for(int i = 0; i < count; i++){
            final Duel duel = duels.get(i);
            if(duel != null){

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        duel.setUserName(name);
                        duel.setFacebookAvatar(avatar);
                        duel.setUserLink(link);

                        if((pendingCount.decrementAndGet()) == 0){
                            onGoingAdapter.notifyDataSetChanged();
                            endedAdapter.notifyDataSetChanged();
                        }
                    }
                });

            }
        }
    }

	/**
	 * Shows the tutorial popup at most once. The in-memory flag covers this activity, and the
	 * stored "TrickInfoDuelList" count covers later launches.
	 */
	public void showTrickInfoOnce(AppDatabase db){

		if(!trickInfoShown && !(db.getTrick("TrickInfoDuelList") > 0)){

			trickInfoShown = true;
            db.saveTrickCount(1, "TrickInfoDuelList");
            showAcceptDuelPopup();
		}
	}

    // Callbacks and API access

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Request 100 is the points store. A non-negative "pointsDuel" updates the total; with a
        // "purchase" entry it is added to the history and cached, and without one the list is
        // marked expired and reloaded.
        if(requestCode == 100){
            if(result != null){
                int pointsDuel = result.getIntExtra("pointsDuel", -1);
                if(pointsDuel >= 0){
                    points = pointsDuel;
                    if(pointsFragment != null){
                        pointsFragment.setOffset(pointsDuel);
                    }
                    updatePointsView();
					if(pointsFragment != null && result.hasExtra("purchase")){

						String extra = result.getStringExtra("purchase");
						if(extra != null){
							JSONObject jsonEntry = null;

							try {
								jsonEntry = new JSONObject(extra);

								pointsFragment.addEntry(jsonEntry);
								saveDuelPointsPurchase(jsonEntry);
							} catch (JSONException e) {
							}
						}
					} else{
						AppDatabase db = new AppDatabase(this);
						clearDuelListDate(db);
						reloadDuels();
					}
                }
            }
        } else if(requestCode == 40){
            // Request 40 handles a share result for pendingShareId: RESULT_OK removes that duel
            // from the ongoing adapter, and 1 resumes it. Any other result keeps the id.
            if(pendingShareId != null) {
                if (resultCode==Activity.RESULT_OK) {
                    onGoingAdapter.removeDuel(pendingShareId);
                    pendingShareId = null;
                }else if(resultCode == 1){
                    onGoingAdapter.resumeGame(pendingShareId);
                    pendingShareId = null;
                }
            }
        } else if(requestCode == 47){
            if(resultCode == 1){
                openDuelInfo();
            }
        } else if(requestCode == 46){
            if(resultCode == 1){
                sendRematch();
            }
        } else if(requestCode == 32){

            // Request 32 returns from a game. A friendly match brings the ongoing tab back, then
            // the adapter applies the game result and the list is re-sorted.
            if(friendlyMatch){

                friendlyMatch = false;
                showOnGoingTab();
            }

            onGoingAdapter.onGameResult(result);
            sortDuels();
		} else{
            super.onActivityResult(requestCode, resultCode, result);
        }
    }

    /**
     * Plays the close sound and delays finishing through finishAfterDelay instead of closing at
     * once.
     */
    @Override
    public void onBackPressed() {
	    SoundPlayer.playSound(getApplicationContext(), R.raw.popup_out);
        finishAfterDelay();
    }

    /**
     * Dispatches clicks by view id. The stats and info buttons stay pressed for 100 ms before
     * opening their screens, so the pressed state is visible. The ended tab asks the server for
     * permission only while duelRequestAllowed is false.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == newDuelLayout.getId() || view.getId() == newDuelButton.getId()){
            SoundPlayer.playSound(this, R.raw.duelo_04);
	        requestNewDuel();
        } else if(view.getId() == statsButton.getId()){
	        statsButton.setSelected(true);
	        SoundPlayer.playSound(this, R.raw.btn_generico);
	        new Handler().postDelayed(new Runnable() {
		        @Override
		        public void run() {
			        statsButton.setSelected(false);
			        openStatsDuels();
		        }
	        }, 100);
        } else if(view.getId() == myPointsTab.getId()){
	        SoundPlayer.playSound(this, R.raw.btn_generico);
	        showMyPoints();
        } else if(view.getId() == onGoingTab.getId()){
	        SoundPlayer.playSound(this, R.raw.btn_generico);
			showOnGoingTab();
        } else if(view.getId() == endedTab.getId()){
	        SoundPlayer.playSound(this, R.raw.btn_generico);
	        showEndedTab();
            if(!duelRequestAllowed) {
                checkDuelAllowance();
            }
        }else if(view.getId() == usePointsButton.getId()){
	        SoundPlayer.playSound(this, R.raw.btn_generico);
            openPointsStore();
        } else if(view.getId() == backButton.getId()){
            onBackPressed();
        } else if(view.getId() == infoButton.getId()){
            infoButton.setSelected(true);
	        SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    infoButton.setSelected(false);
                    openDuelInfo();
                }
            }, 100);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Binds views and listeners, creates the adapters and maps, registers the receiver and adds
     * the points fragment. The duel list itself loads later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content-transition feature must be requested before setContentView, which comes
        // next.
        if(Build.VERSION.SDK_INT >= 21){
            Fade fade = new Fade();
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setEnterTransition(fade);
        }

        setContentView(R.layout.activity_strategoal);

        paused = false;

	    final AppDatabase db = new AppDatabase(this);
	    final String[] userData = db.getUserIdAndToken();
	    // The logged-in user's id, compared with each game's userOne in parseDuels.
	    userId = userData[0];

	    newDuelButton = (LinearLayout) findViewById(R.id.btnNewGameDuel);
	    newDuelButton.setOnClickListener(this);

	    noDuelsLayout = (RelativeLayout) findViewById(R.id.rlNoDuels);
        noEndedDuelsLayout = (RelativeLayout) findViewById(R.id.rlNoDuelsEnded);
	    noDuelsLayout.setVisibility(View.GONE);
        noEndedDuelsLayout.setVisibility(View.GONE);

        pointsEvolutionLayout = (RelativeLayout) findViewById(R.id.rlPointsEvolution);

	    duelsLayout = (RelativeLayout) findViewById(R.id.rlDuels);
	    pointsLayout = (RelativeLayout) findViewById(R.id.rlPoints);

        statsButton = (RelativeLayout) findViewById(R.id.btnStatsDuel);

        newDuelTopContainer = (RelativeLayout) findViewById(R.id.rlNewDuelTopContainer);
        backTopContainer = (RelativeLayout) findViewById(R.id.rlBackTopContainer);
		pointsTotalTopContainer = (RelativeLayout) findViewById(R.id.rlPointsTotalTopContainer);
        newDuelLayout = (RelativeLayout) findViewById(R.id.btnNewDuel);
		pointsTotalText = (TextView) findViewById(R.id.tvPointsTotal);
		pointsIcon = (ImageView) findViewById(R.id.imPointsDuel);
		spiderIcon = (ImageView) findViewById(R.id.imSpiderPointsDuel);

		spiderIcon.setVisibility(View.GONE);

		onGoingTab = (RelativeLayout) findViewById(R.id.btnOnGoing);
	    endedTab = (RelativeLayout) findViewById(R.id.btnEnded);
        myPointsTab = (RelativeLayout) findViewById(R.id.btnMyPoints);

	    usePointsButton = (RelativeLayout) findViewById(R.id.btnUsePoints);

        onGoingBadge = (TextView) findViewById(R.id.tvPendingOnGoing);

	    endedBadge = (TextView) findViewById(R.id.tvPendingEnded);

        backButton = (Button) findViewById(R.id.btnBack);

        infoButton = (RelativeLayout) findViewById(R.id.btnInfo);
        infoIcon = (ImageView) findViewById(R.id.imInfo);

		onGoingList = (ListView) findViewById(R.id.lvStrategoalOnGoing);
		endedList = (ListView) findViewById(R.id.lvStrategoalEnded);

        onGoingAvatarBottom = (ImageView) findViewById(R.id.imAvatarBottomOnGoing);
        endedAvatarBottom = (ImageView) findViewById(R.id.imAvatarBottomEnded);

        avatarIds = new ArrayList<>();

        ImageView background = (ImageView) findViewById(R.id.imStrategoalBackground);
        BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(),
                BitmapUtils.decodeResource(getResources(), R.drawable.main_bg_green_circle_to_black_from_top));

        // Set alpha
        ColorMatrix cm = new ColorMatrix(new float[]{
                1, 1, 1, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 0.65f, 0
        });

        // The matrix sets red to the sum of the source red, green and blue, zeroes green and blue,
        // and scales alpha by 0.65.
        backgroundDrawable.setColorFilter(new ColorMatrixColorFilter(cm));

        background.setBackground(backgroundDrawable);

		onGoingDuels = new ArrayList<>();
        endedDuels = new ArrayList<>();

		// Each adapter wraps its list directly; parseDuels changes the lists in place and then
		// notifies the adapters.
		onGoingAdapter = new DuelListAdapter(this, onGoingDuels);
        endedAdapter = new DuelListAdapter(this, endedDuels);

		onGoingList.setAdapter(onGoingAdapter);
		endedList.setAdapter(endedAdapter);

        pendingCount = new AtomicInteger(0);
		pendingOtherCount = new AtomicInteger(0);

        // 65 by 80 dp in pixels for avatar loads; at a density of 2.0 that is 130 by 160.
        int witdhAvatar = 65, heightAvatar = 80;
        avatarWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, witdhAvatar, getResources().getDisplayMetrics());
        avatarHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightAvatar, getResources().getDisplayMetrics());

        newDuelLayout.setOnClickListener(this);
        statsButton.setOnClickListener(this);
        onGoingTab.setOnClickListener(this);
	    endedTab.setOnClickListener(this);
        myPointsTab.setOnClickListener(this);
        backButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        usePointsButton.setOnClickListener(this);

        duelsByKey = new HashMap<>();
		duelsByName = new HashMap<>();

	    // Registered here, before any refresh, so code-59 broadcasts can reload the list while the
	    // screen is open.
	    receiverRegistered = registerNotificationReceiver();

	    Intent intent = getIntent();
        // When the intent has "FIRST_USE", both first-use flags are set; parseDuels clears
        // firstUseDone once ongoing duels exist.
        if(intent.hasExtra("FIRST_USE")){
            firstUseDone = true;
            firstUse = true;
        }

	    loadingDialog = new LoadingDialog(this);

	    addPointsFragment();

		userPhotoUrl = null;

        // runnables() must run first, because startBlink posts animationRunnable.
        runnables();
        startBlink();

        loadBottomAvatars();

	    // The "callback" extra counts only when "pointsDuel" is also true; it decides whether
	    // finishWithResult returns the points.
	    if(intent.getBooleanExtra("pointsDuel", false)){
		    callbackRequested = intent.getBooleanExtra("callback", false);
        }
    }

	@Override
	public void onDestroy(){
		super.onDestroy();

		// Cancelling the dialog here prevents it from outliving the activity window.
		if(loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.cancel();
		}

        // Cancels requests tagged with either context and then every remaining request, stops the
        // queue and sets it to null. Listeners that are still pending will not run after
        // destruction.
        if(requestQueue != null) {
            requestQueue.cancelAll(getApplicationContext());
            requestQueue.cancelAll(this);

            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });

            requestQueue.stop();
            requestQueue = null;
            Log.e("Memory", "Queue stopped");
        }

        // The periodic redraw timer would otherwise keep posting to a destroyed activity.
        if(refreshTimer != null){
            refreshTimer.cancel();
            refreshTimer = null;
        }

        releaseResources();
	}

    private void runnables(){
        // Each run wiggles the info icon, schedules the next run through startBlink ten seconds
        // later, and starts one blink sequence.
        animationRunnable = new Runnable() {
            @Override
            public void run() {
                Animation giggleAnimation = AnimationUtils.loadAnimation(StrategoalActivity.this, R.anim.giggle_animation);
                infoIcon.startAnimation(giggleAnimation);
                startBlink();
                blinkHandler.post(blinkRunnable);
            }
        };

        // Trace with blinkLimit 2: selected for 200 ms, deselected for 300 ms (count 1), selected
        // for 200 ms, then deselected with count 2. blinkCount then resets to 0 for the next
        // animation run.
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                if(!blinkState){
                    infoIcon.setSelected(true);
                }else{
                    infoIcon.setSelected(false);
                    blinkCount++;
                }

                blinkState = !blinkState;

                if (blinkCount < blinkLimit) {
                    if(blinkState){
                        blinkHandler.postDelayed(blinkRunnable, 200);
                    }else{
                        blinkHandler.postDelayed(blinkRunnable, 300);
                    }
                } else {
                    blinkCount = 0;
                }
            }
        };
    }

	@Override
	public void onPause(){
        super.onPause();
		// Only updates the shared static flag; requests and timers keep running while paused.
		paused = true;
	}

    private void cancelNotifications(ArrayList<String> gameIds){
        // For each game id, four notification ids are cancelled: the String.hashCode of the id
        // with "9", "10", "true" or "false" appended. Three fixed ids are cancelled afterward.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String id;
        int gameCommon;
        for(int i = 0, count = gameIds.size(); i < count; i++){
            id = gameIds.get(i);
            gameCommon = (id + Integer.toString(9)).hashCode();
            manager.cancel(gameCommon);

            gameCommon = (id + Integer.toString(10)).hashCode();
            manager.cancel(gameCommon);

            gameCommon = (id + Boolean.toString(true)).hashCode();
            manager.cancel(gameCommon);

            gameCommon = (id + Boolean.toString(false)).hashCode();
            manager.cancel(gameCommon);
        }
        manager.cancel(10);
        manager.cancel(8);
        manager.cancel(9);
    }

	@Override
	protected void onResume() {
        super.onResume();

	    paused = false;

        // Refreshes unless a popup that set skipResumeRefresh is returning. Only the first resume
        // may use the cache; later ones call refreshDuels(false), which reaches the server only
        // when the list date has passed.
        boolean refresh = !skipResumeRefresh;

        if(refresh) {
            refreshDuels(useCacheOnResume);
            useCacheOnResume = false;
        }

        if(!trickInfoShown) {
            showTrickInfoOnce(new AppDatabase(this));
        }

	    firstResume = false;
        // Cleared after each resume, so the skip covers exactly one return.
        skipResumeRefresh = false;

        ImmersiveActivity.setImmersive(getWindow());
	}

	public void unregisterNotificationReceiver(){
		// The flag prevents a second unregister, which LocalBroadcastManager would otherwise
		// receive for a receiver it no longer holds.
		if(receiverRegistered){
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(notificationReceiver);
			receiverRegistered = false;
		}
	}

    /**
     * Refresh without showing the cache; the server is called only when the list date has passed
     * or was cleared beforehand.
     */
    public void reloadDuels(){
        refreshDuels(false);
    }

    /**
     * Writes the new total and puts the purchase entry first in the cached points history, then
     * saves duelsData under cacheKey. The next cached load then shows the purchase without a
     * server call. A null duelsData throws here, and nothing is saved.
     */
    public void saveDuelPointsPurchase(JSONObject entry){
        try {
            duelsData.put("pointsDuel", points);

            JSONArray entries;

            try{
                // The history is stored as a JSON string, not a nested array; a missing or
                // unreadable history starts empty.
                entries = new JSONArray(duelsData.getString("duelPointsHistoric"));
            }catch(JSONException e){
                entries = new JSONArray();
            }

            // put(0, ...) overwrites the first element of the array, so the newest purchase sits
            // at position 0.
            entries.put(0, entry);

            duelsData.put("duelPointsHistoric", entries.toString());

            AppDatabase db = new AppDatabase(this);
            db.saveCall(cacheKey, 0, duelsData.toString());
        } catch (JSONException e) {
        }
    }

    public void onAvatarLoaded(Duel duel, Bitmap bitmap, final Activity activity){

		Log.e("Avatar", duel.getAvatarUrl());
		// The bitmap goes to every duel grouped under this opponent; an ungrouped duel gets it
		// alone.
		ArrayList<Duel> duels = duelsByName.get(duel.getOpponentId());
        if(duels != null){
	        int count = duels.size();
            for(int i = 0; i < count; i++){
	            Log.e("Avatar", Integer.toString(i));
                duels.get(i).setAvatar(bitmap);
            }
        }else{
            Log.e("Avatar", "simple");
            duel.setAvatar(bitmap);
        }
        // Visible-range check for this index, taken on the ongoing list when it has rows and on
        // the ended list otherwise.
        final int index = duel.getIndex();

        // Posted to the main looper, so list views are read and adapters notified on the UI
        // thread. The chain continues from there with the next avatar.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(onGoingAdapter != null) {
                    avatarSlots = avatarSlots + 1;

                    int first, last;
                    if(onGoingDuels.size() > 0){
                        last = onGoingList.getLastVisiblePosition();
                        first = onGoingList.getFirstVisiblePosition();
                    }else{
                        last = endedList.getLastVisiblePosition();
                        first = endedList.getFirstVisiblePosition();
                    }

                    // Adapters are refreshed only when the loaded row is on screen; off-screen
                    // rows pick up the bitmap when they scroll in or when the queue runs empty.
                    if(index >= first && index <= last) {
                        onGoingAdapter.notifyDataSetChanged();
                        endedAdapter.notifyDataSetChanged();
                    }
                }

				if(activity != null) {
					loadNextAvatar(avatarWidth, avatarHeight, activity);
				}
            }
        }, 0);

    }

	public void onFacebookPostDone(){
		// Refreshes both adapters on the UI thread when the last counted share has finished, then
		// sends the next one.
		if((pendingCount.decrementAndGet()) == 0){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onGoingAdapter.notifyDataSetChanged();
                    endedAdapter.notifyDataSetChanged();
                }
            });
		}

		sendNextFacebookPost();
	}
}
