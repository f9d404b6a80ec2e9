/*
 * Shows match results fetched from a server, either as one sorted match list or as teams grouped
 * into three league lists, with a button to switch between the two views. loadMatches first
 * replays the cached JSON from AppDatabase. Once the stored next-call date has passed, it posts a
 * Volley request. The response goes through processMatches, which resets or merges rows via
 * addMatch and registerTeam, adds placeholder rows, sorts, and notifies the adapters. A Handler
 * timer calls loadMatches again. The loading flag makes a call return early while a request is
 * pending. Separately, decorative illustrations slide across the orange bar in a loop kept going
 * by ImageAnimationListener and ImageAnimationRestarter.
 */
package com.zalbetec.activities.matches;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.zalbetec.R;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.popup.matches.MatchesTeamDetailsActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.adapter.TeamAdapter;
import app.db.AppDatabase;
import app.game.model.GameEvent;
import app.game.model.ScheduledEvent;
import app.limits.AppUrls;
import app.matches.adapters.MatchesAdapter;
import app.model.RankedItem;
import app.util.AvatarPicker;
import app.util.BitmapUtils;
import app.util.CodeLabel;
import app.util.DateUtils2;
import app.util.Illustration;
import app.util.MatchHelper;
import app.util.SoundPlayer;
import app.util.TeamNames;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchesResultsActivity extends ImmersiveAppActivity implements View.OnClickListener {

	/**
	 * Delay in ms before the timer reloads; the timer's runnable resets timerDelay to this value
	 * each time it fires.
	 */
	private static int DEFAULT_REFRESH_MS = 61000;

	/**
	 * A slide lasts animBaseDuration plus a random share of animDurationRange, e.g. 10000 + 0.5 *
	 * 18000 = 19000 ms.
	 */
	private int animBaseDuration = 10000;
	private int animDurationRange = 18000;
	private int animOffsetStep = 2000;
	private int animOffsetBase = 2000;
	private int animStartOffsetRange = 1000;
	/**
	 * Number of sliding illustration views and animations created in setupAnimations.
	 */
	private int imageCount = 6;

	/**
	 * AppDatabase keys for the cached response and next-call date: the first for the normal
	 * request, the second for the ongoing (fast) request.
	 */
	private String cacheKey;
	private String fastCacheKey;
	private RequestQueue requestQueue;
	private JSONObject lastMatchesJson;
	private JSONObject lastUpdateJson;
	/**
	 * Keys are "teamId_league", so each team is added to a league list at most once, however many
	 * matches it appears in.
	 */
	private HashMap<String, Boolean> registeredTeams;
	/**
	 * Maps matchID to its row, so updates change existing rows instead of appending duplicates.
	 */
	private HashMap<String, ScheduledEvent> matchesById;
	/**
	 * Maps the league keys "32", "1" and "7" to the lists behind adapter1, adapter2 and adapter3;
	 * other keys have no list.
	 */
	private HashMap<String, ArrayList<RankedItem>> teamsByLeague;
	private MatchesAdapter matchesAdapter;
	private ArrayList<GameEvent> matchItems;
	/**
	 * Record whether the live header row and the trailing row are already in matchItems.
	 */
	private boolean hasTopPlaceholder = false;
	private boolean hasBottomPlaceholder = false;
	private TeamAdapter adapter1;
	private TeamAdapter adapter2;
	private TeamAdapter adapter3;
	/**
	 * matchID to live flag; created lazily in processMatches, so hasLiveMatch must not run before
	 * the first processMatches call.
	 */
	private HashMap<String, Boolean> matchLiveState;
	private Handler handler5;
	private Runnable timerRunnable;
	private float animStartAlpha = 0f;
	private float animEndAlpha = 0.4f;
	private boolean loading = false;
	/**
	 * Delay for the next timer post; isTimeToCall may shorten it to the time left before the
	 * ongoing call is due.
	 */
	private int timerDelay = DEFAULT_REFRESH_MS;
	/**
	 * True until the first onResume, so that resume does not repeat the load started in onCreate;
	 * while true, loadMatches also replays the normal cache.
	 */
	private boolean firstLoad = true;
	/**
	 * Number of views whose first draw must happen before the postponed enter transition may
	 * start.
	 */
	private int pendingDraws = 0;
	private boolean reserved = false;
	private boolean showingMatches = true;
	private RelativeLayout btnMatchesLayout;
	private RelativeLayout orangeBar;
	/**
	 * Half the screen height in pixels; the upper bound for each illustration's random top margin.
	 */
	private int animHeight;
	/**
	 * Role names passed to AvatarPicker.randomRoleIllustration; each view's previous role is
	 * appended when it gets a new illustration.
	 */
	private ArrayList<String> usedImageNames;
	/**
	 * Package-private because ImageAnimationListener reads it by index.
	 */
	ArrayList<ImageView> imageViews;
	private ArrayList<Animation> animations;
	/**
	 * Role currently shown by each image view; "" until the view gets its first illustration.
	 */
	private String[] currentImageNames;
	private ImageView illustration;
	private ImageView headerImage;
	private RelativeLayout teamsLayout;
	private ListView leagueList1;
	private ListView leagueList2;
	private ListView leagueList3;
	private TextView tvActiveTab;
	private TextView tvInactiveTab;
	private Button btnMatches;
	private Button btnBack;
	private ListView matchesList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must come before setContentView; the enter transition stays postponed
		// until deferTransition sees the header draw.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
			postponeEnterTransition();
		}
		setContentView(R.layout.activity_matches_results);
		Resources resources = getResources();

		// The screen background is a bitmap drawn through a fixed ColorMatrix filter.
		RelativeLayout bgLayout = (RelativeLayout) findViewById(R.id.rlStats);
		Bitmap bitmap = BitmapUtils.loadBitmap(getResources(),
												R.drawable.main_bg_green_circle_to_black_from_top);
		BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
		ColorMatrix colorMatrix = new ColorMatrix(new float[] {0.4f, 0.4f, 0.4f, 0.0f, 0.0f,
															  0.4f, 0.6f, 0.4f, 0.0f, 0.0f,
															  0.6f, 0.6f, 0.6f, 0.0f, 0.0f,
															  0.0f, 0.0f, 0.0f, 1.0f, 0.0f});
		drawable.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		bgLayout.setBackground(drawable);
		this.cacheKey = "matches_results";
		this.fastCacheKey = "matches_results_fast";
		this.btnMatchesLayout = (RelativeLayout) findViewById(R.id.rlBtnMatches);
		this.btnMatchesLayout.setVisibility(View.GONE);
		this.orangeBar = (RelativeLayout) findViewById(R.id.imOrangeBar);
		this.illustration = (ImageView) findViewById(R.id.imIllustration0);
		this.teamsLayout = (RelativeLayout) findViewById(R.id.rlTeams);
		this.matchesList = (ListView) findViewById(R.id.lvMatches);
		this.matchesList.setVisibility(View.VISIBLE);
		this.teamsLayout.setVisibility(View.GONE);
		this.leagueList1 = (ListView) findViewById(R.id.lvLeague1);
		this.leagueList2 = (ListView) findViewById(R.id.lvLeague2);
		this.leagueList3 = (ListView) findViewById(R.id.lvLeague3);
		this.tvActiveTab = (TextView) findViewById(R.id.tvResultsActive);
		this.tvInactiveTab = (TextView) findViewById(R.id.tvResultsInactive);
		this.tvActiveTab.setText(R.string.matches_results_all);
		this.tvInactiveTab.setText(R.string.matches_results_teams);
		this.btnBack = (Button) findViewById(R.id.btnBack);
		this.btnBack.setOnClickListener(this);
		this.headerImage = (ImageView) findViewById(R.id.imHeader);

		// Shared element name for the header; deferTransition releases the postponed transition
		// after the header's first draw.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.headerImage.setTransitionName("matches_results");
			deferTransition(this.headerImage);
		}

		this.btnMatches = (Button) findViewById(R.id.btnMatches);
		this.btnMatches.setOnClickListener(this);

		this.matchesById = new HashMap();
		this.teamsByLeague = new HashMap();
		this.registeredTeams = new HashMap();
		this.matchItems = new ArrayList();
		this.matchesAdapter = new MatchesAdapter(this, this.matchItems);
		this.matchesList.setAdapter(this.matchesAdapter);
		// Each league list is registered in teamsByLeague under its key, so registerTeam appends
		// to the same list the adapter displays.
		ArrayList<RankedItem> teams1 = new ArrayList();
		this.adapter1 = new TeamAdapter(this, teams1);
		this.leagueList1.setAdapter(this.adapter1);
		this.teamsByLeague.put("32", teams1);
		ArrayList<RankedItem> teams2 = new ArrayList();
		this.adapter2 = new TeamAdapter(this, teams2);
		this.leagueList2.setAdapter(this.adapter2);
		this.teamsByLeague.put("1", teams2);
		ArrayList<RankedItem> teams3 = new ArrayList();
		this.adapter3 = new TeamAdapter(this, teams3);
		this.leagueList3.setAdapter(this.adapter3);
		this.teamsByLeague.put("7", teams3);
		// Initial load; the first onResume skips loading because firstLoad is still true.
		loadMatches(false);
		// Posted so that setupAnimations runs after the current main-thread message, i.e. after
		// onCreate has returned.
		new Handler().post(new Runnable() {
			public void run() {
				MatchesResultsActivity.this.setupAnimations();
			}
		});
	}

	public void onDestroy() {
		super.onDestroy();
		// Pending requests are cancelled and the queue is stopped before the timer is removed, so
		// no reload is queued for a destroyed activity.
		stopRequestQueue();
		stopTimer();
	}

	public void onPause() {
		super.onPause();
		// The timer is stopped while paused; onResume calls loadMatches again, which restarts the
		// timer.
		stopTimer();
	}

	public void onResume() {
		super.onResume();
		// Reload when returning to the screen, except on the first resume that follows onCreate.
		if (!this.firstLoad)
			loadMatches(false);
		this.firstLoad = false;
	}

	public void onStop() {
		stopTimer();
		super.onStop();
	}

	/**
	 * True when any match is flagged live in matchLiveState.
	 */
	private boolean hasLiveMatch() {
		Iterator<String> keyIterator = this.matchLiveState.keySet().iterator();
		int size = this.matchLiveState.size();
		while (keyIterator.hasNext()) {
			String key = keyIterator.next();
			Boolean liveStatus = this.matchLiveState.get(key);
			if (liveStatus != null && liveStatus)
				return true;
		}
		return false;
	}

	/**
	 * Reads integer team ids from json[league] and registers each under that league, with the name
	 * looked up by id alone. A missing key or a bad entry ends the loop silently; teams registered
	 * before the error stay registered.
	 */
	private void addTeamsFromArray(JSONObject json, String league) {
		try {
			JSONArray jArray = json.getJSONArray(league);
			int size = jArray.length();
			for (int i = 0; i < size; i++) {
				int id = jArray.getInt(i);
				registerTeam(id, TeamNames.getTeamName(this, null, id), league);
			}
		} catch (JSONException localJSONException) {
		}
	}

	/**
	 * Registers teams from "leagues_teams" for the three league keys; if that object is missing,
	 * nothing is added.
	 */
	private void addLeagueTeams(JSONObject json) {
		try {
			JSONObject jObj = json.getJSONObject("leagues_teams");
			addTeamsFromArray(jObj, "1");
			addTeamsFromArray(jObj, "32");
			addTeamsFromArray(jObj, "7");
		} catch (JSONException localJSONException) {
		}
	}

	// Returns true when the match is still being played.
	private boolean addMatch(JSONObject obj, boolean isUpdate) {
		// Any missing required field (matchID, team ids and names, category, scores, state, or
		// both date fields) reaches the outer catch and returns false without adding a row.
		try {
			String localString = obj.getString("matchID");
			int homeId = obj.getInt("localID");
			String home = obj.getString("localTeam");

			home = TeamNames.getTeamName(getApplicationContext(), home, homeId);

			int awayId = obj.getInt("visitorID");
			String away = obj.getString("visitorTeam");

			away = TeamNames.getTeamName(getApplicationContext(), away, awayId);

			// Matches in category "26" are skipped before any team or row is registered.
			String category = obj.getString("categoryID");
			if (category.equals("26"))
				return false;
			// leagueID is optional and stays "" when absent.
			String league = "";
			try {
				league = obj.getString("leagueID");
			} catch (JSONException e) {
			}

			// Teams are registered under the category, so only matches whose category is "32", "1"
			// or "7" fill the team lists.
			registerTeam(homeId, home, category);
			registerTeam(awayId, away, category);

			Date matchDate;
			String dateString;
			// Prefers dateUTC and falls back to date; if both are missing, the outer catch returns
			// false.
			try {
				dateString = obj.getString("dateUTC");
			} catch (JSONException e) {
				dateString = obj.getString("date");
			}

			matchDate = DateUtils2.parseDate(dateString);
			// A date that cannot be parsed drops the match.
			if (matchDate == null)
				return false;

			// dateString is reused to hold the formatted time stored as the row's tag.
			dateString = DateUtils2.formatTime(this, matchDate);
			String dateLabel = DateUtils2.formatDateWithOptionalYear(this, matchDate, true, true);

			int localScore = obj.getInt("localScore");
			int visitorScore = obj.getInt("visitorScore");
			int state = obj.getInt("matchState");
			// A matchState of 100 or more counts as finished, e.g. 100 is finished and 45 is not.
			boolean finished = state >= 100;

			// Derived flags are written back into the JSON, which is stored on the row and later
			// sent to the details screen.
			obj.put("ended", finished);
			String currentMinute = "";
			boolean ongoing = false;
			// An unfinished match counts as ongoing only if currentPeriod parses and formatElapsed
			// succeeds; otherwise the minute stays "" and the method returns false.
			if (!finished) {
				try {
					currentMinute = MatchHelper.formatElapsed(this, state, DateUtils2.parseDate(obj.getString("currentPeriod")));
					obj.put("minute", currentMinute);
					ongoing = true;
				} catch (Exception e) {
				}

				// A full load flags the match live and an update flags it not live. After an
				// update, hasLiveMatch is therefore true only for matches flagged by a full load
				// that the update did not report as ongoing.
				if (ongoing) {
					if (!isUpdate)
						try {
							matchLiveState.put(localString, true);
						} catch (Exception e) {
						}
					else
						try {
							matchLiveState.put(localString, false);
						} catch (Exception e) {
						}
				}
			}

			try {
				// Field mapping: kind and category hold the home and away names, order and slot
				// the scores, duration and count the team ids, title the matchID, cancelled the
				// finished flag, and header the category.
				ScheduledEvent match = matchesById.get(localString);
				boolean exists = match != null;
				if (!exists) {
					match = new ScheduledEvent();
					matchesById.put(localString, match);
				}
				match.setKind(home);
				match.setCategory(away);
				match.setSubtype(dateLabel);
				match.setTimestamp(matchDate.getTime());
				match.setTag(dateString);
				match.setOrder(localScore);
				match.setSlot(visitorScore);
				match.setDuration(homeId);
				match.setCount(awayId);
				match.setLabel(currentMinute);
				match.setCancelled(finished);
				match.setTitle(localString);
				match.setPinned(MatchHelper.isOvertime(state));
				obj.put("onBreak", match.getPinned());
				match.setHeader(category);
				match.setNote(league);
				match.setDate(matchDate);
				match.setJson(obj);

				// Full loads have cleared the map and list, so every match is appended; on updates
				// only unseen ids are appended, and existing rows change in place.
				if (!isUpdate || !exists)
					matchItems.add(match);

			} catch (JSONException e) {
				// If a put fails, the row may be left partly filled, but the ongoing result is
				// still returned.
				return ongoing;
			}
			return ongoing;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Restarts one view's slide with a new random duration (10000 to 28000 ms), a start offset
	 * under 1000 ms, a new illustration and scale, and a random top margin in [0, animHeight).
	 * ImageAnimationRestarter calls it after that view's previous run ends.
	 */
	final void startImageAnimation(int index) {
		Resources res = getResources();
		Animation anim = animations.get(index);
		anim.setDuration(animBaseDuration + (int) ((double) animDurationRange * Math.random()));
		anim.setStartOffset((int) (Math.random() * (double) animStartOffsetRange));
		ImageView view = imageViews.get(index);
		Illustration illustration = AvatarPicker.randomRoleIllustration(res, getPackageName(), usedImageNames, true);
		// The view's previous role is appended only after the new pick, so the pick is made
		// without it in the list.
		if (!currentImageNames[index].equals(""))
			usedImageNames.add(currentImageNames[index]);
		view.setImageResource(illustration.getDrawableId());
		float scale = illustration.getScale();
		view.setScaleX(scale);
		view.setScaleY(scale);

		currentImageNames[index] = illustration.getRole();
		AnimationSet animSet = new AnimationSet(true);
		AlphaAnimation alphaAnim = new AlphaAnimation(animStartAlpha, animEndAlpha);
		alphaAnim.setDuration(anim.getDuration());
		animSet.addAnimation(anim);
		ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		// Changes the existing layout params in place; the new margin takes effect on the view's
		// next layout.
		marginParams.topMargin = (int) ((double) animHeight * Math.random());
		view.startAnimation(anim);
	}

	/**
	 * Each animation gets a listener bound to its index, so when it ends, the same view and
	 * animation are restarted.
	 */
	private Animation createEnterAnimation(Activity activity, final int index) {
		Animation anim = AnimationUtils.loadAnimation(activity, R.anim.enter_right_exit_left_parent_short);
		anim.setInterpolator(new LinearInterpolator());
		anim.setAnimationListener(new ImageAnimationListener(this, index));
		return anim;
	}

	private void resetAnimations() {
		int nbAnimations = animations.size();
		for (int i = 0; i < nbAnimations; i ++) {
			Animation animation = animations.get(i);
			// fillAfter off, so the view does not hold the last frame between runs.
			animation.setFillAfter(false);
			animation.setInterpolator(new LinearInterpolator());
		}
	}

	/**
	 * Must run before any listener callback, because it creates imageViews, animations and
	 * currentImageNames, all indexed 0 to imageCount - 1.
	 */
	private void setupAnimations() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// e.g. a 1920-pixel-tall screen gives animHeight 960.
		animHeight = metrics.heightPixels * 1 / 2;
		usedImageNames = new ArrayList<String>();
		animations = new ArrayList();
		for(int i=0 ; i<imageCount ; i ++) {
			Animation animation = createEnterAnimation(this, i);
			animations.add(animation);
		}
		currentImageNames = new String[animations.size()];
		for(int i=0 ; i<animations.size(); i ++) {
			currentImageNames[i] = "";
		}
		imageViews = new ArrayList<ImageView>();
		for (int i=0 ; i<imageCount ; i ++) {
			ImageView imageView = new ImageView(this);
			// RelativeLayout.LayoutParams also extends MarginLayoutParams, which is why the later
			// casts to MarginLayoutParams succeed.
			imageView.setLayoutParams(new RelativeLayout.LayoutParams(illustration.getLayoutParams()));
			imageViews.add(imageView);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			// Views start invisible at 0.4 alpha; ImageAnimationListener makes each visible when
			// its animation starts.
			imageView.setVisibility(View.INVISIBLE);
			imageView.setAlpha(0.4f);
			orangeBar.addView(imageView);
		}

		resetAnimations();
		startAnimations(this);
	}

	/**
	 * Each id and league pair is marked registered even when the league has no list, so later
	 * calls for it return at once. Only the three listed leagues get a RankedItem: the id is its
	 * rank, the name its sort key and alias, and the league its label. E.g. id 12 in league "1"
	 * uses key "12_1".
	 */
	private void registerTeam(int id, String name, String league) {
		String key = id + "_" + league;
		Boolean teamExist = registeredTeams.get(key);
		if (teamExist == null) {
			registeredTeams.put(key, true);
			ArrayList<RankedItem> leagueTeams = teamsByLeague.get(league);
			if (leagueTeams == null)
				return;
			RankedItem teamItem = new RankedItem();
			teamItem.setRank(id);
			teamItem.setSortKey(name);
			teamItem.setAlias(name);
			teamItem.setLabel(league);
			leagueTeams.add(teamItem);
		}
	}

	/**
	 * A full load (isUpdate false) clears all rows and live flags and keeps json as
	 * lastMatchesJson; an update merges into existing rows and keeps json as lastUpdateJson.
	 * Returns true when any match in json is ongoing.
	 */
	private boolean processMatches(JSONObject json, boolean isUpdate, boolean insertOnGoing) {
		int placeholderIndex;
		if (matchItems == null) {
			matchItems = new ArrayList();
			hasTopPlaceholder = false;
			hasBottomPlaceholder = false;
		}
		if (matchLiveState == null)
			matchLiveState = new HashMap();

		if (!isUpdate) {
			// The map and the list are cleared together so they stay consistent; the list object
			// itself is kept because matchesAdapter holds it.
			matchesById.clear();
			matchItems.clear();
			matchLiveState.clear();
			hasTopPlaceholder = false;
			hasBottomPlaceholder = false;
			lastMatchesJson = json;
		} else
			lastUpdateJson = json;
		boolean added = false;
		try {
			JSONArray matchesArray = json.getJSONArray("matches");
			int len = matchesArray.length();

			added = false;
			for (int i = 0; i < len; i++) {
				if (addMatch(matchesArray.getJSONObject(i), isUpdate)) {
					added = true;
				}
			}
			// Header item shown while at least one match is being played
			if (added && !hasTopPlaceholder) {
				hasTopPlaceholder = true;
				ScheduledEvent placeholder = new ScheduledEvent();
				placeholder.setCancelled(false);
				placeholder.setActive(true);
				placeholder.setKind(null);
				placeholder.setTitle(null);
				matchItems.add(placeholder);
			} else if (!added && hasTopPlaceholder) {
				len = matchItems.size();
				placeholderIndex = 0;
				while (placeholderIndex < len) {
					GameEvent event = matchItems.get(placeholderIndex);
					if (event.getKind() == null && event.getActive()) {
						matchItems.remove(placeholderIndex);
						len--;
					} else {
						placeholderIndex ++;
					}
				}
			}
			// The trailing row is added once per full load; it is flagged cancelled and inactive,
			// unlike the header.
			if (!hasBottomPlaceholder) {
				hasBottomPlaceholder = true;
				ScheduledEvent placeholder1 = new ScheduledEvent();
				placeholder1.setCancelled(true);
				placeholder1.setActive(false);
				placeholder1.setKind(null);
				placeholder1.setTitle(null);
				matchItems.add(placeholder1);
			}

			// Order comes from GameEvent's natural ordering, so that ordering, not insertion
			// order, places the placeholder rows.
			Collections.sort(matchItems);
		} catch (JSONException err) {
		}

		// League team arrays are read only on full loads.
		if (!isUpdate)
			addLeagueTeams(json);

		// Team lists are sorted and every adapter is notified, even when parsing failed.
		Collections.sort(adapter1.getTeams());
		Collections.sort(adapter2.getTeams());
		Collections.sort(adapter3.getTeams());
		adapter1.notifyDataSetChanged();
		adapter2.notifyDataSetChanged();
		adapter3.notifyDataSetChanged();
		matchesAdapter.notifyDataSetChanged();

		return added;
	}

	/**
	 * Starts every slide with staggered offsets: view 0 at 0 ms, and each next view 2000 to 4000
	 * ms after the previous one, e.g. view 1 at 2000 to 4000 ms and view 5 at 10000 to 20000 ms.
	 */
	private void startAnimations(Activity parent) {
		Resources res = getResources();
		String packageName = parent.getPackageName();
		int i;
		int size = animations.size();
		int startDelay = 0;
		for(i=0 ; i<size ; i ++) {
			Animation anim = animations.get(i);
			anim.setDuration(animBaseDuration + (int) ((double)animDurationRange * Math.random()));
			anim.setStartOffset(startDelay);
			startDelay += animOffsetBase + (int) ((double)animOffsetStep * Math.random());
			ImageView view = imageViews.get(i);
			Illustration illustration = AvatarPicker.randomRoleIllustration(res, packageName, usedImageNames, true);
			if (!currentImageNames[i].equals(""))
				usedImageNames.add(currentImageNames[i]);
			view.setImageResource(illustration.getDrawableId());
			float scale = illustration.getScale();
			view.setScaleX(scale);
			view.setScaleY(scale);

			currentImageNames[i] = illustration.getRole();
			AnimationSet animSet = new AnimationSet(true);
			AlphaAnimation alphaAnim = new AlphaAnimation(animStartAlpha, animEndAlpha);
			alphaAnim.setDuration(anim.getDuration() / 2);
			animSet.addAnimation(anim);
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			marginParams.topMargin = (int) ((double) animHeight * Math.random());
			view.startAnimation(anim);
		}
	}

	/**
	 * Each deferred view's first pre-draw removes its listener and decrements pendingDraws; when
	 * the count reaches zero, the postponed enter transition starts. Returning true lets that
	 * frame draw.
	 */
	private void deferTransition(final View view) {
		pendingDraws ++;
		view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				view.getViewTreeObserver().removeOnPreDrawListener(this);
				pendingDraws --;

				if (pendingDraws <= 0 && Build.VERSION.SDK_INT >= 21)
					MatchesResultsActivity.this.startPostponedEnterTransition();
				return true;
			}
		});
	}

	/**
	 * Swaps list visibility, button background, header icon and tab labels; showingMatches is
	 * flipped last, so afterwards it tells which view is shown.
	 */
	private void toggleView() {
		if (showingMatches) {
			matchesList.setVisibility(View.GONE);
			teamsLayout.setVisibility(View.VISIBLE);
			btnMatches.setBackgroundResource(R.drawable.button_style_results_matches);
			headerImage.setImageResource(R.drawable.ic_results_teams);
			tvActiveTab.setText(R.string.matches_results_teams);
			tvInactiveTab.setText(R.string.matches_results_all);
		} else {
			matchesList.setVisibility(View.VISIBLE);
			teamsLayout.setVisibility(View.GONE);
			btnMatches.setBackgroundResource(R.drawable.button_style_results_teams);
			headerImage.setImageResource(R.drawable.ic_results_radar);
			tvActiveTab.setText(R.string.matches_results_all);
			tvInactiveTab.setText(R.string.matches_results_teams);
		}
		showingMatches = !showingMatches;
	}

	/**
	 * Due when no next-call date is stored or the current time is past it. When the ongoing call
	 * is not yet due, timerDelay becomes the ms left, e.g. a date 30 s ahead gives 30000. timeCall
	 * is non-null there, since a null date makes result true.
	 */
	private boolean isTimeToCall(AppDatabase appDB, boolean isOngoign) {
		String cacheUrl = cacheKey;
		if (isOngoign)
			cacheUrl = fastCacheKey;
		Date timeCall = appDB.getUrlDate(cacheUrl);
		Date date = new Date();
		boolean result = false;
		if (timeCall == null || date.after(timeCall))
			result = true;
		if (isOngoign && !result) {
			Log.e("TimerMatches", "Time to call before = " + timerDelay);
			timerDelay = (int) (timeCall.getTime() - date.getTime());
			Log.e("TimerMatches", "Time left to call = " + timerDelay);

		}
		return result;
	}

	/**
	 * Cancels pending requests with three filters, the last matching every request, then stops the
	 * queue and drops it; loadMatches creates a new one when needed.
	 */
	private void stopRequestQueue() {
		if (requestQueue != null) {
			requestQueue.cancelAll(getApplicationContext());
			requestQueue.cancelAll(this);
			requestQueue.cancelAll(new RequestQueue.RequestFilter() {
				public boolean apply(Request<?> request) {
					return true;
				}
			});
			requestQueue.stop();
			requestQueue = null;
			Log.e("Memory", "Queue stopped");
		}
	}

	/**
	 * The runnable is created once and resets timerDelay before a full load. Removing any pending
	 * post first leaves at most one queued run.
	 */
	public void startTimer() {
		Log.e("TimerMatches", "Set timer");
		if (timerRunnable == null) {
			timerRunnable = new Runnable() {
				public void run() {
					Log.e("TimerMatches", "GetMatches");
					timerDelay = DEFAULT_REFRESH_MS;
					loadMatches(false);
				}
			};
		}
		if (handler5 != null) {
			handler5.removeCallbacks(timerRunnable);
		} else {
			handler5 = new Handler();
		}
		handler5.postDelayed(timerRunnable, timerDelay);
	}

	/**
	 * Sends the match JSON to the details screen. On API 21 and above, when a selected view and a
	 * flag view in its parent exist, the transition shares them under "content" + matchID and
	 * "country" + matchID; otherwise a plain start is used.
	 */
	public void openMatchDetails(ScheduledEvent match, View selectedView) {
		Intent intent = new Intent(this, MatchesTeamDetailsActivity.class);
		intent.putExtra("match", match.getJson().toString());

		if (selectedView != null && Build.VERSION.SDK_INT >= 21) {
			View localScoreView = selectedView.findViewById(R.id.tvLocalScore);
			View visitorScoreView = selectedView.findViewById(R.id.tvVisitorScore);
			View localNameView = selectedView.findViewById(R.id.tvLocalName);
			View visitorNameView = selectedView.findViewById(R.id.tvVisitorName);
			View flagView = null;
			if(selectedView.getParent() != null) {
				flagView = ((View)selectedView.getParent()).findViewById(R.id.imFlag);
			}
			if(flagView!=null) {
				ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this,
																						 Pair.create(selectedView,
																									 "content" + match.getTitle()),
																						 Pair.create(flagView,
																									 "country" + match.getTitle())
				);
				startActivity(intent, options.toBundle());
			} else {
				startActivity(intent);
			}
		} else {
			startActivity(intent);
		}
	}

	/**
	 * Removes the pending run but keeps the handler, so startTimer reuses it.
	 */
	public void stopTimer() {
		Log.e("TimerMatches", "Stop timer");
		if (handler5 != null) {
			handler5.removeCallbacks(timerRunnable);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == btnMatches.getId()) {
			// Each button plays its sound before acting.
			SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
			toggleView();
		} else if (id == btnBack.getId()) {
			SoundPlayer.playSound(getApplicationContext(), R.raw.popup_out);
			onBackPressed();
		}
	}

	/**
	 * Saves a null next-call date for the normal or fast key; isTimeToCall treats a null stored
	 * date as due.
	 */
	public void resetCallTime(AppDatabase appDB, boolean isOngoing) {
		if (!isOngoing)
			appDB.saveUrlDate(cacheKey, null);
		else
			appDB.saveUrlDate(fastCacheKey, null);
	}

	/**
	 * The next-call date is now plus the stored delay for the action, added in seconds, e.g. 60
	 * gives one minute later.
	 */
	private void scheduleNextCall(AppDatabase appDB, boolean onGoing) {
		String id = cacheKey;
		String action = "repCallMatchesResults";
		if (onGoing) {
			id = fastCacheKey;
			action = "repCallMatchesResultsOnGoing";
		}
		Date currentDate = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentDate);
		calendar.add(Calendar.SECOND, appDB.getCallDelayMinutes(action));
		appDB.saveUrlDate(id, calendar.getTime());
	}

	private void loadMatches(boolean onGoing) {
		// Returns at once while a request is pending.
		if (loading)
			return;
		loading = true;
		AppDatabase appDB = new AppDatabase(this);
		String id = cacheKey;
		if (onGoing)
			id = fastCacheKey;
		CodeLabel cache = appDB.getCall(id);
		JSONObject previousJson = null;
		int dataHash = 0;
		// On the first load, or on any ongoing load, the cached response is replayed for immediate
		// display (as an update when ongoing), and its hash code is kept to send to the server.
		if ((firstLoad || onGoing) && cache != null) {
			dataHash = cache.getCode();
			String jsonStr = cache.getLabel();
			if (jsonStr != null && !jsonStr.equals("")) {
				try {
					previousJson = new JSONObject(jsonStr);
					processMatches(previousJson, onGoing, true);
				} catch (Exception localJSONException1) {
				}
			}
		}
		String finalId = id;
		// Not due and cached: a normal load chains to the ongoing load, which may fetch or just
		// restart the timer. Without a cache, the server is always called.
		if (!isTimeToCall(appDB, onGoing) && cache != null) {
			loading = false;
			if (!onGoing)
				loadMatches(true);
			else {
				startTimer();
			}
			return;
		}
		Log.e("MatchesTeam", "Calling server");
		String[] userId = appDB.getUserIdAndToken();
		String url;
		if (onGoing) {
			// The URL is the base URL followed by the user id, "/" and the token.
			url = AppUrls.getMatchesResultsOnGoingUrl()+userId[0]+"/"+userId[1];
		} else {
			url = AppUrls.getMatchesResultsUrl()+userId[0]+"/"+userId[1];
		}
		// Created lazily and recreated after stopRequestQueue has dropped it.
		if (requestQueue == null)
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		final int finalDataHash = dataHash;
		StringRequest stringRequest2 = new StringRequest(Request.Method.POST, url,
														 new Response.Listener<String>() {
															 @Override
															 public void onResponse(String response) {
																 try {
																	 // Cleared first, so the loadMatches call further
																	 // down and later timer loads are not blocked.
																	 loading = false;
																	 JSONObject localJSONObject = new JSONObject(response);
																	 Log.e("MatchesList", "Server response");
																	 String err = localJSONObject.getString("error");
																	 if (err.equals("0")) {
																		 // A response without message_es throws here and
																		 // falls to the catch below, which only restarts the
																		 // timer.
																		 localJSONObject.getString("message_es");
																		 // The response is stored with the server's hashCode,
																		 // or 0 when absent, which getParams then omits.
																		 boolean hasNew = processMatches(localJSONObject, onGoing, false);
																		 scheduleNextCall(appDB, onGoing);
																		 int newHash = 0;
																		 try {
																			 newHash = localJSONObject.getInt("hashCode");
																		 } catch (JSONException e) {
																		 }
																		 appDB.saveCall(finalId, newHash, localJSONObject.toString());
																		 // After a normal fetch, the fast entry is saved with
																		 // an empty label (replay skips it) and the fast call
																		 // is scheduled. After a fast fetch with a live
																		 // match, the normal call time is reset and a full
																		 // load starts at once.
																		 if (!onGoing) {
																			 appDB.saveCall(fastCacheKey, newHash, "");
																			 scheduleNextCall(appDB, true);
																		 } else {
																			 if(hasLiveMatch()) {
																				 resetCallTime(appDB, false);
																				 loadMatches(false);
																			 }
																		 }
																		 // Every branch except the logout one restarts the
																		 // timer.
																		 startTimer();
																	 } else if (!err.equals("4")) {

																		 boolean err1 =
																			err.equals("1") | err.equals("2");
																		 // Errors "1", "2" and "3" send the user back to the
																		 // init screen with a logout flag and clear the task.
																		 // Error "4" and any other codes only restart the timer.
																		 if (err.equals("3") | err1) {
																			 Intent intent = new Intent(getApplicationContext(), InitActivity.class);
																			 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
																			 intent.putExtra("LOGOUT", true);
																			 startActivity(intent);
																			 finish();
																		 } else {
																			 startTimer();
																		 }
																	 } else {
																		 startTimer();
																	 }
																 } catch (Exception err) {
																	 // Any failure while handling the response, including
																	 // unparsable JSON, is logged and only restarts the
																	 // timer; loading is already false.
																	 err.printStackTrace();
																	 startTimer();
																 }
															 }
														 }, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network error, loading is cleared and the timer is restarted, so the next
				// try happens after timerDelay.
				loading = false;
				startTimer();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap();
				int dataHash1 = finalDataHash;
				// The cached hash code is sent only when positive.
				if (dataHash1 > 0) {
					params.put("hashCode", Integer.toString(dataHash1));
				}
				return params;
			}
		};
		// 120000 ms timeout, no retries, backoff multiplier 1.0.
		stringRequest2.setRetryPolicy(
				new DefaultRetryPolicy
						(
								120000,
								0,
								1.0f
						)
		);
		// Neither this response nor any earlier one is served from Volley's cache.
		stringRequest2.setShouldCache(false);
		requestQueue.getCache().clear();
		requestQueue.add(stringRequest2);
	}
}
