/*
 * Shows a user's list of matches over a background of looping illustrations. onCreate binds the
 * views and an adapter over the matches list, calls loadMatches, and posts initImageViews, which
 * builds six ImageViews with their animations and starts them; each animation's listener then
 * calls animateImage to restart its own slot. loadMatches first shows a cached JSON response from
 * AppDatabase. It then POSTs to the server with Volley when a reload is forced, when the stored
 * expiry has passed or when nothing is cached; a successful reply is parsed by parseUserData into
 * Snapshot rows and saved with a new expiry. The flags loading, firstPass and returningFromResult
 * keep onCreate, onResume, onActivityResult and the network callbacks from starting overlapping
 * loads.
 */
package com.zalbetec.activities.matches;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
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
import com.zalbetec.activities.InitActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.game.model.Snapshot;
import app.limits.AppUrls;
import app.db.AppDatabase;
import app.matches.adapters.NotStartedMatchAdapter;
import app.util.AvatarPicker;
import app.util.BitmapUtils;
import app.util.CodeLabel;
import app.util.DateUtils2;
import app.util.Illustration;
import app.util.SoundPlayer;
import app.util.TeamNames;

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
 * <p/>
 * Show the matches of the user (statistics)
 */
public class MatchesUserActivity extends ImmersiveAppActivity implements View.OnClickListener {

  /**
   * Id of the user whose matches are listed, read from the "userID" extra; it is also sent as the
   * "userID" POST parameter.
   */
  private String userId;
  private String userNick;
  /**
   * AppDatabase key for this user's cached response and its expiry date, built in onCreate as
   * "hash_matches_user_" plus userId.
   */
  private String cacheKey;
  private JSONObject userData;
  private Button backButton;
  private TextView titleView;
  private ListView matchesList;
  /**
   * Set while a load is in progress and cleared in both network callbacks and in the no-request
   * branch; while it is set, loadMatches returns at once.
   */
  private boolean loading = false;
  private RequestQueue requestQueue;
  private NotStartedMatchAdapter matchesAdapter;
  /**
   * The same list instance is handed to the adapter in onCreate, so it is cleared and refilled in
   * place rather than replaced.
   */
  private ArrayList<Snapshot> matches;
  private int hashCodeCache = 0;
  private boolean initialLoad = true;
  private RelativeLayout orangeBar;
  private ImageView illustrationView;

  /**
   * Durations are in milliseconds; a cycle lasts minDuration plus a random share of maxDuration,
   * between 10000 and 28000 ms.
   */
  private int halfScreenHeight, minDuration = 10000, maxDuration = 18000;
  /**
   * offsetBase and offsetRange stagger the first start of each slot; startOffsetRange bounds the
   * delay before each later restart.
   */
  private int offsetRange = 2000, offsetBase = 2000, startOffsetRange = 1000;
  /**
   * Role of the illustration currently shown in each slot, indexed like imageViews; an empty
   * string means the slot has not been filled yet.
   */
  private String[] imageKeys;
  /**
   * Package-private because MatchesAnimationListener reads it by slot position to show and hide
   * the views.
   */
  ArrayList<ImageView> imageViews;
  private ArrayList<Animation> animations;
  /**
   * Roles that have been replaced in any slot, passed to AvatarPicker on every pick.
   */
  private ArrayList<String> usedKeys;
  private int imageCount = 6;
  private float alphaFrom = 0.0F, alphaTo = 0.4F;
  /**
   * True until loadMatches has read a cached entry or onResume has run once; the cached JSON is
   * parsed only while it is true.
   */
  private boolean firstPass = true;
  /**
   * Set when onActivityResult has already started a reload, so that the following onResume skips
   * its own loadMatches call.
   */
  private boolean returningFromResult = false;

  /**
   * Reload the data from the server ignoring the cache
   */
  private void reloadMatches() {
    // The order matters: the expiry is cleared first and loadMatches(true) runs last, so the
    // request is always sent even though loading may already be false.
    AppDatabase appDatabase = new AppDatabase(this);
    // Clear the cache
    clearCache(appDatabase);
    invalidateMainMenu(appDatabase);
    loadMatches(true);
  }

  /**
   * Adjust the animations properties
   */
  private void configureAnimations() {
    // Each animation is reused for every cycle of its slot, so these settings apply to all later
    // restarts.
    int i, len = animations.size();
    for (i = 0; i < len; i++) {
      Animation animation = animations.get(i);
      animation.setFillAfter(false);
      animation.setInterpolator(new LinearInterpolator());
    }
  }

  /**
   * Launch the animations of the image views
   */
  private void initImageViews() {
    // Runs from the Handler post queued in onCreate, so it executes after onCreate has returned.
    int i;
    DisplayMetrics metrics = new DisplayMetrics();
    Display display = getWindowManager().getDefaultDisplay();
    display.getMetrics(metrics);
    // Integer arithmetic: a 1920-pixel-high display gives 960, and each image's top margin is then
    // chosen in the range 0 to 959.
    halfScreenHeight = metrics.heightPixels * 1 / 2;
    usedKeys = new ArrayList<String>();
    animations = new ArrayList<Animation>();
    // Animations are created before the views, and each one gets a listener bound to its index i,
    // which later selects imageViews.get(i).
    for (i = 0; i < imageCount; i++) {
      Animation animation = createAnimation(this, i);
      animations.add(animation);
    }
    // Every slot starts as "", so startAnimations adds nothing to usedKeys on the first pass.
    imageKeys = new String[animations.size()];
    for (i = 0; i < animations.size(); i++) {
      imageKeys[i] = "";
    }
    imageViews = new ArrayList<ImageView>();
    // Configure the image views
    for (i = 0; i < imageCount; i++) {
      ImageView imageView = new ImageView(this);
      // Each view copies the layout params of illustrationView, cast as RelativeLayout params, so
      // animateImage and startAnimations can later cast them to MarginLayoutParams and set
      // topMargin.
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(illustrationView.getLayoutParams());
      imageView.setLayoutParams(params);
      imageViews.add(imageView);
      imageView.setScaleType(ImageView.ScaleType.FIT_START);
      imageView.setVisibility(View.INVISIBLE);
      imageView.setAlpha(0.4F);
      orangeBar.addView(imageView);
    }
    configureAnimations();
    // Must come after imageViews is filled, because startAnimations indexes into it for every
    // animation.
    startAnimations(this);
  }

  /**
   * Update the expiration date in the AppDatabase
   */
  private void updateExpiration(AppDatabase appDatabase) {
    // The expiry is the current time plus the value of
    // getCallDelayMinutes("repCallMatchesResults"), added as seconds; isCacheExpired compares
    // against this stored date.
    String key = cacheKey;
    Date date = new Date();
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    cal.add(Calendar.SECOND, appDatabase.getCallDelayMinutes("repCallMatchesResults"));
    Date dateExpires = cal.getTime();
    appDatabase.saveUrlDate(key, dateExpires);
  }

  /**
   * Restarts slot i after its previous cycle has ended, using the same steps as startAnimations
   * but with a random start delay under startOffsetRange instead of a staggered offset.
   */
  final void animateImage(int i) {
    Resources res = getResources();
    String packageName = getPackageName();
    Animation animation = animations.get(i);
    // Math.random() is in [0,1), so the duration falls between 10000 and 27999 ms.
    animation.setDuration(minDuration + (int) (Math.random() * maxDuration));
    animation.setStartOffset((int) (Math.random() * startOffsetRange));
    ImageView imageView = imageViews.get(i);
    // The new illustration is picked before the slot's previous role is appended to usedKeys, so
    // that role is not yet in the list during this pick.
    Illustration illustration = AvatarPicker.randomRoleIllustration(res, packageName, usedKeys, true);
    if (!imageKeys[i].equals("")) {
      usedKeys.add(imageKeys[i]);
    }
    imageView.setImageResource(illustration.getDrawableId());
    float scale = illustration.getScale();
    imageView.setScaleX(scale);
    imageView.setScaleY(scale);
    imageKeys[i] = illustration.getRole();
    AnimationSet animationSet = new AnimationSet(true);
    AlphaAnimation alphaAnimation = new AlphaAnimation(alphaFrom, alphaTo);
    alphaAnimation.setDuration(animation.getDuration());
    animationSet.addAnimation(animation);
    ViewGroup.MarginLayoutParams margin;
    margin = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
    // The top margin is changed on the existing layout params without a new layout request.
    margin.topMargin = (int) (Math.random() * halfScreenHeight);
    // Starting the animation fires onAnimationStart, which makes the view visible; its end hides
    // the view and schedules the next call for this slot.
    imageView.startAnimation(animation);
  }

  /**
   * Start the exit animation in the illustration when this is just created
   */
  private void startAnimations(Activity activity) {
    // Starts every slot for the first time, using staggered start offsets so the images do not all
    // appear at once.
    Resources res = getResources();
    String packageName = activity.getPackageName();
    long baseAlphaDuration;
    int i, len = animations.size(), startOffset = 0;
    for (i = 0; i < len; i++) {
      Animation animation = animations.get(i);
      animation.setDuration(minDuration + (int) (Math.random() * maxDuration));
      animation.setStartOffset(startOffset);
      // The first slot starts at 0 ms and each following slot waits a further 2000 to 3999 ms; for
      // example, the second slot starts between 2000 and 3999 ms and the third between 4000 and
      // 7998 ms.
      startOffset += offsetBase + (int) (Math.random() * offsetRange);
      ImageView imageView = imageViews.get(i);
      Illustration illustration = AvatarPicker.randomRoleIllustration(res, packageName, usedKeys, true);
      if (!imageKeys[i].equals("")) {
        usedKeys.add(imageKeys[i]);
      }
      imageView.setImageResource(illustration.getDrawableId());
      float scale = illustration.getScale();
      imageView.setScaleX(scale);
      imageView.setScaleY(scale);
      imageKeys[i] = illustration.getRole();
      AnimationSet animationSet = new AnimationSet(true);
      AlphaAnimation alphaAnimation = new AlphaAnimation(alphaFrom, alphaTo);
      baseAlphaDuration = animation.getDuration() / 2;
      alphaAnimation.setDuration(baseAlphaDuration);
      animationSet.addAnimation(animation);
      ViewGroup.MarginLayoutParams margin;
      margin = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
      margin.topMargin = (int) (Math.random() * halfScreenHeight);
      imageView.startAnimation(animation);
    }
  }

  /**
   * Once the queue is stopped and set to null, the next loadMatches that sends a request creates a
   * new queue.
   */
  private void cancelRequests() {
    if (requestQueue != null) {
      requestQueue.cancelAll(getApplicationContext());
      requestQueue.cancelAll(this);
      // A filter that returns true for every request cancels them all, including any that carry no
      // tag.
      requestQueue.cancelAll(new RequestQueue.RequestFilter() {
        @Override
        public boolean apply(Request<?> r) {
          return true;
        }
      });
      requestQueue.stop();
      requestQueue = null;
    }
  }

  /**
   * <p>
   *   Load the User matches from server or, if the Cache still valid, from the AppDatabase
   * </p>
   * @param reload Reload the data from the server even if the Cache is still valid
   */
  private void loadMatches(boolean reload) {
    // A load that is already in progress blocks a new call, including forced reloads; the flag is
    // cleared in the callbacks.
    if (loading) {
      return;
    }
    loading = true;
    CodeLabel callResult;
    AppDatabase appDatabase = new AppDatabase(this);
    String key = cacheKey;
    String userId, token;
    int hashCode = 0;
    // The cached entry holds the hash code and the JSON text of the last successful response.
    callResult = appDatabase.getCall(key);
    // Cached data is shown only on the first load; later calls rely on the network response to
    // refresh the list.
    if (callResult != null && firstPass) {
      firstPass = false;
      hashCode = callResult.getCode();
      String text = callResult.getLabel();
      // An empty or unparseable cached text is skipped silently, leaving the list empty until a
      // response arrives.
      if (text != null && ! text.equals("")) {
        try {
          JSONObject jsonObject = new JSONObject(text);
          parseUserData(jsonObject);
        } catch (Exception ignored) {
        }
      }
    }
    // A request is sent if any one holds: a forced reload, no stored expiry or an expiry in the
    // past, or no cached entry at all.
    if (reload || isCacheExpired(appDatabase) || callResult == null) {
      // The local userId here is the logged-in user from AppDatabase and is used in the URL with
      // the token; it shadows the field, which holds the user being viewed.
      String[] userAndToken = appDatabase.getUserIdAndToken();
      userId = userAndToken[0];
      token = userAndToken[1];
      String url = AppUrls.getUserPorrasUrl() + userId + "/" + token;
      if (requestQueue == null) {
        requestQueue = Volley.newRequestQueue(getApplicationContext());
      }
      Response.Listener<String> responseListener;
      responseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String json) {
          try {
            // loading is cleared before parsing, so a failed parse does not leave later loads
            // blocked.
            loading = false;
            returningFromResult = false;
            JSONObject objResponse = new JSONObject(json);
            // A reply without an "error" key throws; the catch below prints it and nothing is
            // shown or saved.
            String error = objResponse.getString("error");
            if (error.equals("0")) {
              parseUserData(objResponse);
              updateExpiration(appDatabase);
              // A reply without "hashCode" is cached with 0, and 0 is never sent back, because
              // getParams only adds values above zero.
              int hashCode;
              try {
                hashCode = objResponse.getInt("hashCode");
              } catch (JSONException ignored) {
                hashCode = 0;
              }
              appDatabase.saveCall(key, hashCode, objResponse.toString());
            } else if (error.equals("4")) {
            } else if (error.equals("1") | error.equals("2") | error.equals("3")) {
              Intent i = new Intent(MatchesUserActivity.this.getApplicationContext(), InitActivity.class);
              i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                      | Intent.FLAG_ACTIVITY_NEW_TASK);
              i.putExtra("LOGOUT", true);
              startActivity(i);
              finish();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      };
      Response.ErrorListener errorListener;
      errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          loading = false;
          returningFromResult = false;
          // On any network failure the screen cancels its requests and goes back.
          exitActivity();
        }
      };
      // A final copy is needed because the anonymous StringRequest subclass reads it when building
      // the POST body.
      final int _hashCode = hashCode;
      StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
              responseListener, errorListener) {
                @Override
                protected Map<String, String> getParams() {
                  Map<String, String> params = new HashMap<String, String>();
                  if (_hashCode > 0) {
                    params.put("hashCode", Integer.toString(_hashCode));
                  }
                  // Sends the viewed user's id from the field, not the local userId used in the
                  // URL.
                  params.put("userID", MatchesUserActivity.this.userId);
                  return params;
                }
      };
      // The timeout is 2 * 60 * 1000 = 120000 ms, with 0 retries and a backoff multiplier of 1.0.
      stringRequest.setRetryPolicy(new DefaultRetryPolicy(2 * 60 * 1000, 0, 1.0f));
      // Together with clearing the queue cache, this makes the response come from the network
      // rather than from Volley's cache.
      stringRequest.setShouldCache(false);
      requestQueue.getCache().clear();
      requestQueue.add(stringRequest);
    } else {
      // The cache is still valid, so no request is made and the flag is released at once.
      loading = false;
    }
  }

  /**
   * A missing date counts as expired, which is how clearCache forces a reload: it stores null.
   */
  private boolean isCacheExpired(AppDatabase appDatabase) {
    boolean expired = true;
    Date date = new Date(), dateExpires;
    dateExpires = appDatabase.getUrlDate(cacheKey);
    if (dateExpires != null) {
      expired = date.after(dateExpires);
    }
    return(expired);
  }

  private Animation createAnimation(Activity mContext, int pos) {
    Animation animation;
    animation = AnimationUtils.loadAnimation(mContext,
            R.anim.enter_right_exit_left_parent_short);
    animation.setInterpolator(new LinearInterpolator());
    // The listener holds the activity and the slot index, which ties this animation to
    // imageViews.get(pos).
    animation.setAnimationListener(new MatchesAnimationListener(this, pos));
    return(animation);
  }

  /**
   * Turns one JSON match into a Snapshot and appends it to matches. A missing required key
   * (matchID, localID, visitorID, categoryID, or both team-name forms) throws JSONException, which
   * drops the match silently.
   */
  private void parseMatch(JSONObject match) {
    String idMatch, idCategory, localTeam_, visitorTeam_;
    String localTeam, visitorTeam, date_;
    int localId, visitorId;
    // -1 marks a score that is absent from the JSON.
    int localScore = -1, visitorScore = -1, localScoreSelf = -1, visitorScoreSelf = -1;
    try {
      idMatch = match.getString("matchID");
      localId = match.getInt("localID");
      visitorId = match.getInt("visitorID");
      try {
        // If "localTeam" or "visitorTeam" is missing, both names are taken from "localName" and
        // "visitorName" instead.
        localTeam_ = match.getString("localTeam");
        visitorTeam_ = match.getString("visitorTeam");
      } catch (JSONException e) {
        localTeam_ = match.getString("localName");
        visitorTeam_ = match.getString("visitorName");
      }
      localTeam = TeamNames.getTeamName(getApplicationContext(), localTeam_, localId);
      visitorTeam = TeamNames.getTeamName(getApplicationContext(), visitorTeam_, visitorId);
      idCategory = match.getString("categoryID");
      // Matches with category "26" are never listed.
      if (idCategory.equals("26")) {
        return;
      }
      try {
        date_ = match.getString("dateUTC");
      } catch (JSONException e) {
        date_ = match.getString("date");
      }
      // A date that DateUtils2 cannot parse drops the match.
      Date date = DateUtils2.parseDate(date_);
      if (date == null) {
        return;
      }
      String hour = DateUtils2.formatTime(this, date);
      String day = DateUtils2.formatDayOrRelative(this, date, true, true);
      // If "localScore" is present but "visitorScore" is missing, localScore keeps its value while
      // visitorScore stays -1; the same holds for the Self pair below.
      try {
        localScore = match.getInt("localScore");
        visitorScore = match.getInt("visitorScore");
      } catch (JSONException ignored) {
      }
      try {
        localScoreSelf = match.getInt("localScoreSelf");
        visitorScoreSelf = match.getInt("visitorScoreSelf");
      } catch (JSONException ignored) {
      }
      String porraID;
      // Tries "_id" first, then "porraID", and falls back to an empty string.
      try {
        porraID = match.getString("_id"); // Porra id
      } catch (JSONException e) {
        try {
          porraID = match.getString("porraID"); // Porra id
        } catch (JSONException e2) {
          porraID = "";
        }
      }
      // The Snapshot setters are reused as a match record: author and summary hold the team names,
      // url the day text, path the time text, rank and index the scores, depth and level the Self
      // scores, total and limit the team ids, owner the porraID, title the match id, and
      // description the category.
      final Snapshot snapshot = new Snapshot();
      snapshot.setAuthor(localTeam);
      snapshot.setSummary(visitorTeam);
      snapshot.setUrl(day);
      snapshot.setTimestamp(date.getTime());
      snapshot.setPath(hour);
      snapshot.setRank(localScore);
      snapshot.setIndex(visitorScore);
      snapshot.setDepth(localScoreSelf);
      snapshot.setLevel(visitorScoreSelf);
      snapshot.setTotal(localId);
      snapshot.setLimit(visitorId);
      snapshot.setOwner(porraID);
      snapshot.setTitle(idMatch);
      snapshot.setDescription(idCategory);
      snapshot.setCreated(date);
      matches.add(snapshot);
    } catch (JSONException e) {
    }
  }

  /**
   * Replaces the list contents with the matches in the JSON, updates the title and notifies the
   * adapter. It is used both for the cached text and for live responses.
   */
  private void parseUserData(JSONObject jsonObject) {
    JSONArray matches_;
    JSONObject match;
    if (matches == null) {
      matches = new ArrayList<Snapshot>();
    }
    // Cleared in place so the adapter, which holds this same list, sees the new rows.
    matches.clear();
    userData = jsonObject;
    // A reply without "nick" sets userNick to "" but keeps the title set earlier.
    try {
      userNick = jsonObject.getString("nick");
      String title = getString(R.string.user_matches) + " " + userNick;
      titleView.setText(title);
    } catch (JSONException e) {
      userNick = "";
    }
    try {
      matches_ = jsonObject.getJSONArray("matches");
      int i, len = matches_.length();
      for (i = 0; i < len; i++) {
        match = matches_.getJSONObject(i);
        parseMatch(match);
      }
      // Uses the natural ordering of Snapshot.
      Collections.sort(matches);
    } catch (JSONException e) {
    }
    // Runs even when "matches" is missing, so the list then shows as empty.
    matchesAdapter.notifyDataSetChanged();
  }

  /**
   * Both request codes reload from the server when the result is RESULT_FIRST_USER; code 52 also
   * requires non-null data.
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    if (requestCode == 52) {
      if (resultCode == RESULT_FIRST_USER) {
        if (data != null) {
          // Set before reloading so the onResume that follows this result does not call
          // loadMatches a second time.
          returningFromResult = true;
          reloadMatches();
        }
      }
    } else if (requestCode == 41) {
      if (resultCode == RESULT_FIRST_USER) {
        reloadMatches();
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onClick(final View v) {
    if (v.getId() == backButton.getId()) {
      SoundPlayer.playSound(getApplicationContext(), R.raw.popup_out);
      onBackPressed();
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_matches_user);
    Resources res = getResources();
    RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlStats);
    rl.setBackground(new BitmapDrawable(res,
            BitmapUtils.loadBitmap(res, R.drawable.main_bg_green_circle_to_black_from_top)));
    Intent i = getIntent();
    userId = i.getStringExtra("userID");
    userNick = i.getStringExtra("nick");
    // Without a user id there is nothing to request, so the screen closes before any views or data
    // are set up.
    if (userId == null || userId.equals("")) {
      finish();
      return;
    }
    cacheKey = "hash_matches_user_" + userId;
    titleView = (TextView) findViewById(R.id.tvUserMatches);
    // The title from the intent is shown at once and is replaced if the parsed data carries a
    // "nick".
    if (userNick != null) {
      String title = getString(R.string.user_matches) + " " + userNick;
      titleView.setText(title);
    }
    orangeBar = (RelativeLayout) findViewById(R.id.imOrangeBar);
    illustrationView = (ImageView) findViewById(R.id.imIllustration0);
    matchesList = (ListView) findViewById(R.id.lvMatches);
    matchesList.setVisibility(View.VISIBLE);
    backButton = (Button) findViewById(R.id.btnBack);
    backButton.setOnClickListener(this);
    // The adapter must be bound before loadMatches, because parsing the cached data calls
    // notifyDataSetChanged on it.
    matches = new ArrayList<Snapshot>();
    matchesAdapter = new NotStartedMatchAdapter(this, matches);
    matchesList.setAdapter(matchesAdapter);
    // Load the matches (if the cache is expired)
    loadMatches(false);
    // Posted so that the image views are built on a later turn of the message loop, after onCreate
    // has returned.
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        initImageViews();
      }
    });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cancels and stops the request queue so no callback runs after the screen is destroyed.
    cancelRequests();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Skipped on the first resume unless loadMatches already cleared firstPass by reading a cached
    // entry; in that case the call either returns early while a request is in flight or finds the
    // cache still valid.
    if (! firstPass) {
      if (! returningFromResult) {
        // Load the matches (if the cache is expired)
        loadMatches(false);
      }
    }
    // Both flags are reset on every resume, so returningFromResult suppresses only one onResume
    // reload.
    firstPass = false;
    returningFromResult = false;
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  public void exitActivity() {
    cancelRequests();
    onBackPressed();
  }

  /**
   * A null expiry makes isCacheExpired report true for this user's key.
   */
  public void clearCache(AppDatabase appDatabase) {
    appDatabase.saveUrlDate(cacheKey, null);
  }

  public void invalidateMainMenu(AppDatabase appDatabase) {
    // Stores a null expiry under the "mainMenuCompiled" key, the same way clearCache does for this
    // screen's key.
    appDatabase.saveUrlDate("mainMenuCompiled", null);
  }

  public String getUserNick() {
    return userNick;
  }

  public String getMatchesUserId() {
    return userId;
  }

}
