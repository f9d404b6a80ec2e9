/*
 * Shows a team's match history, goal scorers, per-player season statistics and league standings,
 * optionally narrowed to one player, and lets date sliders exclude older matches from the totals.
 * onCreate wires the views and loads the roster from MainActivity's team data. requestMatches then
 * fills matches from a database cache or a Volley POST, and parseMatchesResponse turns each match
 * into a GameEvent and credits goals to scorer lists. Moving a slider calls setCutoffDate, which
 * locks matches before the cutoff, subtracts or restores their goals, rebuilds roster counters and
 * totals, and re-ranks players. A level index decides which views refreshVisibility shows, and
 * several GameEvent setters are reused as plain slots for scores, team ids, the result and
 * per-player minutes.
 */
package com.zalbetec.activities.matches;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.popup.confirm.ConfirmLightBluePopupActivity;
import com.zalbetec.activities.popup.matches.MatchesTeamDetailsActivity;
import com.zalbetec.fragments.LeagueStandingsFragment;
import com.zalbetec.utilities.customlayouts.ImmersiveAppFragmentActivity;

import app.model.LineupPlayer;
import app.model.MatchPlayer;

import app.game.model.GameEvent;

import app.limits.AppUrls;

import app.util.AppConstants;
import app.util.BitmapUtils;
import app.util.CodeLabel;
import app.util.DateUtils2;
import app.util.FlashAnimator;
import app.util.NumberFormatter;
import app.util.SoundPlayer;
import app.util.TeamNames;

import app.adapter.PlayerScorerAdapter;
import app.db.AppDatabase;
import app.matches.adapters.MatchesAdapter;
import app.matches.adapters.ScorerAdapter;
import app.anim.AnimationHelper;
import app.text.SpanHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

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
 * Serves as the click listener for every button, with onClick routing by view id, and as the
 * standings listener with an empty onTeamSelected. Most fields are shared mutable state that
 * parsing, slider and click callbacks all update.
 */
public class MatchesTeamActivity  extends ImmersiveAppFragmentActivity implements LeagueStandingsFragment.LeagueStandingsListener, View.OnClickListener {

	/**
	 * Team shown on this screen. It is read from the "teamID" extra as a string or an int, and is
	 * 0 when absent; no roster or league data is loaded unless it is above 0.
	 */
	private int teamId = 0;
	/** Optional player id when opened from a player entry. */
	private String playerId = null;

	private String teamDisplayName;
	/**
	 * League id derived from the team. "1" sends an empty match list to the popup path and drops
	 * country from the subtitle, and "16" suppresses the standings level.
	 */
	private String leagueId = null;
	private RelativeLayout levelButton;
	
	/**
	 * Roster players keyed by string id. Only ids that parse to a positive integer are stored, so
	 * every counter built from match JSON reaches only these players.
	 */
	public HashMap <String,MatchPlayer> playersById;
	/**
	 * Roster shown by playersAdapter. It starts with four position placeholder rows and is kept
	 * sorted by position.
	 */
	private ArrayList<MatchPlayer> players;
	private JSONObject responseJson;
	private PlayerScorerAdapter playersAdapter;
	private ScorerAdapter scorersAdapter;
	/**
	 * Ranking rows for scorersAdapter. sortStatPlayers rebuilds it from roster players whose value
	 * for the selected stat is positive.
	 */
	private ArrayList<MatchPlayer> statPlayers;
	
	
	private TextView teamText;
	private TextView selectedDateText;
	private TextView matchesDateText;

	private TextView ownGoalsText;
	private RelativeLayout intervalsLayout;
	private TextView teamPlayerText;
	
	private TextView winsText;
	private TextView losesText;
	private TextView drawsText;
	private LinearLayout totalResultsLayout;
	
	/**
	 * Guards requestMatches against overlapping loads. It is cleared on a cached success, on a
	 * server response or on a network error.
	 */
	private boolean loading = false;
	/**
	 * Set once the subtitle has been built from filters, so parsePlayers pushes the matching
	 * player's position and country only once.
	 */
	private boolean filtersApplied = false;
	private RequestQueue requestQueue;

	/**
	 * True while the season level shows the roster list instead of the ranking.
	 */
	private boolean playersMode = false;
	/**
	 * Selected stat chip, 0 to 4. sortStatPlayers maps it through MatchEvent.fromIndex to goals,
	 * lineups, substitutions, benches or cards, in the same order as the titles.
	 */
	private int scoreIndex = 0;
	/**
	 * Selected level: 0 is matches with totals, 1 is goals, 2 is season players and 3 is standings
	 * only. It must stay below levelIcons.size().
	 */
	private int levelIndex = 0;

	/**
	 * Set when a start level was applied during parsing, so the cached load path keeps the header
	 * that selectLevel wrote.
	 */
	private boolean levelChanged = false;
	/**
	 * Level requested by the "level" extra. It is applied once matches are parsed; -1 means none.
	 */
	private int pendingLevel = -1;
	/**
	 * Set to 2 when level 2 was requested, so the load path reaches that level with two
	 * advanceLevel calls after writing the header text.
	 */
	private int pendingLevelAction = -1;
	/**
	 * Database key for the cached response and its expiry, one per team.
	 */
	private String cacheKey;

	/**
	 * matchCount counts matches at or after the cutoff, which is all of them right after loading.
	 * scoreCount counts parsed matches inside the season window. participationCount counts matches
	 * where the filtered player has an entry minute or goals.
	 */
	private int matchCount = 0;
	private int scoreCount = 0;
	private int participationCount = 0;
	/**
	 * goalsTotal sums the team's goals over parsed matches, or over counted matches after a cutoff
	 * pass. goalsSeasonTotal covers season matches only. goalsOtherTotal and ownGoalsTotal are
	 * remainders that collectCounts derives from these.
	 */
	private int goalsTotal = 0;
	private int goalsSeasonTotal = 0;
	private int goalsOtherTotal = 0;
	private int ownGoalsTotal = 0;
	/**
	 * Set once the no-matches popup has been shown. After that, advanceLevel reopens the popup
	 * instead of switching level.
	 */
	private boolean eurocupPending = false;
	
	/**
	 * Scorers already present in the season scorer list, keyed by player id, so later goals adjust
	 * the same row instead of adding a new one.
	 */
	private HashMap <String,MatchPlayer> eventGuestsById;
	/**
	 * Index into extraEventPlayers, a scorer list kept regardless of the season window.
	 * collectCounts sums it for the all-dates goal remainder.
	 */
	private HashMap <String,MatchPlayer> extraEventPlayersById;
	/**
	 * Start of the league's season, or null when unknown. A null value makes every date count as
	 * in season.
	 */
	private Date seasonDate;
	/**
	 * Lower bound that isInSeason compares against: the later of seasonDate and the current
	 * cutoff.
	 */
	private Date limitDate;
	private SeekBar seasonSeekBar;
	private SeekBar seekBar;
	/**
	 * Lets collectCounts run one initial cutoff pass at full progress when no season scorer
	 * snapshot exists yet.
	 */
	private boolean firstLoad = true;
	/**
	 * Cutoff last applied by setCutoffDate; null until the first pass.
	 */
	private Date cutOffDate = null;
	/**
	 * True from the first user move of the main slider until the debounced refresh runs.
	 */
	private boolean scrollPending = false;
	private ImageView playersIcon;
	private ImageView statsIcon;
	private TextView playersLabel;
	private TextView statsLabel;
	private LinearLayout bottomLayout;
	private Button backButton;
	private Button helpButton;
	
	private RelativeLayout helpLayer;
	private LinearLayout helpContent;
	private RelativeLayout helpOkButton;
	
	private LinearLayout actionButtonsLayout;

	/**
	 * One icon per level. Its size, 3 or 4, bounds levelIndex and the cycle in advanceLevel.
	 */
	private ArrayList<ImageView> levelIcons;
	/**
	 * The five stat icons and their matching titles, both in scoreIndex order.
	 */
	private ArrayList<View> scoreEventIcons;
	private ArrayList<String> scoreEventTitles;
	
	private LinearLayout fragmentLayout;
	private LinearLayout seekBarLayout;
	private ImageView clickLevelIcon;
	private ListView scorersList;
	private ListView playersList;
	private ListView matchesList;
	private MatchesAdapter matchesAdapter;
	private ArrayList<GameEvent> matches;
	private ArrayList<GameEvent> matchesVisible;
	/**
	 * Scorer list filled during parsing. refreshSeasonPlayers restores it from allSeasonPlayers
	 * after slider movement.
	 */
	private ArrayList<MatchPlayer> seasonPlayers;
	/**
	 * Receives a fresh copy of extraEventPlayers on each refresh.
	 */
	private ArrayList<MatchPlayer> seasonRankPlayers;
	/**
	 * Working scorer list that setCutoffDate adjusts while the slider moves.
	 */
	private ArrayList<MatchPlayer> allSeasonPlayers;
	/**
	 * All-dates scorer list, with one copy per scorer, indexed by extraEventPlayersById.
	 */
	private ArrayList<MatchPlayer> extraEventPlayers;
	private String teamName;
	/**
	 * Wins and losses over the counted matches. Draws are never stored and are derived as the
	 * remainder.
	 */
	private int winCount;
	private int lossCount;
	private LeagueStandingsFragment standingsFragment;
	/**
	 * Debounce handler and its task. The task restores the scorer lists after slider movement
	 * stops.
	 */
	private Handler handler6 = new Handler();
	private Runnable refreshRunnable = new Runnable() {
	    @Override
	    public void run() {
	        refreshSeasonPlayers();
	    }
	};
	

	/** Parses team roster and extracts optional player details (country, position). */
	private void parsePlayers(JSONArray playersJson, int teamId) {
		// Placeholders go in before the real players, and sortPlayers later orders them together
		// with the rest. If players is null, addPositionPlayers first creates the list and the
		// adapter.
		addPositionPlayers(players);
	    try {
	        // A null array throws inside this loop and lands in the outer catch, so only the
	        // placeholders get sorted. Each malformed entry is skipped by its own catch.
	        for (int i = 0, count = playersJson.length(); i < count; i++) {
	            JSONObject playerObj;
	            try {
	                playerObj = playersJson.getJSONObject(i);
	            } catch (JSONException ex) {
	                // skip invalid player object
	                continue;
	            }

	            // The shirt number is optional; -1 marks it as missing.
	            int shirtNumber = -1;
	            try {
	                shirtNumber = playerObj.getInt("number");
	            } catch (JSONException ex) {
	                // ignore
	            }

	            String playerId;
	            MatchPlayer player;
	            try {
	                // The name ("known") and the id are both required; an entry lacking either is
	                // skipped.
	                String playerName = playerObj.getString("known");
	                playerId = playerObj.getString("id");
	                player = new MatchPlayer(playerName, shirtNumber,playerId );
	            } catch (JSONException ex) {
	                // skip invalid player object
	                continue;
	            }

	            String country = null;
	            try {
	            	country = playerObj.getString("country");
	            	player.setEventText(country);
	            } catch (JSONException ex) {
	                // ignore
	            }

	            int positionIndex = -1;
	            try {
	            	// The position is an index into PlayerPosition. A missing key leaves -1 and
	            	// sets no position.
	            	positionIndex = playerObj.getInt("position");
	            	AppConstants.PlayerPosition playerPosition = AppConstants.PlayerPosition.values()[positionIndex];
	            	player.setPosition(this, playerPosition);
	            } catch (JSONException ex) {
	                // ignore
	            }

				if (playerId != null) {
					// For the player this screen was opened for, the roster's position and country
					// are written into the launching intent and the subtitle is rebuilt. This
					// happens once, because filtersApplied then stays true.
					if (!filtersApplied && this.playerId != null && this.playerId.equals(playerId)){
						Intent segmentedTitleButton2 = getIntent();
						segmentedTitleButton2.putExtra("position", positionIndex);
						segmentedTitleButton2.putExtra("country", country);
						applyFilterFromIntent(segmentedTitleButton2);
					}
					try {
						// A non-numeric id throws here, before add, so that player is left out of
						// the list. Ids of 0 or below are listed but not indexed, so match
						// counters never reach them.
						if (Integer.parseInt(playerId) > 0) {
							playersById.put(playerId, player);
						}
						player.setCaptain(false);
						players.add(player);
					} catch (Exception e1) {
					}
				}
	        }
	    } catch (Exception ex) {
	        // parsing should not crash
	    }
	    // sortPlayers also notifies the adapter.
	    sortPlayers();
	}

	private void resetPlayerStats() {
		if (players == null) {
			return;
		}
		
		// Zeroes every counter that setCutoffDate rebuilds, goals included, so each cutoff pass
		// recounts roster stats from scratch. The separate scorer-list objects are not touched
		// here.
		int listSize = players.size();
		
		for (int i = 0; i < listSize; i++) {
			MatchPlayer player = players.get(i);
			player.setEventCount(0);
			player.setFoulCount(0);
			
			player.setShotCount(0);
			player.setPassCount(0);

			player.setGoalCount(0);
			player.setSaveCount(0);
		}
	}

	private void onSeasonProgress(int progress, boolean fromUser) {
		if (matchesList != null) {
			matchesList.smoothScrollBy(0, 0);
		}
		// Calls to setProgress from code arrive with fromUser false and only do the scroll, so
		// syncing the bar programmatically never triggers a recount.
		if (fromUser) {
			
			// At the start of a drag, allSeasonPlayers is filled from seasonPlayers when it holds
			// fewer rows, so the cutoff passes adjust a complete scorer list.
			if (!scrollPending) {
				scrollPending = true;
				if (allSeasonPlayers != null && seasonPlayers != null && allSeasonPlayers.size() < seasonPlayers.size()) {
					allSeasonPlayers.clear();
					allSeasonPlayers.addAll(seasonPlayers);
				}
			}
			applyDateProgress(progress);
			// The list restore waits until movement pauses; see scheduleRefresh.
			scheduleRefresh();
			
		}
	}

	private void onSeasonSeekChanged(int progress, boolean fromUser) {
		if (fromUser == false || matches == null) {
			return;
		}

		int numberOfElements = matches.size();
		
		if(numberOfElements <= 0){
			return;
		}

		// The season bar spans from the first match's day to the season date, on the same base-10
		// curve as the main bar.
		Date date = matches.get(0).getDate();
		date.setHours(0);
		date.setMinutes(0);
		Date date3 = matches.get(numberOfElements-1).getDate();
		date3.setHours(0);
		date3.setMinutes(0);
		Date date2 = new Date();
		
		// Progress p gives the factor 10^(2p/100 − 2). For p = 100 the factor is 1, for 50 it is
		// 0.1 and for 0 it is 0.01, so the cutoff lands that fraction of the way from the first
		// match day.
		double exp = Math.pow(10, progress / 100.0f * 2.0f - 2.0f);
		double seasonrange = seasonDate.getTime() - date.getTime();
		long newTime = date.getTime() + (long) (seasonrange * exp) ;
		date2.setHours(0);
		date2.setMinutes(0);
		date2.setTime(newTime);
		
		// Converts the new cutoff back into main-bar units over the first-to-last match range. A
		// fraction of 0.1 gives log10 −1, then round((−1 + 2)·50) = 50. Fractions under 0.01 give
		// negative values, which are clamped to 0 below.
		double timeMili = date2.getTime() - date.getTime();
		double datesRange = date3.getTime() - date.getTime();
		
		double transformedProgress1 = Math.log((timeMili) / datesRange) / Math.log(10);
		
		int transformedProgress = (int) Math.round((transformedProgress1 + 2) *50);
		
	    // Logs the progress and transformed progress
	    Log.e("SeekBar", "Progress Season = " + progress);
	    Log.e("SeekBar", "Transformed Progress = " + transformedProgress);

	    // Uses the transformed progress instead of the raw progress
	    int finalProgress = transformedProgress >= 0 ? transformedProgress : 0; // Ensures progress does not go below 0
	    seekBar.setProgress(finalProgress);

		// Applies the cutoff right away and restores the scorer lists without the debounce the
		// main bar uses.
		setCutoffDate(date2);
		refreshSeasonPlayers();
	}
	
	private void applyDateProgress(int progress) {
		// Skips the conversion while no matches are loaded.
		if(matches != null && matches.size() > 0){
			applySeasonProgress(progress);
		}
	}
	
	
	private void initPlayersList() {
		players = new ArrayList<>();
		// The adapter shares the players list, so later in-place changes only need
		// notifyDataSetChanged.
		playersAdapter = new PlayerScorerAdapter(this, players);
		playersAdapter.setShowStats(true);

		playersList = (ListView)findViewById(R.id.lvPlayersList);
		playersList.setAdapter(playersAdapter);
	}

	
	/**
	 * Fills goal and own-goal labels in goals mode.
	 */
	private void updateGoalsText() {

		// collectCounts refreshes ownGoalsTotal and goalsOtherTotal first. On the very first call
		// it instead runs a full-range cutoff pass and leaves both values as they were.
		collectCounts();
		String titleText;
		int intValue2;
		// Level 1 shows all counted goals plus the share not credited to any scorer in the
		// all-dates list. For example, goalsTotal 12 with listed scorers summing 10 gives "12 … (2
		// …)". Otherwise it shows season goals minus own goals: 12 season goals with 9 credited
		// shows 9 and "(3 …)".
		if(levelIndex == 1){
			ownGoalsText.setVisibility(View.VISIBLE);
			titleText = "" + goalsTotal;
			intValue2 = goalsOtherTotal;
		} else {
			ownGoalsText.setVisibility(View.GONE);
			titleText = "" + (goalsSeasonTotal - ownGoalsTotal);
			intValue2 = ownGoalsTotal;
		}
		// In both branches the singular or plural wording is chosen from goalsTotal.
		if (goalsTotal == 1) {
			titleText += " " + getString(R.string.goals_team_date_singular); 
		} else {
			titleText += " " + getString(R.string.goals_team_date); 
		}

		// The bracketed line appears only for a positive remainder.
		if (intValue2 <= 0) {
			ownGoalsText.setVisibility(View.GONE);
		} else {
			String description = "(" + intValue2;
			if (intValue2 == 1) {
				description += " " + getString(R.string.matches_opponent_own_goals_single); 
			} else {
				description += " " + getString(R.string.matches_opponent_own_goals); 
			}
			description += ")"; 
			ownGoalsText.setText(description);
		}
		matchesDateText.setText(titleText);

	}

	/**
	 * Applies level switch UI and refreshes derived match metrics.
	 */
	private void selectLevel(int index) {
		// Out-of-range requests fall back to level 0, for example level 3 when only three icons
		// exist.
		if (levelIcons.size() <= index) {
			index = 0;
		}

		if(levelIndex < levelIcons.size()){
			levelIcons.get(levelIndex).setVisibility(View.GONE);
		}

		levelIndex = index;

		levelIcons.get(index).setVisibility(View.VISIBLE);

		refreshVisibility();
		
		// Level 3 shows only the standings, so the ratio texts are left alone.
		if (index < 3) {
			updateRatios();
		}
	}

	/**
	 * Updates participation KPI text based on selected seasonal/player scope.
	 */
	private void updateParticipateText(boolean seasonTab) {
		ownGoalsText.setVisibility(View.GONE);
		String participateText = "";
		// With a player filter, the text starts with that player's participation count and the
		// win/draw/loss block is hidden.
		if (playerId != null) {
			participateText = participationCount + " ";
			if (participationCount == 1) {
				participateText += getString(R.string.matches_player_participate_singular) + " ";
			} else {
				participateText += getString(R.string.matches_player_participate) + " ";
			}
			totalResultsLayout.setVisibility(View.GONE);
		}

		int numberOfMatches = matchCount;
		// The season tab uses scoreCount, the matches counted in the season window during parsing,
		// instead of matchCount.
		if (seasonTab) {
			numberOfMatches = scoreCount;
		} 
		participateText += numberOfMatches + " ";

		if (numberOfMatches == 1) {
			participateText += getString(R.string.matches_team_date_singular);
		} else {
			participateText += getString(R.string.matches_team_date);
		}
		matchesDateText.setText(participateText);
	}

	/**
	 * Switches segmented header to the players row mode.
	 */
	private void showPlayersMode() {
		playersMode = true;
		playersIcon.setImageResource(R.drawable.button_style_players_yellow);
		playersLabel.setText(R.string.matches_team_season_players_list);
	}

	/**
	 * Switches segmented header to the ranking row mode.
	 */
	private void showRankingMode() {
		playersMode = false;
		playersIcon.setImageResource(R.drawable.button_style_podium);
		playersLabel.setText(R.string.matches_team_season_players_ranking);
	}

	/**
	 * Builds the subtitle from the team name and the position/country filters.
	 */
	private void applyFilterFromIntent(Intent intent) {
		String filtersText = teamDisplayName;
		teamPlayerText.setVisibility(View.VISIBLE);
		filtersApplied = true;
		String selectedFilter;
		// The position is read as a string extra and lower-cased. The country follows unless
		// leagueId is "1", giving text such as "Team, forward, Country".
		if (intent.hasExtra("position")) {
			selectedFilter = intent.getStringExtra("position");
			if (selectedFilter != null) {

				filtersText += ", " + selectedFilter.toLowerCase();

				filtersApplied = true;
			}
		}
		if (!"1".equals(leagueId)) {
			if (intent.hasExtra("country")) {
				selectedFilter = intent.getStringExtra("country");
				if (selectedFilter != null) {

					filtersText += ", " + selectedFilter;

					filtersApplied = true;
				}
			}
		}
		
		teamPlayerText.setText(filtersText);
	}

	/**
	 * Injects inline icon/text for team-player help message.
	 */
	private void setupHelpText() {
		final TextView helpView = (TextView) findViewById(R.id.tv_help_5);
		
		Html.ImageGetter imageGetter = new Html.ImageGetter() {
			@SuppressWarnings("deprecation")
			@Override
			public Drawable getDrawable(String source) {
				// Every img tag resolves to the same drawable, sized to a square of the text
				// view's line height so it sits inline.
				Drawable d = getApplicationContext().getResources().getDrawable(R.drawable.ic_main_header_dedo);
				if (d != null) {
					d.setBounds(0, 0, (int) (helpView.getLineHeight() * 1.0f), (int) (helpView.getLineHeight() * 1.0f));
				}
				return d;
			}
		};
		
		SpannableStringBuilder s = new SpannableStringBuilder();
		
		String str = this.getString(R.string.matches_team_player_help_3) + " ";
		// Purple lead text, followed by one inline image.
		s.append(SpanHelper.createColoredText(this, str, R.color.purple));
		
		// Append image
		s.append(Html.fromHtml("<img src=\"img_drawable_image\"/>", imageGetter, null));
		
		helpView.setText(s);
	}

	/**
	 * Recomputes participation and win/draw/loss percentages for active match scope.
	 */
	private void updateRatios() {
		
		// When a player filter is active, the header text is left to showFilteredView.
		if (playerId == null) {

			if (levelIndex == 0) {

				updateParticipateText(false);

			} else if (levelIndex ==1) {

				updateGoalsText();
			} else {

				updateParticipateText(false);
			}
		}
		
		// Percentages are taken over counted matches with one decimal, and draws take the rest.
		// For example, 10 matches with 6 wins and 1 loss give 60.0, 10.0 and 30.0. With zero
		// matches the previous texts stay.
		if (matchCount > 0) {

			winsText.setText(
					Double.toString(NumberFormatter.round((winCount/(float)matchCount)*100,1)));

			losesText.setText(
					Double.toString(NumberFormatter.round((lossCount/(float)matchCount)*100,1)));

			drawsText.setText(
					Double.toString(NumberFormatter.round(((matchCount - (lossCount + winCount))/(float)matchCount)*100,1)));
		}
	}

	/** Persists next refresh timestamp for team matches cache. */
	private void scheduleRepCall(AppDatabase database) {
		// Save repcall date for next request.
		Date date = new Date();		
		Calendar cal = Calendar.getInstance(); // creates calendar
		cal.setTime(date); // sets calendar time/date
		// The delay returned by the database is added to now as seconds. The result is the expiry
		// that isCacheStale checks before reusing the cached response.
		cal.add(Calendar.SECOND, database.getCallDelayMinutes("repCallMatchesTeam"));
		date = cal.getTime();
		
		database.saveUrlDate(cacheKey, date);
	}

	/** Requests the standings fragment to load the league table. */
	private void updateStandings() {
		
		// A queue dropped by releaseQueue is recreated here.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		
		// The fragment comes from the layout lookup and may be null.
		if (standingsFragment != null) {
			standingsFragment.loadStandings(leagueId, Integer.toString(teamId), requestQueue);
		}
	}

	/** Shows only the standings fragment. */
	private void showStatsOnly() {
		actionButtonsLayout.setVisibility(View.GONE);
		scorersList.setVisibility(View.GONE);
		playersList.setVisibility(View.GONE);
		matchesList.setVisibility(View.GONE);
		ownGoalsText.setVisibility(View.GONE);
		seekBarLayout.setVisibility(View.GONE);
		fragmentLayout.setVisibility(View.VISIBLE);
		bottomLayout.setVisibility(View.GONE);
	}

	/** Main visibility dispatcher for season/player/stats sub-views. */
	private void refreshVisibility() {
		// Levels 0 to 2 first reset the shared views through hideSeasonViews, which also sets the
		// adapter mode. Then either the team layout or the player layout is chosen.
		if (levelIndex == 3) {
			showStatsOnly();
			return;
		} 
		hideSeasonViews();
		if (playerId == null) {
			showSeasonView(levelIndex);
		} else {

			showFilteredView(levelIndex);
		}
	}

	/**
	 * Shows season-scoped layouts depending on selected stat level.
	 */
	private void showSeasonView(int index) {

		// The main date bar is shown by default. The season bar replaces it only on level 2, and
		// only when a season date exists.
		seekBar.setVisibility(View.VISIBLE);
		seasonSeekBar.setVisibility(View.GONE);

		if (cutOffDate != null) {
			selectedDateText.setText(DateUtils2.formatRelativeDate(this, cutOffDate));
		}
		
		boolean seson = true;
		
		switch (index) {
		case 1:
			updateGoalsText();

			teamText.setText(teamDisplayName);

			scorersList.setVisibility(View.GONE);

			playersList.setVisibility(View.GONE);
			
			matchesList.setVisibility(View.VISIBLE);
			
			totalResultsLayout.setVisibility(View.GONE);
			
			break;
		case 2:

			if (seasonDate != null ) {
				seekBar.setVisibility(View.GONE);
				seasonSeekBar.setVisibility(View.VISIBLE);
			}
			// Season mode applies when the cutoff is earlier than the season start. The header
			// then counts season matches and shows the season date.
			seson = (cutOffDate != null ) && (seasonDate != null) && (cutOffDate.getTime() < seasonDate.getTime());

			updateParticipateText(seson);

			teamText.setText(teamDisplayName);

			if (playersMode) {

				playersList.setVisibility(View.VISIBLE);
				
				scorersList.setVisibility(View.GONE);
			} else {

				playersList.setVisibility(View.GONE);
				
				scorersList.setVisibility(View.VISIBLE);
			}

			matchesList.setVisibility(View.GONE);
			
			totalResultsLayout.setVisibility(View.GONE);
			
			
			if (seson == true) {
				
				selectedDateText.setText(DateUtils2.formatRelativeDate(this, seasonDate));
				
				
			}
			actionButtonsLayout.setVisibility(View.VISIBLE);
			
			break;
		default:
			
			updateParticipateText(false);

			ownGoalsText.setVisibility(View.GONE);
			
			teamText.setText(teamDisplayName);

			scorersList.setVisibility(View.GONE);

			playersList.setVisibility(View.GONE);
			
			matchesList.setVisibility(View.VISIBLE);
			
			totalResultsLayout.setVisibility(View.VISIBLE);
			
			break;
		}

	}

	/** Shows filtered matches list with computed participation and (index 2) goals text. */
	private void showFilteredView(int mode) {
		totalResultsLayout.setVisibility(View.GONE);
		playersList.setVisibility(View.GONE);
		// matchesVisible is rebuilt from matches on every call.
		matchesVisible.clear();
		int count = 0;
		String description = "";
		switch (mode) {

		case 1: {

			int matchCount = 0;
			GameEvent groupedEntry = null;
			int groupCount = 0;
			// A match counts as played when it has an entry minute (0 for a starter) or goals by
			// the player. Runs of other matches collapse into one placeholder GameEvent whose
			// priority holds the run length: played, missed, missed, played gives match, group of
			// 2, match. Locked matches are skipped and do not end a run.
			for (int i = 0, n = matches.size(); i < n; i++) {
				GameEvent entry = matches.get(i);
				
				if (entry.getLocked()) {
					continue;
				}
				
				// endTime and startTime hold the player's entry minute and goal count, set while
				// parsing.
				Integer scoreCount = entry.getEndTime();
				Integer startTime = entry.getStartTime();
				if (scoreCount != null && scoreCount >= 0 || startTime != null && startTime > 0) {
					matchCount++;
					matchesVisible.add(entry);
					groupedEntry = null;
					groupCount = 0;
				} else {
					if (groupCount == 0) {
						groupedEntry = new GameEvent();
						groupedEntry.setPriority(0);
						matchesVisible.add(groupedEntry);
					}
					groupedEntry.setPriority(groupedEntry.getPriority() + 1);
					groupCount++;
				}
			}
			count = matchCount; 

			description = count + " ";
			if (count > 1) {
				description += getString(R.string.matches_player_participate);
			} else {
				description += getString(R.string.matches_player_participate_singular);
			}

			break;
		}
		case 2: {
			int goalsCount = 0;
			GameEvent groupedEntry = null;
			int groupCount = 0;
			// Uses the same grouping, but only matches where the player scored stay visible, and
			// their goals are summed.
			for (int i = 0, n = matches.size(); i < n; i++) {
				GameEvent entry = matches.get(i);
				
				if (entry.getLocked()) {
					continue;
				}
				
				Integer startTime = entry.getStartTime();
				if (startTime != null && startTime > 0) {
					goalsCount += startTime;
					matchesVisible.add(entry);
					groupedEntry = null;
					groupCount = 0;
				} else {
					if (groupCount == 0) {
						groupedEntry = new GameEvent();
						groupedEntry.setPriority(0);
						matchesVisible.add(groupedEntry);
					}
					groupedEntry.setPriority(groupedEntry.getPriority() + 1);
					groupCount++;
				}
			}

			description = goalsCount + " ";
			if (goalsCount == 1) {
				description += getString(R.string.matches_player_goals_singular);
			} else {
				description += getString(R.string.matches_player_goals);
			}
			break;
		}
		default: {
			int participation = 0;
			// All matches stay visible; only unlocked ones with an entry minute or goals count as
			// participations.
			for (int i = 0, n = matches.size(); i < n; i++) {
				GameEvent entry = matches.get(i);
				
				if (entry.getLocked()) {
					continue;
				}
				
				Integer scoreCount = entry.getEndTime();
				Integer startTime = entry.getStartTime();
				if (scoreCount != null && scoreCount >= 0 || startTime != null && startTime > 0) {
					participation++;
				}
			}
			matchesVisible.addAll(matches);
			count = participation; 

			description = count + " ";
			if (count > 1) {
				description += getString(R.string.matches_player_participate);
			} else {
				description += getString(R.string.matches_player_participate_singular);
			}
		}
		}

		matchesAdapter.notifyDataSetChanged();
		
		// The trailing total is the team's counted matches from the matchCount field, not the
		// local counter used in case 1.
		count = matchCount; 
		description += " " + count;
		if (count == 1) {
			description += " " + getString(R.string.matches_team_date_singular);
		} else {
			description += " " + getString(R.string.matches_team_date);
		}

		matchesDateText.setText(description);

		scorersList.setVisibility(View.GONE);
		matchesList.setVisibility(View.VISIBLE);
		totalResultsLayout.setVisibility(View.GONE);
	}

	/** Shows filtered players list and hides scorers list. */
	private void showPlayersList() {
		playersList.setVisibility(View.VISIBLE);
		scorersList.setVisibility(View.GONE);
	}

	/** Shows global scorers list and hides filtered players list. */
	private void showScorersList() {
		playersList.setVisibility(View.GONE);
		scorersList.setVisibility(View.VISIBLE);
	}

	/** Adds one generic player row for a given position. */
	private void addPlayer(ArrayList<MatchPlayer> list, AppConstants.PlayerPosition position) {
		MatchPlayer player = new MatchPlayer(this, position);
		list.add(player);
	}

	/** Adds the full set of position placeholders (GK/DEF/MID/FWD) to target list/state. */
	private void addPositionPlayers(ArrayList<MatchPlayer> list) {
		// A null list means the roster is not set up yet, so the players list and adapter are
		// created and used instead.
		if (list == null) {
			initPlayersList();
			list = players;
			if (list == null) {
				return;
			}
		}
		addPlayer(list, AppConstants.PlayerPosition.Goalkeeper);
		addPlayer(list, AppConstants.PlayerPosition.Defender);
		addPlayer(list, AppConstants.PlayerPosition.Midfield);
		addPlayer(list, AppConstants.PlayerPosition.Forward);
	}

	private void showEurocupMessage() {
		// Later taps on the level button reopen this popup instead of switching level.
		eurocupPending = true;
		Intent intent = new Intent(this, ConfirmLightBluePopupActivity.class);

		intent.putExtra("ONLY_ACCEPT", true);

		// The popup takes parallel arrays of texts and colour ids, one colour per text, and shows
		// only an accept button.
		String[] texts = { teamDisplayName + " ",
				this.getString(R.string.matches_team_no_matches_eurocup) };

		intent.putExtra("textList", texts);

		int[] colors = { R.color.orange, R.color.purple };

		intent.putExtra("textColorList", colors);

		String matchCountText = "0 " + this.getString(R.string.league_standings_team_stats_matches_full);
		matchesDateText.setText(matchCountText);
		// Request code 25 is checked in onActivityResult.
		startActivityForResult(intent, 25);

	}

	/** Counts one more match for every roster player. */
	private void resetPlayerFlags() {
		// Called once per counted season match, so the save counter ends up as the number of such
		// matches. sortStatPlayers subtracts starts and substitute entries from it for the benches
		// stat.
		for (int i = 0, n = players.size(); i < n; i++) {
			players.get(i).incrementSaveCount();
		}
	}

	/** Initializes stats mode icons/labels and binds toggle handlers. */
	private void initStatsViews() {

		// Icons and titles must keep the same order, because scoreIndex indexes both.
		scoreEventIcons = new ArrayList<>();
		scoreEventIcons.add((View) findViewById(R.id.imGoal));
		scoreEventIcons.add((View) findViewById(R.id.imLineup));
		scoreEventIcons.add((View) findViewById(R.id.imSubstitution));
		scoreEventIcons.add((View) findViewById(R.id.imBench));
		scoreEventIcons.add((View) findViewById(R.id.rlCards));

		Resources r = this.getResources();
		scoreEventTitles = new ArrayList<>();
		scoreEventTitles.add(r.getString(R.string.matches_team_season_stat_goals));
		scoreEventTitles.add(r.getString(R.string.matches_team_season_stat_lineups));
		scoreEventTitles.add(r.getString(R.string.matches_team_season_stat_substitutions));
		scoreEventTitles.add(r.getString(R.string.matches_team_season_stat_benches));
		scoreEventTitles.add(r.getString(R.string.matches_team_season_stat_cards));


		actionButtonsLayout = (LinearLayout) findViewById(R.id.lyButtonsSeason);
		actionButtonsLayout.setVisibility(View.GONE);

		playersIcon = (ImageView) findViewById(R.id.imPlayers);

		statsIcon = (ImageView) findViewById(R.id.imStats);

		playersLabel = (TextView) findViewById(R.id.tvPlayers);

		statsLabel = (TextView) findViewById(R.id.tvStats);

		playersIcon.setOnClickListener(this);

		statsIcon.setOnClickListener(this);

		showRankingMode();

		scoreIndex = 0; // Position 0 = "Goals" tab

		scoreEventIcons.get(0).setVisibility(View.VISIBLE);
		
		statsLabel.setText(scoreEventTitles.get(scoreIndex));
	}
	
	private void loadTeamMatches(int teamId) {
		try {
			JSONArray playersJson = MainActivity.getTeamPlayers(this);
			int teamCount = playersJson.length();
			JSONArray teamPlayers = null;
			// Scans each league object for the team and stops at the first non-empty player array.
			// When no league has the team, the last lookup's empty array is parsed; when the list
			// itself is empty, null is parsed.
			for (int i = 0, n = teamCount; i < n; i++) {
				if (teamPlayers != null && teamPlayers.length() > 0) {
					break;
				}
				JSONObject teamObj = (JSONObject) playersJson.get(i);
				teamPlayers = findTeamPlayers(teamObj, teamId);
			}
			parsePlayers(teamPlayers, teamId);

		} catch (JSONException ex) {
		}
	}

	private void requestMatches() {
		
		if (loading) {
			return;
		}
		
		loading = true;

		final AppDatabase database = new AppDatabase(this);

		CodeLabel call = null;
		// The cached response is reused only while its expiry lies in the future. If the cached
		// text is missing or fails to parse, loading falls through to the server and sends the
		// cached hash code.
		boolean stale = isCacheStale(database);
		int hashCode = 0;
		
		if (stale == false) {
			call = database.getCall(cacheKey);
			if (call != null) {
				hashCode = call.getCode();
				
				String responseJsonStr = call.getLabel();
				if (responseJsonStr != null) {
					try {
						parseMatchesResponse(new JSONObject(responseJsonStr));
						
						// Full progress matches the freshly parsed state with no cutoff. The date
						// label shows the last match in list order.
						seekBar.setProgress(100);
						if (matches.size() > 0) {
							selectedDateText.setText(DateUtils2.formatRelativeDate(this, matches.get(matches.size() - 1).getDate()));
						}

						matchCount = matches.size();

						// When a start level was applied during parsing, the header text it wrote
						// is kept.
						if (levelChanged == false) {
							updateParticipateText(false);
						}

						loading = false;
						
						Log.e("MatchesTeam","Not calling server");
						// A requested level 2 is reached by stepping from 0 to 1 to 2 now that the
						// data exists.
						if (pendingLevelAction == 2) {
							pendingLevelAction = -1;
							advanceLevel();
							advanceLevel();
						}
						
						return;
					} catch (JSONException ex) {
						// Server refresh below.
					}
				}				
			}
		}

		Log.e("MatchesTeam","Calling server");
		String[] userData = database.getUserIdAndToken();
		// The user id and token are path segments of the URL.
		String url = AppUrls.getTeamMatchesUrl() + userData[0] + "/" + userData[1];

		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		}

 		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				try {

					loading = false;

					JSONObject jSONObject = new JSONObject(response);
					Log.e("MatchesList","Server response");
					String errorCode = jSONObject.getString("error");

					if (errorCode.equals("0")) {
						// Server OK? Get all information.

						jSONObject.getString("message_es");
						parseMatchesResponse(jSONObject);
						
						// An empty match list returns before saving, so nothing is cached and the
						// expiry is not moved.
						if ((matches == null) || (matches.size() == 0)) {
							return;
						}
						
						seekBar.setProgress(100);
						selectedDateText.setText(DateUtils2.formatRelativeDate(MatchesTeamActivity.this,
								matches.get(matches.size() - 1).getDate()));

						matchCount = matches.size();

						updateParticipateText(false);

						scheduleRepCall(database);

						if (pendingLevelAction == 2) {
							pendingLevelAction = -1;
							advanceLevel();
							advanceLevel();
						}
						
				        // The server's hashCode is stored with the response, or 0 when absent.
				        // requestMatches sends it only when the cache is still fresh but unusable.
				        int hashCode = 0;
				        try {
				        	hashCode = jSONObject.getInt("hashCode");
				        } catch (JSONException ex) {
						}
						database.saveCall(cacheKey, hashCode, jSONObject.toString());

					} else if (errorCode.equals("4")) {
						// Server error? back
						onLoadError();

					} else if (errorCode.equals("1")|errorCode.equals("2")|(errorCode.equals("3"))) {
						// Problem with credentials? Login again.
						Intent intent2 = new Intent(getApplicationContext(),
								InitActivity.class);
						// Codes 1, 2 and 3 restart login with a cleared task and finish this
						// screen. Code 4 and any other code leave through onLoadError.
						intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						intent2.putExtra("LOGOUT", true);
						startActivity(intent2);

						finish();
					} else {

						// Unknown error code? back
						onLoadError();

					}
				} catch (JSONException e) {
					onLoadError();
					e.printStackTrace();
				}
			}
		};

		// Error handler method
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			// Error handling method
			@Override
			public void onErrorResponse(VolleyError error) {
				loading = false;
				onLoadError();
			}
		};
		// Copied into a final local so the anonymous request can read it. A value of 0 omits the
		// hashCode parameter.
		final int call_hashCode = hashCode;
		// Volley post request method
		StringRequest request = new StringRequest(Request.Method.POST, url,
				listener, errorListener) {

			// POST params of the request
			@Override
			protected Map<String, String> getParams() {

				Map<String, String> params = new HashMap<>();

				// Add teamID to the request
				params.put("teamID", Integer.toString(teamId));

				if (call_hashCode > 0) {
					params.put("hashCode", Integer.toString(call_hashCode));
				}

				return params;
			}

		};

		// 120-second timeout with no retries.
		request.setRetryPolicy(new DefaultRetryPolicy(120000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// Do not cache this request
		request.setShouldCache(false);
		// Clears the queue's shared response cache before adding the request, on top of
		// setShouldCache(false).
		requestQueue.getCache().clear();
		requestQueue.add(request);

	}

	// Finds the players of the provided team ID from the team list.
	private JSONArray findTeamPlayers(JSONObject teamObject, int teamId) throws JSONException{
		// Returns the "players" array of the first team in "teams" whose id matches, or an empty
		// array. A matching team without "players" throws to the caller.
		JSONArray result = null;

		String teamKey = "teams";

		JSONArray playersJson = (JSONArray)teamObject.get(teamKey);

		int teamCount = playersJson.length();

		JSONObject team = null;
		boolean teamFound = false;
		for (int j = 0, m = teamCount; j < m && !teamFound; j++) {
			team = (JSONObject)playersJson.get(j);
			int id = team.getInt("id");

			if (id == teamId) {
				teamFound = true;
			}
		}	

		if (teamFound){
			playersJson = (JSONArray)team.get("players");
			result  = playersJson;
		} else {
			result = new JSONArray();
		}

		return result;
	}

	/** Returns {@code true} when cached data should be bypassed (missing expiry or expired). */
	private boolean isCacheStale(AppDatabase database) {
		Date expiryDate = database.getUrlDate(cacheKey);
		Date now = new Date();

		return expiryDate == null || now.after(expiryDate);
	}

	/** Converts timeline progress into a cutoff date and syncs the season bar. */
	private void applySeasonProgress(int progress) {

		if (matches == null || matches.size() == 0) {
			return;
		}

        int numberOfElements = matches.size();
		
		// Copies the boundary dates, so truncating them to midnight does not alter the stored
		// matches.
		Date date = new Date(matches.get(0).getDate().getTime());
		date.setHours(0);
		date.setMinutes(0);

		Date date3 = new Date(matches.get(numberOfElements-1).getDate().getTime());
		date3.setHours(0);
		date3.setMinutes(0);
		
		
		Date date2 = new Date();
		
		// Uses the same curve as the season bar: cutoff = first day + (last − first)·10^(2p/100 −
		// 2). With p = 75 the factor is about 0.316.
		double exp = Math.pow(10, progress / 100.0f * 2.0f - 2.0f);
		
		double datesRange = date3.getTime() - date.getTime();
		
		long newTime = date.getTime() + (long) (datesRange * exp);
		Log.e("SeekBar", "Progress = " + progress + " | hiding " + "" + newTime + "% of the views");
		date2.setHours(0);
		date2.setMinutes(0);
		date2.setTime(newTime);
		
		setCutoffDate(date2);

		int transformedProgress = 0;
		// Only a cutoff beyond the season date moves the season bar, using the inverse mapping
		// over the range from the first day to the season date. For earlier cutoffs, setCutoffDate
		// pins that bar at 100.
		if ((seasonDate != null) && (date2.getTime() > seasonDate.getTime()) ) {

			double timeMili = date2.getTime() - date.getTime();
			double datesRange2 = seasonDate.getTime() - date.getTime();
			
			double transformedProgress1 = Math.log((timeMili) / datesRange2) / Math.log(10);
			
			int progress2 = (int) Math.round((transformedProgress1 + 2) *50);
			if (progress2 >= 0) {
				transformedProgress = progress2;
			}
			if (seasonSeekBar != null) { seasonSeekBar.setProgress(transformedProgress);		}
		}
	}

	/**
	 * Recomputes match locks, player stats and totals for the given cutoff date.
	 */
	private void setCutoffDate(Date cutoffDay) {

		Date cutoffDate = cutoffDay;

		long cutoffMillis = cutoffDate.getTime();

		// The season window starts at the later of the season date and the cutoff; isInSeason
		// reads this through limitDate.
		if (seasonDate != null && cutoffMillis <= seasonDate.getTime()) {
			limitDate = seasonDate;
			seasonSeekBar.setProgress(100);
		} else {
			limitDate = cutoffDate;
		}

		// Roster counters are rebuilt from zero below. The scorer lists instead move by ±1 as
		// matches change lock state.
		resetPlayerStats();

		if (matches == null) {
			return;
		}

		int matchesSize = matches.size();

		winCount = 0;
		lossCount = 0;

		selectedDateText.setText(DateUtils2.formatRelativeDate(this, cutoffDate));

		cutOffDate = cutoffDate;

		int goalsTotalCurrent = 0;
		int goalsSeasonCurrent = 0;
		int matchesVisited = 0;

		for (int i = 0; i < matchesSize; i++) {
			GameEvent entry = matches.get(i);
			JSONObject entryJson = entry.getJson();

			HashMap<String, Boolean> starterIds = null;

			// Matches dated before the cutoff are past: they are locked and left out of the
			// totals. The rest are counted.
			boolean pastEvent = entry.getDate().getTime() < cutoffMillis;
			boolean seasonEvent = isInSeason(entry.getDate());
			boolean isTeamHome = false;
			JSONArray matchGoalEvents = null;

			// A missing "local" or "goals" key skips the rest of this block, so that match has no
			// goals to apply and no lineup.
			try {
				isTeamHome = entryJson.getBoolean("local");
				matchGoalEvents = entryJson.getJSONArray("goals");
				if (entryJson.has("lineups")) {
					JSONArray teamLineup = null;
					JSONObject lineupsJson = entry.getJson().getJSONObject("lineups");
					if (isTeamHome) {
						JSONArray homeLineup = lineupsJson.getJSONArray("local");
						teamLineup = homeLineup;
					} else {
						JSONArray awayLineup = lineupsJson.getJSONArray("visitor");
						teamLineup = awayLineup;
					}

					if (teamLineup != null && teamLineup.length()>0) {
						starterIds = new HashMap<>();
						for (int j = 0; j  < teamLineup.length(); j++) {
							try {
								JSONObject playerJson = teamLineup.getJSONObject(j);
								String playerId = playerJson.getString("id");
								starterIds.put(playerId, true);
								try {
									// Starts (substitute == 0) in counted season matches go to the
									// shot counter, which sortStatPlayers reads as the lineups
									// stat.
									if (seasonEvent && !pastEvent &&  playerJson.getInt("substitute") == 0) {
										MatchPlayer player = playersById.get(playerId);
										if (player != null) {
											player.incrementShotCount();
										}
									} 
								} catch (JSONException e) {
								}
							} catch (JSONException e) {
							}
						}
					}
				}
			} catch (JSONException e) {
			}

			// Lock state makes goal updates incremental. A match that just became past has its
			// goals subtracted (includeForSeason false), and a locked match that is counted again
			// has them added back, so each goal appears once in the scorer lists.
			if (pastEvent) {
				if (!entry.getLocked()) {
					if (matchGoalEvents != null ) {
						applyGoals(null, allSeasonPlayers, matchGoalEvents,  starterIds, isTeamHome, false,	entry.getDate());
					}					
				}
				entry.setLocked(true);
			} else {
				if (entry.getLocked()) {
					if (matchGoalEvents != null ) {
						applyGoals(null, allSeasonPlayers, matchGoalEvents, starterIds, isTeamHome,true, entry.getDate());
					}					
				} else if (seasonEvent) {
					applyOwnGoalsFromLineup(matchGoalEvents, starterIds, isTeamHome, true);
				}
				// These steps feed benches: resetPlayerFlags adds one match per roster player, and
				// cards and entries add to their own counters.
				if (seasonEvent) {
					applyCards(entryJson);
					resetPlayerFlags();
					applySubstitutions(entryJson);
				}
				
				entry.setLocked(false);
				
				// order and slot hold the home and away scores, so the team's goals are picked by
				// side.
				if (isTeamHome) {
					goalsTotalCurrent += entry.getOrder();
					if (seasonEvent) {
						goalsSeasonCurrent += entry.getOrder();
					}
				} else {
					goalsTotalCurrent += entry.getSlot();
					if (seasonEvent) {
						goalsSeasonCurrent += entry.getSlot();
					}
				}

				// stage holds the result from the team's view: 1 is a win, -1 a loss and 0 a draw.
				if (entry.getStage()==1) {
					winCount++;
				} else if (entry.getStage()==-1) {
					lossCount++;
				}

				matchesVisited++;
			}
			
	        if (playerId != null) {
				showFilteredView(levelIndex);
	        }
		}

		// These totals replace the values parsing computed, so the headers show counted matches
		// only.
		goalsTotal = goalsTotalCurrent;
		goalsSeasonTotal = goalsSeasonCurrent; 
		matchCount = matchesVisited;
		updateRatios();
		sortStatPlayers();
		matchesAdapter.notifyDataSetChanged();
		scorersAdapter.notifyDataSetChanged();
	}

	private boolean isInSeason(Date matchDate) {
		boolean result = true;
		
		// With no season date every match is in season. Otherwise the date must be on or after
		// limitDate, which defaults to the season date when no cutoff has set it.
		if (seasonDate != null) {
			if (limitDate == null) {
				limitDate = seasonDate;
			}
			result = matchDate.getTime() >= limitDate.getTime();
		}
		
		return result;
	}

	private boolean isBeforeCutoff(Date matchDate) {
		boolean result = true;

		// True when the date is strictly after the season date, or whenever there is no season
		// date.
		if (seasonDate != null) {
			result = matchDate.getTime() > seasonDate.getTime();
		}
		
		return result;
	}

	private void scheduleRefresh() {
		// Removing the pending task before reposting makes the refresh run 500 ms after the last
		// slider move, not once per move.
		if(handler6 != null && refreshRunnable != null){
			handler6.removeCallbacks(refreshRunnable);
		} else {
			handler6 = new Handler();
		}
		handler6.postDelayed(refreshRunnable, 500);     
	}

	/** Sorts interactive players list by canonical position ordering. */
	private void sortPlayers() {
		Comparator<MatchPlayer> comparator = new Comparator<MatchPlayer>() {
			@Override
			public int compare(MatchPlayer left, MatchPlayer right) {
				return left.compareByPosition(right);
			}
		};

		// PriorityQueue iteration is not ordered, so the queue is drained with poll to get
		// ascending compareByPosition order. The 10 is only the initial capacity.
		PriorityQueue<MatchPlayer> sortedQueue = new PriorityQueue<>(10, comparator);

		sortedQueue.addAll(players);
		
		players.clear();
		
		for (int i = 0, n = sortedQueue.size(); i < n; i++) {
			players.add(sortedQueue.poll());
		}
		
		playersAdapter.notifyDataSetChanged();
	}


	/** Applies season-level card events into global player counters. */
	private void applyCards(JSONObject matchJson) {
		// Each card adds one to the player's event counter, and a "YellowRed" adds a second.
		// sortStatPlayers reads this counter as the cards stat, so two "Yellow" cards and one
		// "YellowRed" give 4.
		if (!matchJson.has("cards")) {
			return;
		}

		try {

			JSONArray cards = matchJson.getJSONArray("cards");
			for (int i = 0; i < cards.length(); i++) {
				try {
					JSONObject  card = cards.getJSONObject(i);
					String playerId = card.getString("playerID");
					String type = card.getString("type");
					MatchPlayer player = playersById.get(playerId);

					if (player != null) {							
						player.incrementEventCount();
						if (type.equals("YellowRed")) {	
							player.incrementEventCount();
						}
					}
				} catch (JSONException ex) {
				}
			}
		} catch (JSONException ex) {
		}
	}

	/** Applies player-specific cards into selected {@link GameEvent}. */
	private void applyMatchCards(GameEvent matchEntry, JSONArray cardsJson) {
		try {
			 
			for (int i = 0; i < cardsJson.length(); i++) {
				JSONObject card = cardsJson.getJSONObject(i);
				// The minute comes from "minute", or else from a numeric "time" string; otherwise
				// it stays 0.
				int minute = 0;
				try {
					minute = card.getInt("minute");
				} catch (JSONException ex) {
					try {
						String minuteText = card.getString("time");
						minute =Integer.parseInt(minuteText);
					} catch (JSONException | NumberFormatException ex2) {
					}
				}
				
				String playerId2 = "";
				try {
					playerId2 = card.getString("playerID");
				} catch (JSONException ex) {
				}

				// Only the filtered player's cards become positions on the match row. An entry
				// without a player id is compared as the empty string.
				if (playerId2.equals(playerId) ) {
					String type = card.getString("type");
					matchEntry.addPosition(minute, type);
				}				
			}
		} catch (JSONException ex) {
		}
	}


	/** Applies goals to season player table and optional per-match scorer list. */
	private void applyGoals(GameEvent matchEntry, ArrayList<MatchPlayer> targetList, JSONArray goals, HashMap<String, Boolean> lineupPlayers, boolean teamIsHome,
			boolean includeForSeason, Date goalDate) {
		if (goals == null) {
			return;
		}
		for (int i = 0; i < goals.length(); i++) {
			JSONObject goal = null;
			boolean lineupGoal = false;
			String playerId = null;
			try {
				goal = goals.getJSONObject(i);
				playerId = goal.getString("playerID");
				boolean goalIsHome = goal.getBoolean("local");

				// With a lineup, the scorer belongs to the team when listed in it, and "ownGoal"
				// is first reset to false. Without a lineup, the goal's side is compared to the
				// team's side.
				if (lineupPlayers != null) {
					goal.put("ownGoal", false);
					if (lineupPlayers.get(playerId) != null) {
						lineupGoal = true;
					}
				} else {
					try {
						goal.getBoolean("ownGoal"); 
					} catch (JSONException ex0) {
					}

					if ( (goalIsHome  && teamIsHome) || (!goalIsHome  && !teamIsHome) ) {
						lineupGoal = true;
					}
				}

				// sameSide tells whether the scorer plays for the home side, and a goal credited
				// to the other side is an own goal. For example, a home team, a scorer in its
				// lineup and a goal marked away give ownGoal true. Without lineup data, ownGoal
				// always works out false.
				boolean sameSide = (lineupGoal && teamIsHome) || (!lineupGoal && !teamIsHome);
				boolean ownGoal = (sameSide && !goalIsHome) || (!sameSide && goalIsHome);
				// The computed flag is written back into the goal JSON, which is shared with the
				// stored match data.
				goal.put("ownGoal", ownGoal); 

				// Only the team's own goals go further.
				if (ownGoal || !lineupGoal) {
					continue;
				}

				// The match row's startTime accumulates the filtered player's goals; parseMatch
				// sets it to 0 beforehand.
				if (this.playerId != null && this.playerId.equals(playerId) && matchEntry != null) {
					matchEntry.setStartTime(matchEntry.getStartTime() + 1);
				}

				// Roster goal counters only grow here; they are reduced only when resetPlayerStats
				// zeroes them.
				if (includeForSeason) {
					MatchPlayer seasonPlayer = playersById.get(playerId);
					if (seasonPlayer != null) {
						seasonPlayer.incrementGoalCount();
					}
				} 

				// A scorer already listed is adjusted in place: +1 when includeForSeason is true,
				// −1 otherwise. Its shirt number is refreshed when positive.
				MatchPlayer eventGuest = eventGuestsById.get(playerId);
				if (eventGuest != null) {
					if (eventGuest.getSquadKey().equals("147745") && !includeForSeason) {
						Log.e("Subs","Michy");
					}
					int shirtNumber;
					try {
						shirtNumber = goal.getInt("playerShirt");
					} catch (JSONException ex) {
						// The shirt comes from "playerShirt", falling back to "number". If both
						// are missing, the JSONException ends handling of this goal.
						shirtNumber = goal.getInt("number");
					}

					if (shirtNumber>0) {
						eventGuest.setRating(shirtNumber);
					}
					if (seasonDate == null) {

						adjustPlayerGoals(eventGuest, includeForSeason);

					} else {
						// With a season date, the existing row changes only for goals after that
						// date. Additions also need the goal to fall inside the current season
						// window.
						if (isBeforeCutoff(goalDate) && (isInSeason(goalDate)  || !includeForSeason ) ) {

							Log.e("Date","    XX Updating goal in list: " + eventGuest.getSlotKey() );

							adjustPlayerGoals(eventGuest, includeForSeason);
						} 						
					}

					MatchPlayer scorerEventPlayer = extraEventPlayersById.get(playerId);
					if (scorerEventPlayer != null) {
						adjustPlayerGoals(scorerEventPlayer, includeForSeason);
					}

				} else {
					// An unknown scorer is created only while adding goals. When removing, only
					// the all-dates copy is decremented.
					if (!includeForSeason){							
						MatchPlayer scorerEventPlayer = extraEventPlayersById.get(playerId);
						if (scorerEventPlayer != null) {
							adjustPlayerGoals(scorerEventPlayer, includeForSeason);
						}
					} else {
						String playerName = goal.getString("playerName");
						// A comma-separated name is put in reverse order: "Surname, Given" becomes
						// "Given Surname ", with a trailing space.
						try {
							String[] multipleNames = playerName.split(",");
							StringBuilder displayName = new StringBuilder();
							for (int j = multipleNames.length - 1; j >= 0; j--) {
								String name = multipleNames[j].trim();
								displayName.append(name).append(" ");
							}
							playerName = displayName.toString();
						}catch (Exception e) {
						}
						int shirtNumber;
						try {
							shirtNumber = goal.getInt("playerShirt");
						} catch (JSONException ex) {
							shirtNumber = goal.getInt("number");
						}
						MatchPlayer scorer = new MatchPlayer(playerName,
								shirtNumber, playerId);

						scorer.setCaptain(true);
						scorer.setGoalCount(1);

						// Country and position texts are copied from the roster entry when the
						// scorer is on the roster.
						if (playerId != null) {
							MatchPlayer seasonGoalPlayer = playersById.get(playerId);
							if (seasonGoalPlayer != null) {
								scorer.setEventText(seasonGoalPlayer.getEventText());
								scorer.setParticipationText(seasonGoalPlayer.getParticipationText());
							}
						}

						// The new row joins the target list and the lookup map only when in
						// season, or when no season date exists. The all-dates entry below is kept
						// regardless.
						if (seasonDate == null ) {
							targetList.add(scorer);
							eventGuestsById.put(playerId, scorer);
						} else {

							if (isInSeason(goalDate) ) {

								Log.e("Date","    Adding goal to list: " + playerName);
								targetList.add(scorer);
								eventGuestsById.put(playerId, scorer);
							} 						
						}

						MatchPlayer scorerEventPlayer = extraEventPlayersById.get(playerId);
						if ( scorerEventPlayer == null ) {
							// A new MatchPlayer built from the scorer goes into the all-dates
							// list. Later goals for this id adjust that entry, not the season row.
							MatchPlayer goalCopy = new MatchPlayer(scorer);
							extraEventPlayers.add(goalCopy);
							extraEventPlayersById.put(playerId, goalCopy);
						} else {
							adjustPlayerGoals(scorerEventPlayer, includeForSeason);
						}

					}
				}		

			} catch (JSONException ex) {
			}
		}

	}

	/** Counts season goals of lineup players for a match that was not locked. */
	private void applyOwnGoalsFromLineup(JSONArray entryGoals, HashMap<String, Boolean> lineupStarterIds, boolean teamIsHome, boolean entryLocked) {
		// Applies the same lineup and side test as applyGoals, but changes only roster goal
		// counters, and only when entryLocked is true. The goal JSON is left unmodified.
		if (entryGoals == null) {
			return;
		}
		for (int i = 0; i < entryGoals.length(); i++) {
			JSONObject goal = null;
			boolean lineupGoal = false;
			try {
				goal = entryGoals.getJSONObject(i);
				String playerId = goal.getString("playerID");
				boolean goalIsHome = goal.getBoolean("local");

				if (lineupStarterIds != null) {
					if (lineupStarterIds.get(playerId) != null) {
						lineupGoal = true;
					}
				} else {
					if ( (goalIsHome  && teamIsHome) || (!goalIsHome  && !teamIsHome) ) {
						lineupGoal = true;
					}
				}

				boolean sameSide = (lineupGoal && teamIsHome) || (!lineupGoal && !teamIsHome);
				boolean ownGoal = (sameSide && !goalIsHome) || (!sameSide && goalIsHome);
				if (!ownGoal && lineupGoal && entryLocked) {
					MatchPlayer seasonOwnGoalPlayer = playersById.get(playerId);
					if (seasonOwnGoalPlayer != null) {
						seasonOwnGoalPlayer.incrementGoalCount();
					}
				} 			
			} catch (JSONException ex) {
			}
			
		}
	}

	/**
	 * Parses a single entry from the matches URL response.
	 */
	private void parseMatch(JSONObject matchJson) {
		try {
			// teamID and teamName describe the opponent. The home and away labels and ids below
			// are swapped according to the "local" flag.
			int teamID = matchJson.getInt("teamID");
			String teamName = matchJson.getString("teamName");
			String teamAlias = TeamNames.getDisplayName(getApplicationContext(), teamName, teamID);

			String dateStr = matchJson.getString("date");
			Date date = DateUtils2.parseIsoDate(dateStr);
			// An unparseable date drops the match before any total changes.
			if(date == null){
				return;
			}
			String dateMatch = DateUtils2.formatTime(this, date);
			String dateLong = DateUtils2.formatDateWithOptionalYear(this, date, false, true);

			int localScore = matchJson.getInt("localScore");
			int visitorScore = matchJson.getInt("visitorScore");

			boolean teamIsHome = matchJson.getBoolean("local");		    

			// Season membership is decided against limitDate at parse time and counted into
			// scoreCount.
			boolean seasonEvent = isInSeason(date);
			if (seasonEvent) {
				scoreCount++;
			}

			goalsTotal += teamIsHome ? localScore : visitorScore;
			if (seasonEvent) {
				goalsSeasonTotal += teamIsHome ? localScore : visitorScore;	
			}

			String homeLabel = teamIsHome ? teamDisplayName : teamAlias;
			String awayLabel = teamIsHome ? teamAlias : teamDisplayName;
			int homeTeamId = teamIsHome ? teamId : teamID;
			int awayTeamId = teamIsHome ? teamID : teamId;

			GameEvent matchEntry = new GameEvent(homeLabel, awayLabel, dateLong, date.getTime(), dateMatch);
			matchEntry.setDate(date);

			HashMap<String, Boolean> lineupPlayerIds = null;
			if (matchJson.has("lineups")) {
				JSONArray teamLineup = null;
				try {
					JSONObject lineupsJson = matchJson.getJSONObject("lineups");

					if (teamIsHome) {
						JSONArray homeLineup = lineupsJson.getJSONArray("local");
						teamLineup = homeLineup;
					} else {
						JSONArray awayLineup = lineupsJson.getJSONArray("visitor");
						teamLineup = awayLineup;
					}

					if (teamLineup != null && teamLineup.length()>0) {
						lineupPlayerIds = new HashMap<>();
						for (int j = 0; j  < teamLineup.length(); j++) {
							try {
								JSONObject jsonPlayer = teamLineup.getJSONObject(j);
								String playerId = jsonPlayer.getString("id");
								lineupPlayerIds.put(playerId, true);
								// When the filtered player started (substitute 0), endTime is set
								// to entry minute 0.
								if (this.playerId != null && this.playerId.equals(playerId)
										&& jsonPlayer.getInt("substitute") == 0) {
									matchEntry.setEndTime(0);
								}
							} catch (JSONException ex) {
							}
							
						}
					}
				} catch (JSONException ex1) {
				}   	
			}

			int matchWinner;
			// Result from the team's view: 1 is a win, 0 a draw and -1 a loss. Draws are not
			// counted, because the draw share is derived later.
			if ( (localScore > visitorScore && teamIsHome) || (localScore < visitorScore && !teamIsHome) ) { 
				matchWinner=1;
				winCount++;
			} else {
				if (localScore == visitorScore) {
					matchWinner = 0;
				} else {
					matchWinner=-1;	
					lossCount++;
				}
			}

			// GameEvent fields hold match data here. order and slot are the home and away scores,
			// duration and count the home and away team ids, finished whether the team is at home,
			// stage the result and flags the lineup ids.
			matchEntry.setOrder(localScore);
			matchEntry.setSlot(visitorScore);
			matchEntry.setDuration(homeTeamId);
			matchEntry.setCount(awayTeamId);
			matchEntry.setFinished(teamIsHome);
			matchEntry.setStage(matchWinner);
			matchEntry.setFlags(lineupPlayerIds);

			// categoryID goes into the header and leagueID into the note.
			String leagueId = matchJson.getString("categoryID");
			matchEntry.setHeader(leagueId);

			String matchLeagueId = "";
			try {
				matchLeagueId = matchJson.getString("leagueID");
			} catch (JSONException ex) {
			}

			// When leagueID is missing, the category is one of the two listed and the date is one
			// of the listed days, the note is set to a fixed league id.
			if (matchLeagueId.equals("") && (leagueId.equals("393") || leagueId.equals("EUR1") ) ) {
				Calendar c = Calendar.getInstance();
				c.setTime(date);
				if ( (c.get(Calendar.YEAR) == 2021 && c.get(Calendar.MONTH) == 3 && (c.get(Calendar.DAY_OF_MONTH) == 8 || c.get(Calendar.DAY_OF_MONTH) == 15) )
						||
						(c.get(Calendar.YEAR) == 2020 && c.get(Calendar.MONTH) == 7 
						&& (c.get(Calendar.DAY_OF_MONTH) == 21 || c.get(Calendar.DAY_OF_MONTH) == 16
						|| c.get(Calendar.DAY_OF_MONTH) == 11 || c.get(Calendar.DAY_OF_MONTH) == 10) )
						) {
					matchLeagueId = "679";					
				}								
			}
			matchEntry.setNote(matchLeagueId);

			JSONArray goals = null;
			try {
				goals = matchJson.getJSONArray("goals");
				// startTime starts at 0 and counts the filtered player's goals as applyGoals runs.
				matchEntry.setStartTime(0); // Used to store goals

				// During parsing, goals are credited into seasonPlayers with includeForSeason
				// true.
				applyGoals(matchEntry, seasonPlayers, goals, lineupPlayerIds, teamIsHome, true, date);

				matchEntry.distributeEvents(goals);
			} catch (JSONException ex1) {
				// No goal data provided for this match.
			}					

			try {
				JSONArray allCards = matchJson.getJSONArray("cards");
				// Cards and substitutions are kept on the row. With a player filter, they also set
				// that player's card positions and entry and exit minutes.
				matchEntry.setGuests(allCards);					
				if (playerId != null) {
					applyMatchCards(matchEntry,matchEntry.getGuests());
				}
			} catch (JSONException ex6) {

			}		

			try {
				JSONArray allSubstitutions = matchJson.getJSONArray("substitutions");
				matchEntry.setExtras(allSubstitutions);
				if (playerId != null) {
					applyMatchSubstitutions(matchEntry,matchEntry.getExtras());
				}
			} catch (JSONException ex1) {
			}	

			try {
				String matchId = matchJson.getString("matchID");
				matchEntry.setTitle(matchId);
			} catch (JSONException ex1) {
			}

			// The raw JSON is kept for setCutoffDate and openMatchDetails.
			matchEntry.setJson(matchJson);

			matches.add(matchEntry);

			// A participation is an entry minute or at least one goal by the filtered player.
			if (playerId != null) {
				if ( (matchEntry.getEndTime() != null) || (matchEntry.getStartTime() != null 
						&& !(matchEntry.getStartTime() <= 0)) ) {
					participationCount++;
				}
			}

		} catch (JSONException ex) {
		}
	}

	/** Parses full matches API payload and updates aggregated KPIs/adapters. */
	private void parseMatchesResponse(JSONObject responseJson) {
		// Lists, lookup maps and totals are cleared, so parsing a cached response and then a
		// server response does not add the two together.
		if (matches != null) matches.clear();
		if (matchesVisible != null) matchesVisible.clear();
		if (eventGuestsById != null) {
			eventGuestsById.clear();
		} else {
			eventGuestsById = new HashMap<>();	
		}
		if (extraEventPlayersById != null) {
			extraEventPlayersById.clear();
		} else {
			extraEventPlayersById = new HashMap<>();
		}
		
		participationCount = 0;
		goalsTotal = 0;
		goalsSeasonTotal = 0;
		goalsOtherTotal = 0;
		ownGoalsTotal = 0;
		scoreCount = 0;
		this.responseJson = responseJson;	
		try {
			JSONArray jsonArray = responseJson.getJSONArray("matches");
			int matchCount = jsonArray.length();
    		winCount = 0;
    		lossCount = 0;
			if (matchCount != 0) {
				for (int j = 0, m = matchCount; j < m; j++) {
				    JSONObject matchJson = jsonArray.getJSONObject(j);
				    parseMatch(matchJson);
				}
				
				// Percentages are taken over every parsed match, before any cutoff. For example,
				// 20 matches with 9 wins and 5 losses give 45.0, 25.0 and 30.0.
				winsText.setText(
						Double.toString(NumberFormatter.round((winCount/(float)matchCount)*100,1)));
				losesText.setText(
						Double.toString(NumberFormatter.round((lossCount/(float)matchCount)*100,1)));
				
				drawsText.setText(
						Double.toString(NumberFormatter.round(((matchCount - (lossCount + winCount))/(float)matchCount)*100,1)));
			}
			// Sorted by GameEvent's own ordering. Index 0 and the last index are the range ends
			// the sliders use.
			Collections.sort(matches);
		} catch (JSONException ex) {

		}	
		
		
		matchesVisible.addAll(matches);
		
		// Un solo bloque if-then-else para manejar pendingLevel
		if (pendingLevel >= 0) {
			// Level 2 is deferred through pendingLevelAction, so requestMatches steps to it after
			// writing the header. Other levels are applied here at once.
			if (pendingLevel == 2) {				
				pendingLevelAction = 2;
			} else {
				// Marcar cambio de nivel
				levelChanged = true;
				selectLevel(pendingLevel);
				matchesAdapter.notifyDataSetChanged();
				scorersAdapter.notifyDataSetChanged();
			}
			pendingLevel = -1; // Resetear para futuras ejecuciones
		} else {
			// Actualizar adaptadores y mostrar vista de partidos por defecto
			matchesAdapter.notifyDataSetChanged();
			scorersAdapter.notifyDataSetChanged();
		}	
		// No matches in league "1" shows the popup and, for a team view, switches to standings
		// only. levelIcons has index 3 here because leagueId "1" implies a team id above 0, and
		// the fourth icon is added in that case.
		if ( (matches.size() == 0) && "1".equals(leagueId) ) {				

			showEurocupMessage();
			if (playerId == null) {		
				levelIcons.get(levelIndex).setVisibility(View.GONE);
				levelIndex = 3;
				levelIcons.get(levelIndex).setVisibility(View.VISIBLE);
				showStatsOnly();
				
		        Handler handler = new Handler();
		        // Waits 100 ms before asking the fragment to show its table.
		        handler.postDelayed(new Runnable() {
		            @Override
		            public void run() {
		            	standingsFragment.showStandings();
		            }
		        }, 100);
			}
			
		}
	}

	/** Counts substitution entries of season players. */
	private void applySubstitutions(JSONObject matchJson) {
		// Each entry adds one to the incoming player's pass counter, which sortStatPlayers reads
		// as the substitutions stat.
		if (!matchJson.has("substitutions")) {
			return;
		}

		try {

			JSONArray substitutions = matchJson.getJSONArray("substitutions");
			for (int i = 0; i < substitutions.length(); i++) {
				try {
					JSONObject substitution = substitutions.getJSONObject(i);
					String playerId = substitution.getString("playerIn");
					MatchPlayer player = playersById.get(playerId);


					if (player != null) {							
						player.incrementPassCount();
					}
				} catch (JSONException ex) {
				}
			}
		} catch (JSONException ex) {
		}

	}

	/** Applies player-specific substitutions into selected {@link GameEvent}. */
	private void applyMatchSubstitutions(GameEvent matchEntry, JSONArray substitutions) {
		try {
			 
			for (int i = 0; i < substitutions.length(); i++) {
				JSONObject substitution = substitutions.getJSONObject(i);
				
				int minute = 0;
				try {
					minute = substitution.getInt("minute");
				} catch (JSONException e1) {
					try {
						String minuteText = substitution.getString("time");
						minute =Integer.parseInt(minuteText);
					} catch (JSONException | NumberFormatException ex2) {
					} 	
				}
			
				String playerIdIn = "";
				try {
					playerIdIn = substitution.getString("playerIn");
				} catch (JSONException ex) {
				}
			
			
				// The outgoing id comes from "playerID", or else from "playerOut".
				String playerIdOut = "";
				try {
					playerIdOut = substitution.getString("playerID");
				} catch (JSONException ex) {
					try {
						playerIdOut = substitution.getString("playerOut");
					} catch (JSONException ex2) {
					}
				}
			
				// Entering sets endTime to the minute and leaving sets weight. An entry whose
				// incoming id matches is not checked as an exit.
				if (playerIdIn.equals(playerId)) {
					matchEntry.setEndTime(minute);
				} else {
					if (playerIdOut.equals(playerId)) {
						matchEntry.setWeight(minute);
					}
				}
			}
			
		} catch (JSONException ex) {
		}
	}

	/**
	 * Opens player details screen from a selected scorer entry.
	 */
	public void openPlayerDetails(View v, MatchPlayer player){
		
		// Reopens this same activity in player mode. These extras are the ones onCreate reads for
		// the filter and the subtitle.
		Intent intent = new Intent(this, MatchesTeamActivity.class);
		intent.putExtra("playerName", player.getSlotKey());
		intent.putExtra("playerID", player.getSquadKey());
		intent.putExtra("country", player.getEventText());
		intent.putExtra("position", player.getParticipationText());
		intent.putExtra("teamID", teamId);
		intent.putExtra("team", teamDisplayName);
				
		// The screen starts after the flash, using the delay that the animator returns.
		int delay = FlashAnimator.flashColor(this, v, 500, 3, R.color.yellow);

	    (new Handler()).postDelayed(new Runnable() {
	      @Override
	      public void run() {
	    		startActivity(intent);
	      }
	    }
	  , delay);	
	} 

	/**
	 * Opens the per-match details screen for the selected entry.
	 */
	public void openMatchDetails(GameEvent matchEntry){
		Intent intent = new Intent(this, MatchesTeamDetailsActivity.class);

		// The match JSON is passed as a string
		String matchString = matchEntry.getJson().toString();
		intent.putExtra("match", matchString);

		intent.putExtra("teamID", teamId);
		// The raw team name extra is passed, not the display name.
		intent.putExtra("teamName", teamName);

		startActivity(intent);
	}

	public void refreshSeasonPlayers() {
		// Copies the adjusted working lists back into the lists shown. It then ends the slider
		// burst, so the next move takes a fresh snapshot.
		if(seasonPlayers != null && allSeasonPlayers != null){
			seasonPlayers.clear();
			seasonPlayers.addAll(allSeasonPlayers);
		}
		if(seasonRankPlayers != null && extraEventPlayers != null){
			seasonRankPlayers.clear();
			seasonRankPlayers.addAll(extraEventPlayers);
		}
		scrollPending = false;
		onPlayersRefreshed();
	}

	public void onLoadError() {
		// The queue is stopped and dropped before the screen goes back.
		releaseQueue();
		this.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Code 25 is the popup from showEurocupMessage; in player mode, closing it also closes
		// this screen.
		if (requestCode == 25) { // Eurocup message popup
			if (playerId != null) {
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// If the help layer is visible, close it
		if(helpLayer.getVisibility() == View.VISIBLE) {
			helpLayer.setVisibility(View.GONE);
			return;
		}
		
		super.onBackPressed();
	}

	@Override
	public void onTeamSelected(String teamId) {

	}

	/**
	 * Empty hook, run at the end of every refreshSeasonPlayers.
	 */
	public void onPlayersRefreshed() {

	}

   private void releaseQueue() {
		if (requestQueue != null) {
			// Cancels by both context tags, then cancels everything with an accept-all filter,
			// stops the queue and drops it. requestMatches and updateStandings build a new queue
			// on demand.
			requestQueue.cancelAll(this.getApplicationContext());
			
			requestQueue.cancelAll(this);
			
			requestQueue.cancelAll(new RequestQueue.RequestFilter() {				
				@Override
				public boolean apply(Request<?> arg) {
					return true;
				}
			});
			
			requestQueue.stop();
			requestQueue = null;
			Log.e("Memory", "Queue stopped");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_matches_team);
		
		standingsFragment = (LeagueStandingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentLeagueStandings);
		setupHelpText();
		Intent intent = getIntent();

		Resources r = getResources();
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlMatchesTeamActivity);
		android.graphics.Bitmap bitmap = BitmapUtils.decodeBitmap(r, R.drawable.main_bg_green_circle_to_black_from_top);

		layout.setBackground(new BitmapDrawable(r,bitmap));

		intervalsLayout = (RelativeLayout) findViewById(R.id.rlIntervals);
		
		// The roster list and adapter must exist before loadTeamMatches fills them.
		initPlayersList();
		initStatsViews();
		backButton = (Button) findViewById(R.id.btnBack);
		backButton.setOnClickListener(this);
		helpButton = (Button) findViewById(R.id.btnHelp);
		helpButton.setOnClickListener(this);
		levelIcons= new ArrayList<>();
		levelIcons.add((ImageView) findViewById(R.id.imLevel0));
		levelIcons.add((ImageView) findViewById(R.id.imLevel1));
		levelIcons.add((ImageView) findViewById(R.id.imLevel2));
		// Suporte para abrir diretamente em um nível específico
		if (intent.hasExtra("level")) {
			pendingLevel = intent.getIntExtra("level", -1);
		}
		levelButton = (RelativeLayout) findViewById(R.id.btnLevel);
		levelButton.setOnClickListener(this);

		// Created before loadTeamMatches, which indexes roster players into it.
		playersById = new HashMap<>();

		
		helpOkButton = (RelativeLayout) findViewById(R.id.btnOkMatchesPlayerHelp);
		helpLayer = (RelativeLayout) findViewById(R.id.rlMatchesPlayerHelp);
		helpContent = (LinearLayout) findViewById(R.id.rlMatchesPlayerHelpContent);
		
		helpLayer.setVisibility(View.GONE);
		helpOkButton.setOnClickListener(this);
		helpLayer.setOnClickListener(this);
		helpContent.setOnClickListener(this);
		
		bottomLayout = (LinearLayout) findViewById(R.id.rlBottom);

		teamPlayerText =(TextView) findViewById(R.id.tvTeamPlayer);
		teamText = (TextView) findViewById(R.id.tvTeam);
		selectedDateText = (TextView) findViewById(R.id.tvDateSelected);
		matchesDateText = (TextView) findViewById(R.id.tvDateMatches);
		ownGoalsText = (TextView) findViewById(R.id.tvOwnGoals);
		ownGoalsText.setVisibility(View.GONE);
		
		
		totalResultsLayout = (LinearLayout) findViewById(R.id.lyMatchesTotalResults);
		
		drawsText = (TextView) findViewById(R.id.tvDraws);
		
		winsText = (TextView) findViewById(R.id.tvWins);
		
		losesText = (TextView) findViewById(R.id.tvLoses);

		// teamID may arrive as a string extra or as an int extra.
		try {
			teamId = Integer.parseInt(intent.getStringExtra("teamID"));		
		} catch (Exception e) {
			try {
				teamId = intent.getIntExtra("teamID",0);
			} catch (Exception e2) {
				teamId = 0;
			}					
		}
        
		teamName = intent.getStringExtra("team");
		
		if (teamId > 0) {
			
			loadTeamMatches(teamId);

			teamDisplayName = TeamNames.getDisplayName(this, teamName, teamId);

			leagueId = TeamNames.getLeagueId(TeamNames.getTeamLeague(this, teamId));
			if(leagueId == null){
				intent.hasExtra("leagueID");
			}
		}
		
		if (intent.hasExtra("playerID")) {
			playerId = intent.getStringExtra("playerID");		
		} else {
			playerId = null;
		}
		
		// The standings level is offered only for a team view whose league is known and is not
		// "16".
		if (teamId > 0 && playerId == null) {
			if (leagueId != null && !leagueId.equals("16")) {
				levelIcons.add((ImageView) findViewById(R.id.imLevel3));
			}
		}

		seasonDate = DateUtils2.getCutoffDate(leagueId);
		
		if (playerId != null) {

			helpButton.setVisibility(View.VISIBLE);
			
			// Missing country and position extras are filled from MainActivity's player data for
			// applyFilterFromIntent below.
			if (!intent.hasExtra("country")){
				
				LineupPlayer team_= MainActivity.getTeam(playerId);

				if (team_!=null) {
					if (team_.getPositionLabel()!=null) {
						intent.putExtra("country", team_.getNote());
						intent.putExtra("position", team_.getPositionLabel());
					}
				}

			}
		} else {
			helpButton.setVisibility(View.GONE);
		}
		
		cacheKey = "matches_team_" + teamId;

		clickLevelIcon = (ImageView) findViewById(R.id.imClickLevel);
		
		fragmentLayout = (LinearLayout) findViewById(R.id.lyFragment);
		fragmentLayout.setVisibility(View.GONE);
		
		scorersList = (ListView) findViewById(R.id.lvScorers);
		
		
		scorersList.setVisibility(View.GONE);
		
		playersList.setVisibility(View.GONE);
		
		seekBarLayout = (LinearLayout) findViewById(R.id.lySeekBar);
		seekBarLayout.setVisibility(View.VISIBLE);
		
		matchesList = (ListView) findViewById(R.id.lvMatches);
		
		seasonSeekBar = (SeekBar) findViewById(R.id.sbThisSeason);
		seekBar = (SeekBar) findViewById(R.id.sbDates);
		// Both bars start at full range. The listeners are attached afterwards, so these calls do
		// not trigger a recount.
		seasonSeekBar.setProgress(100);
		seekBar.setProgress(100);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				onSeasonProgress(progress, fromUser);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		seasonSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				onSeasonSeekChanged(progress, fromUser);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		seasonSeekBar.setVisibility(View.GONE);
				
		
		// All lists exist before requestMatches, which may parse a cached response during this
		// call.
		allSeasonPlayers = new ArrayList<>();
		extraEventPlayers = new ArrayList<>();
		statPlayers = new ArrayList<>();
		seasonPlayers = new ArrayList<>();
		seasonRankPlayers = new ArrayList<>();
		scorersAdapter = new ScorerAdapter(this, statPlayers);
		scorersList.setAdapter(scorersAdapter);
		
		
		
		matches = new ArrayList<>();
		matchesVisible = new ArrayList<>();
		matchesAdapter = new MatchesAdapter(this, matchesVisible);
		// Player mode groups matches and shows the player's name with a filter subtitle.
		if (playerId != null){
			matchesAdapter.setGrouped(true);

			teamText.setText(intent.getStringExtra("playerName"));
			applyFilterFromIntent(intent);
			
		} else {

			matchesAdapter.setGrouped(false);

			teamText.setText(teamDisplayName);
			
			teamPlayerText.setVisibility(View.GONE);
		}
		
		playersAdapter.setTeamId(teamId);
		playersAdapter.setTeamName(teamDisplayName);
		matchesAdapter.setTeamId(teamId);
		matchesAdapter.setTeamName(teamDisplayName);
		matchesList.setAdapter(matchesAdapter);
		
		requestMatches();
		updateStandings();

		animateLevelIcon();
				
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		releaseQueue();

	}

    private void animateView(View iconView) {
        Animation animation = AnimationHelper.createClickAnimation(this, iconView);
        iconView.startAnimation(animation);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		// Dispatches by view id; each sound plays before its action.
		if (id == backButton.getId()) {
			SoundPlayer.playSound(this, R.raw.popup_out);
			onBackPressed();
		} else if (id == helpLayer.getId() || id == helpOkButton.getId()) {
			SoundPlayer.playSound(this, R.raw.popup_out);
			helpLayer.setVisibility(View.GONE);
		} else if (id == helpButton.getId()) {
			SoundPlayer.playSound(this, R.raw.btn_generico);
			helpLayer.setVisibility(View.VISIBLE);
			
		} else if (id == levelButton.getId()) {
			SoundPlayer.playSound(this, R.raw.popup_out);
			advanceLevel();
		} else if (id == playersIcon.getId()) {
			SoundPlayer.playSound(this, R.raw.popup_out);
			togglePlayersMode();
		} else if (id == statsIcon.getId()) {
			SoundPlayer.playSound(this, R.raw.popup_out);
			advanceStat();
		} 
	}

	/** Advances to the next level tab, or shows the no-matches message when pending. */
	private void advanceLevel() {
		// Cycles levels modulo the icon count, so with four icons level 3 goes back to 0.
		if (eurocupPending) {
			showEurocupMessage();
			return;
		}

		levelIcons.get(levelIndex).setVisibility(View.GONE);
		levelIndex = (levelIndex + 1) % levelIcons.size();
		levelIcons.get(levelIndex).setVisibility(View.VISIBLE);

		refreshVisibility();
	}

	/** Toggles between the players list and the scorers ranking. */
	private void togglePlayersMode() {
		
		if (playersMode == true) {
			showRankingMode();
			showScorersList();
		} else {
			showPlayersMode();
			showPlayersList();
		}
	}
	
	private void animateLevelIcon (){
		animateView(clickLevelIcon);
	}

	/** Advances selected summary stat chip in the season dashboard. */
	private void advanceStat() {
		// Cycles through the five stats and re-ranks players for the new one.
		scoreEventIcons.get(scoreIndex).setVisibility(View.GONE);
		scoreIndex = (scoreIndex + 1) % scoreEventIcons.size();
		scoreEventIcons.get(scoreIndex).setVisibility(View.VISIBLE);
		statsLabel.setText(scoreEventTitles.get(scoreIndex));
		sortStatPlayers();
	}
	
	private void hideSeasonViews() {
		actionButtonsLayout.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.VISIBLE);
		ownGoalsText.setVisibility(View.VISIBLE);
		seekBarLayout.setVisibility(View.VISIBLE);
		fragmentLayout.setVisibility(View.GONE);
		// The adapter mode follows levelIndex, so rows match the selected level.
		matchesAdapter.setMode(levelIndex);
		matchesAdapter.notifyDataSetChanged();
	}

	private void adjustPlayerGoals(MatchPlayer p, boolean isSeason) {
		// Adds one goal when a match is counted and removes one when a cutoff excludes it.
		if (isSeason) {
			p.setGoalCount(p.getGoalCount() + 1 );
		} else {
			p.setGoalCount(p.getGoalCount() - 1 ); 
		}
	}

	/** Derives own-goal totals from the goals counted for the scorer lists. */
	private void collectCounts() {
		// The first call with an empty snapshot runs a cutoff pass at full progress, which fills
		// allSeasonPlayers, and returns without updating the remainders.
		if (firstLoad && (allSeasonPlayers == null || allSeasonPlayers.size() == 0)) {
			firstLoad = false;
			onSeasonProgress(100, true);
			return;
		}

		int seasonGoals = 0;
		for (MatchPlayer player : allSeasonPlayers) {
			seasonGoals += player.getGoalCount();
		}

		int totalGoals = 0;
		if (extraEventPlayers != null) {
			for (MatchPlayer player : extraEventPlayers) {
				totalGoals += player.getGoalCount();
			}
		}

		// The remainders are all-dates team goals minus the all-dates scorer sum, and season goals
		// minus the season scorer sum. For example, 15 season goals with 12 credited leave 3.
		goalsOtherTotal = goalsTotal - totalGoals;
		ownGoalsTotal = goalsSeasonTotal - seasonGoals;
	}

	/** Orders stat players and updates chart/list scales for the selected metric. */
	private void sortStatPlayers() {
		
		int eventCount = 0;
		
		statPlayers.clear();
		
		Comparator<MatchPlayer> comparator = new Comparator<MatchPlayer>() {
			@Override
			public int compare(MatchPlayer left, MatchPlayer right) {
				return left.compareForDisplay(right);
			}
		};
		
		PriorityQueue<MatchPlayer> sortedQueue = new PriorityQueue<>(10, comparator);
		
		AppConstants.MatchEvent scoreMode = AppConstants.MatchEvent.fromIndex(scoreIndex); 

		double maxCount = 0;
		
		for ( int i = 0, n = players.size() ; i < n ; i++) {
			
			MatchPlayer player = players.get(i);
			
			
			// Rows without a squad key are not ranked.
			if (player.getSquadKey() != null) {
				
				
				// Benches = counted season matches − starts − substitute entries; for example 10,
				// 6 and 2 give 2.
				player.setFoulCount(player.getSaveCount() - player.getShotCount() - player.getPassCount());
				scorersAdapter.setReversed(false);
				playersAdapter.setHideCards(true);
				Integer highestCount;
				switch (scoreMode) {
				case Goals:
					highestCount = player.getGoalCount();
					break;
				case Lineups:
					highestCount = player.getShotCount();
					break;
				case Substitutions:
					highestCount = player.getPassCount();
					break;
				case Benches:
					highestCount = player.getFoulCount();
					break;
				case Cards:
					playersAdapter.setHideCards(false);
					scorersAdapter.setReversed(true);
					highestCount = player.getEventCount();
					break;
				default:
					highestCount = 0;
				}

	    		if (highestCount == null) {
	    			highestCount = 0;	    			
	    		}
	    		
	    		player.setNumber(highestCount);

	    		// Only positive values are ranked, and the largest value sets the scale for both
	    		// adapters.
	    		if (highestCount>0) {
			    	sortedQueue.add(player);
				}

				maxCount = Math.max(highestCount, maxCount);
			}

		}   
		
		
		eventCount = sortedQueue.size();
		

		// The queue is drained with poll, so statPlayers ends up in compareForDisplay order.
		for ( int j = 0, m = eventCount ; j < m ; j++) {
			
			statPlayers.add(sortedQueue.poll());
		
		}
		
		playersAdapter.setTotal(maxCount);
		
		playersAdapter.notifyDataSetChanged();
		
		scorersAdapter.setTotal(maxCount);
		scorersAdapter.notifyDataSetChanged();
	   
    }

}
