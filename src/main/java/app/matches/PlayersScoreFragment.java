package app.matches;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.zalbetec.R;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.matches.MatchLineupsActivity;
import com.zalbetec.activities.matches.MatchesTeamActivity;
import com.zalbetec.activities.participate.ParticipateActivity;
import com.zalbetec.activities.popup.ParticipantPopupChangeActivity;
import com.zalbetec.activities.popup.confirm.ConfirmDialogActivity;
import com.zalbetec.activities.popup.matches.MatchesTeamDetailsActivity;
import com.zalbetec.activities.popup.participate.ScorersHelpPageActivity;
import com.zalbetec.utilities.customlayouts.BaseFragment;

import app.adapter.PlayerScorerAdapter;
import app.db.AppDatabase;
import app.limits.AppUrls;
import app.model.MatchPlayer;
import app.util.AppConstants;
import app.util.CodeLabel;
import app.util.FlashAnimator;
import app.util.SoundPlayer;
import app.util.TeamNames;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.PriorityQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick the goal scorers of a match from the players of both teams.
 *
 * Shows both teams with their scores and gives access to their matches, their last match
 * and the lineups.
 */
public class PlayersScoreFragment extends BaseFragment implements View.OnClickListener {

	private RelativeLayout visitorScoreLayout, localTeamLayout, visitorTeamLayout, okButton, lineupButton, lineupsLayout;
	private TextView visitorNameView, localNameView, visitorScoreView, localScoreView, visitorHalfScoreView, localHalfScoreView, lineupLabel;
	private LinearLayout lastMatchLayout;
	private ImageView visitorScoreIcon, localScoreIcon, changeTeamButton;
	private ArrayList<MatchPlayer> localPlayers, visitorPlayers;
	private PlayerScorerAdapter localAdapter, visitorAdapter;
	private ListView localPlayersList, visitorPlayersList;
	private boolean localSelected = true, needsRefresh = true, playersChecked = false, scoreChanged = false;
	private int visitorScore, visitorHalfScore, localScore, localHalfScore, localTeamId, visitorTeamId;
	private JSONArray localPlayersJson, visitorPlayersJson, teamsJson = null;
	private HashMap<String, Integer> goalsByPlayer, minutesIn, minutesOut;
	private HashMap<String, Boolean> starterFlags;
	private PriorityQueue<MatchPlayer> sortedPlayers;
	private ArrayList<Integer> pendingTeamIds;
	private JSONObject localMatchJson = null, visitorMatchJson = null;
	private String localName, visitorName, visitorCode, localCode;
	private Integer matchId;
	private String lineupsJson;
	private int tabState = 8;

	/**
	 * Stores the time until which the cached call saved under the given key stays valid.
	 */
	private void markCachedNow(AppDatabase db, String url) {
		Date date = new Date();
		Calendar c = Calendar.getInstance();

		c.setTime(date);
		// The stored value is added as seconds, so a delay of 5 makes the entry valid for 5
		// seconds from now, not 5 minutes.
		c.add(Calendar.SECOND, db.getCallDelayMinutes("repCallMatchesTeam"));
		db.saveUrlDate(url, c.getTime());
	}

	/**
	 * Opens the lineups screen for the given team.
	 */
	private void openLineups(Activity activity, String team, String teamName) {
		Intent intent = new Intent(activity, MatchLineupsActivity.class);

		intent.putExtra("teamID", team);
		intent.putExtra("teamName", teamName);
		activity.startActivity(intent);
	}

	/**
	 * Parses the last match of the matches array for the given team.
	 */
	private void parseLastMatch(JSONArray matchesArray, String teamID) {
		JSONObject jsonObject;

		try {
			// Only the last element of the array is used; an empty array throws here and the
			// exception is swallowed, leaving the players unchanged.
			jsonObject = matchesArray.getJSONObject(matchesArray.length() - 1);
			parseMatch(jsonObject, teamID);
		} catch (JSONException ignored) {
		}
	}

	/**
	 * Loads the last match of the given team from the cache or, when the cache has expired,
	 * from the server. Updates the goals and minutes of the players of that team.
	 */
	private void loadTeamMatches(String team) {
		AppDatabase sqlite;
		JSONObject jsonObject;
		String result, matchesTeamsURL, url_last;
		CodeLabel code_label;
		Activity activity = getActivity();
		RequestQueue queue;
		int callCode = 0;

		if (activity == null || team == null)
			return;

		queue = getParticipateActivity();
		if (queue == null)
			return;

		matchesTeamsURL = "matches_team_" + team;
		sqlite = new AppDatabase(activity);
		// The full matches list cache is tried first, then the single last match cache, and the
		// server only when both are stale, missing or unparseable.
		if (!isStale(sqlite, matchesTeamsURL))
		{
			code_label = sqlite.getCall(matchesTeamsURL);
			if (code_label != null)
			{
				// The stored code is kept even when the cached body fails to parse, so it is still
				// sent as the request hash below.
				callCode = code_label.getCode();
				result = code_label.getLabel();
				try
				{
					if (result != null)
					{
						jsonObject = new JSONObject(result);
						parseLastMatch(jsonObject.getJSONArray("matches"), team);
						// Every exit path of this method, cached or from the server, must call
						// loadNextTeam so the remaining pending teams are still processed.
						loadNextTeam();
						Log.e("MatchesTeam", "Not calling server");
						return;
					}
				}
				catch (JSONException ignored)
				{
				}
			}
		}

		url_last = "matches_team_last_" + team;
		if (!isStale(sqlite, url_last))
		{
			code_label = sqlite.getCall(url_last);
			if (code_label != null)
			{
				callCode = code_label.getCode();
				result = code_label.getLabel();
				try
				{
					if (result != null)
					{
						jsonObject = new JSONObject(result);
						parseMatch(jsonObject.getJSONObject("match"), team);
						loadNextTeam();
						return;
					}
				}
				catch (JSONException ignored)
				{
				}
			}
		}

		Log.e("MatchesTeam", "Calling server");
		String[] id_pass = sqlite.getUserIdAndToken();
		// The user id and token become path segments of the URL; the team id travels in the POST
		// body.
		String url = AppUrls.getLastMatchUrl() + id_pass[0] + "/" + id_pass[1];
		Response.Listener<String> responseListener = response -> {
			try
			{
				JSONObject jsonObject1 = new JSONObject(response);
				Log.e("MatchesList", "Server response");
				String result1 = jsonObject1.getString("error");
				if (result1.equals("0"))
				{
					// Only required to be present in the response
					jsonObject1.getString("message_es");
					try
					{
						parseMatch(jsonObject1.getJSONObject("match"), team);
					}
					catch (JSONException ignored)
					{
					}

					// The expiry date and the body are saved only on error "0"; on any other code
					// the next call goes to the server again.
					markCachedNow(sqlite, url_last);

					int hash_code = 0;
					try
					{
						// A response without a hash is stored with code 0, which makes the next
						// request omit the hashCode parameter.
						hash_code = jsonObject1.getInt("hashCode");
					}
					catch (JSONException ignored)
					{
					}
					sqlite.saveCall(url_last, hash_code, jsonObject1.toString());
					loadNextTeam();
				}
				else if (result1.equals("4"))
				{
					loadNextTeam();
				}
				else if (result1.equals("1") | result1.equals("2") | result1.equals("3"))
				{
					Intent intent = new Intent(activity, InitActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtra("LOGOUT", true);
					startActivity(intent);
				}
				else
					loadNextTeam();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				loadNextTeam();
			}
		};
		// A network error also advances to the next team so one failed team never blocks the
		// other.
		Response.ErrorListener errorListener = error -> loadNextTeam();

		final int requestHash = callCode;
		StringRequest postRequest;
		postRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener)
		{
			@Override
			protected java.util.Map<String, String> getParams() {
				java.util.Map<String, String> params = new HashMap<>();
				params.put("teamID", team);
				// Only a positive stored code is sent; 0 means no previous response to compare
				// with.
				if (requestHash > 0)
					params.put("hashCode", Integer.toString(requestHash));
				return params;
			}
		};

		// Timeout of 120000 ms with zero retries, so a POST is sent at most once.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(120000,
				0,
				1.0f));
		postRequest.setShouldCache(false);
		// Clears the whole shared Volley cache of the hosting activity, not just this request.
		queue.getCache().clear();
		queue.add(postRequest);
	}

	/**
	 * Loads players for the next pending team (if any). The goal related maps are reset
	 * before loading the next team.
	 */
	private void loadNextTeam() {
		// Consumes pendingTeamIds front to back, one team per call; the next call comes from the
		// completion of loadTeamMatches, so teams load one after another.
		if (pendingTeamIds != null && pendingTeamIds.size() > 0) {
			if (goalsByPlayer == null)
				goalsByPlayer = new HashMap<>();
			if (minutesIn == null)
				minutesIn = new HashMap<>();
			if (minutesOut == null)
				minutesOut = new HashMap<>();
			// The goal and minute maps are shared by both teams, so they are emptied before each
			// team to keep one team's data out of the other.
			goalsByPlayer.clear();
			minutesIn.clear();
			minutesOut.clear();
			int team = pendingTeamIds.remove(0);
			loadTeamMatches("" + team);
		}
	}

	/**
	 * Shows the lineup button and sets its look depending on whether valid lineups are loaded.
	 * Without lineups the button is hidden again.
	 */
	private void updateLineupsButton() {
		String formation;

		if (lineupButton != null)
			lineupButton.setVisibility(View.VISIBLE);
		// tabState becomes 0 whenever lineups are set, whatever their content; it is later handed
		// to the activity by openParticipate.
		tabState = 0;
		// A blank string is treated as no lineups, the same as null.
		if (lineupsJson == null || lineupsJson.trim().equals(""))
			lineupsJson = null;
		else
			try {
				JSONObject jsonObject = new JSONObject(lineupsJson);
				formation = jsonObject.getString("localFormation");
				// Lineups with a blank local formation are dropped as if absent.
				if (formation == null || formation.trim().equals(""))
					lineupsJson = null;
				else if (lineupButton != null)
					lineupButton.setVisibility(View.VISIBLE);
			} catch (JSONException e) {
				lineupsJson = null;
			}

		if (lineupsLayout != null)
			if (lineupsJson == null) {
				lineupsLayout.setBackgroundResource(R.drawable.button_style_timeline_play);
				lineupLabel.setText(R.string.lineup_last);
				// With no valid lineups the button is hidden again, so it stays visible only when
				// parsing succeeded.
				lineupButton.setVisibility(View.GONE);
			} else {
				lineupsLayout.setBackgroundResource(R.drawable.button_style_lineups);
				lineupLabel.setText(R.string.lineup);
			}
	}

	/**
	 * Opens the lineups screen. If the lineups are loaded, both teams' lineups and ids are
	 * passed; otherwise only the selected team is passed.
	 */
	private void openLineupsScreen() {
		Activity activity = getActivity();
		if (activity == null)
			return;

		String team, teamName;
		Intent intent = new Intent(activity, MatchLineupsActivity.class);
		// With lineups both teams go to the screen; without them only the currently selected team
		// is sent.
		if (lineupsJson != null)
		{
			intent.putExtra("started", false);
			intent.putExtra("ended", false);
			intent.putExtra("lineups", lineupsJson);
			intent.putExtra("localID", localTeamId);
			intent.putExtra("visitorID", visitorTeamId);
			intent.putExtra("localName", localName);
			intent.putExtra("visitorName", visitorName);
			activity.startActivity(intent);
		}
		else {
			team = Integer.toString(localTeamId);
			teamName = localName;
			if (!localSelected) {
				team = Integer.toString(visitorTeamId);
				teamName = visitorName;
			}

			openLineups(activity, team, teamName);
		}
	}

	/**
	 * Opens the list of matches for the requested team if it is the selected team.
	 * Otherwise it switches to that team.
	 */
	private void openTeamMatches(boolean home) {
		FragmentActivity activity = getActivity();

		if (activity == null)
			return;

		Intent intent;
		int delay;
		View view;

		// Tapping the team that is not selected only switches to it; a second tap on the selected
		// team opens its matches.
		if ( (home && !localSelected) || (!home && localSelected))
			toggleTeam();
		else
		{
			intent = new Intent(activity, MatchesTeamActivity.class);
			if (home)
			{
				intent.putExtra("teamID", localTeamId);
				intent.putExtra("team", localName);

			}
			else
			{
				intent.putExtra("teamID", visitorTeamId);
				intent.putExtra("team", visitorName);
			}
			intent.putExtra("level", 2);
			view = home ? localNameView : visitorNameView;
			// The activity is started after the flash animation ends, using the duration it
			// returns, unless the user has left the screen by then.
			delay = FlashAnimator.flashTinted(activity, view, 500, 3, R.color.yellow, R.drawable.ic_porraglobal_ficha_nombre_no_margin, false);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (isAdded())
						startActivity(intent);
				}
			}, delay);
		}
	}

	private void showNotSelectedDialog(int count) {
		Activity activity = getActivity();
		if (activity == null)
			return;

		Resources res = activity.getResources();
		Intent intent = new Intent(activity.getApplicationContext(), ConfirmDialogActivity.class);
		intent.putExtra("TEXT", String.format(res.getString(R.string.notSelectedPlayers), count));
		intent.putExtra("ONLY_ACCEPT", true);
		// Request code 45; onActivityResult does not act on the result.
		startActivityForResult(intent, 45);
	}

	/**
	 * Starts the repeating hint animations on the local, visitor and last match buttons.
	 */
	private void startBlinkAnimations(View view) {
		FragmentActivity activity = getActivity();
		if (activity == null)
			return;

		ImageView imClickLocal = view.findViewById(R.id.imClickLocal);
		ImageView imClickVisitor = view.findViewById(R.id.imClickVisitor);
		ImageView imClickLastMatch = view.findViewById(R.id.imClickLastMatch);

		imClickLocal.setVisibility(View.VISIBLE);
		Animation animator = AnimationUtils.loadAnimation(activity, R.anim.button_grow_repeat_delay_center_infinite);
		animator.setInterpolator(new LinearInterpolator());
		// Each hint animation starts 2000 ms after its start reference, not immediately.
		animator.setStartTime(2000);
		imClickLocal.startAnimation(animator);

		imClickVisitor.setVisibility(View.VISIBLE);
		animator = AnimationUtils.loadAnimation(activity, R.anim.button_grow_repeat_delay_center_infinite);
		animator.setInterpolator(new LinearInterpolator());
		animator.setStartTime(2000);
		imClickVisitor.startAnimation(animator);

		imClickLastMatch.setVisibility(View.VISIBLE);
		animator = AnimationUtils.loadAnimation(activity, R.anim.button_grow_repeat_delay_top_infinite);
		animator.setInterpolator(new LinearInterpolator());
		animator.setStartTime(2000);
		imClickLastMatch.startAnimation(animator);
	}

	/**
	 * Refresh goals and minutes in players of team local(true) or visitor(false).
	 */
	private void refreshPlayers(boolean boolLocal) {
		PlayerScorerAdapter adapter;
		ArrayList<MatchPlayer> players;
		String squadKey;
		Boolean starter;
		Integer minute;
		boolean showLineup = false;

		if (boolLocal)
			players = localPlayers;
		else
			players = visitorPlayers;
		// Entries without a squad key, placeholders and own goal rows, are skipped and keep their
		// values.
		for (MatchPlayer player : players) {
			squadKey = player.getSquadKey();
			if (squadKey == null)
				continue;

			minute = goalsByPlayer.get(squadKey);
			player.setGoalMinute(minute);
			minute = minutesIn.get(squadKey);
			// minutesIn and minutesOut are stored in the yellow and red minute fields of the
			// player.
			player.setYellowMinute(minute);
			minute = minutesOut.get(squadKey);
			player.setRedMinute(minute);
			starter = starterFlags.get(squadKey);
			player.setLinedUp(starter);
			// The list is rebuilt in lineup order when at least one player of the team is flagged
			// as a starter.
			showLineup |= (starter != null && starter);
		}

		if (boolLocal) {
			adapter = localAdapter;
			players = localPlayers;
		} else {
			adapter = visitorAdapter;
			players = visitorPlayers;
		}
		adapter.setShowLineup(showLineup);
		if (showLineup)
			rebuildList(players, adapter);
		else
			adapter.notifyDataSetChanged();
	}

	/**
	 * Increments the goal of a player of a team
	 *
	 * @param player the key of the player who has scored the goal
	 * @param players the players of the team
	 * @param isLocal indicates if the team is home or away
	 * @return true if player was found and updated
	 */
	private boolean incrementGoal(String player, ArrayList<MatchPlayer> players, boolean isLocal) {
		MatchPlayer mp;
		boolean found = false;

		if (players == null)
			return false;

		int size = players.size();
		for (int i = 0; i < size; i++) {
			mp = players.get(i);
			// Rows without a squad key match only as the own goal row of the requested side,
			// through the fixed keys "ownGoalForLocal" and "ownGoalForVisitor".
			if (mp.getSquadKey() == null) {
				if (mp.getPosition() != null &&
						mp.getPosition() == AppConstants.PlayerPosition.OwnGoal &&
						( (isLocal && player.equals("ownGoalForLocal")) ||
								(!isLocal && player.equals("ownGoalForVisitor"))) ) {
					found = true;
					mp.setGoalCount(mp.getGoalCount() + 1);
					break;
				}
			}
			else if (mp.getSquadKey().equals(player)) {
				found = true;
				mp.setGoalCount(mp.getGoalCount() + 1);
				// Only the first matching row is incremented, so duplicate keys in the list never
				// double count a goal.
				break;
			}
		}

		return found;
	}

	/*
	 * Adds a copy of a scoring player to the list and its key to the array once per goal.
	 * Own goal entries get the key and label of the team they count for.
	 */
	private void addGoalEntries(MatchPlayer player, JSONArray array, ArrayList<MatchPlayer> players) {
		int count = player.getGoalCount();
		if (count > 0) {
			// A copy is added once per player, but its key is added once per goal; a player with 2
			// goals gives one list entry and two array entries.
			if ( player.getSquadKey() != null && !player.getSquadKey().equals("") ||
					player.getPosition() == AppConstants.PlayerPosition.OwnGoal) {
				MatchPlayer newPlayer = new MatchPlayer(player);

				players.add(newPlayer);

				if (player.getPosition() == AppConstants.PlayerPosition.OwnGoal) {
					if (player.isInjured()) {
						newPlayer.setSquadKey("ownGoalForLocal");
						newPlayer.setSlotKey(getString(R.string.own_goal_participate) + " " + localCode);
					}
					else {
						newPlayer.setSquadKey("ownGoalForVisitor");
						newPlayer.setSlotKey(getString(R.string.own_goal_participate) + " " + visitorCode);
					}
				}

				// For own goal rows the key is read after setSquadKey, so the array gets the fixed
				// own goal key when getSquadKey returns that field.
				for (int i = 0; i < count; i++)
					array.put(newPlayer.getSquadKey());
			}
		}
	}

	private void addUnknownPlayer(Activity activity, PriorityQueue<MatchPlayer> players, boolean isLocal) {
		MatchPlayer mp;

		mp = new MatchPlayer(activity, isLocal, false);
		players.add(mp);
	}

	/*
	 * Adds the unknown player entries of both teams and a lined up own goal entry to the queue.
	 */
	private void addUnknownPlayers(PriorityQueue<MatchPlayer> players) {
		Activity activity = getActivity();
		if (activity == null)
			return;

		addUnknownPlayer(activity, players, true);
		addUnknownPlayer(activity, players, false);
		// The own goal entry added here is flagged as lined up, unlike the one added with the
		// position placeholders.
		addOwnGoalEntry(activity, players, true);
	}

	private void addPositionPlaceholder(Activity activity, PriorityQueue<MatchPlayer> players, AppConstants.PlayerPosition position) {
		players.add(new MatchPlayer(activity, position));
	}

	/*
	 * Adds a placeholder entry for each position and an own goal entry to the queue.
	 */
	private void addPositionPlaceholders(PriorityQueue<MatchPlayer> players) {
		Activity activity = getActivity();
		if (activity == null)
			return;

		addPositionPlaceholder(activity, players, AppConstants.PlayerPosition.Goalkeeper);
		addPositionPlaceholder(activity, players, AppConstants.PlayerPosition.Defender);
		addPositionPlaceholder(activity, players, AppConstants.PlayerPosition.Midfield);
		addPositionPlaceholder(activity, players, AppConstants.PlayerPosition.Forward);
		addOwnGoalEntry(activity, players, false);
	}

	private void addOwnGoalEntry(Activity activity, PriorityQueue<MatchPlayer> players, boolean lineUp) {
		MatchPlayer player;


		player = new MatchPlayer(activity, AppConstants.PlayerPosition.OwnGoal);
		player.setLinedUp(lineUp);
		players.add(player);
	}

	/**
	 * Toggles the team selected.
	 */
	private void toggleTeam() {
		localSelected = !localSelected;

		updateTeamSelection(localSelected, true);
	}

	/**
	 * Delivers the selected scorers to the hosting activity. The first time, if the local team
	 * is shown and the visitor selection is not complete, it switches to the visitor team
	 * instead. If selections are missing, a dialog tells how many.
	 */
	private void onOkPressed() {
		PlayersResult result;
		FragmentActivity activity = getActivity();
		if (activity != null) {
			// The first OK press with the local list shown and the visitor selection incomplete
			// only switches teams; needsRefresh is cleared so the next press continues.
			if (needsRefresh && localSelected && !visitorAdapter.isMaxSelected()) {
				changeTeamButton.callOnClick();
				needsRefresh = false;
				return;
			}
			// The dialog is shown only while a selection is incomplete and some selections remain;
			// playersChecked is never set here, so the check runs on every press.
			if (!playersChecked && (!localAdapter.isMaxSelected() || !visitorAdapter.isMaxSelected())) {
				int count = localAdapter.getRemaining() + visitorAdapter.getRemaining();
				if (count > 0) {
					showNotSelectedDialog(count);
					return;
				}
			}

			result = buildResult();
			// Activity classes are compared by exact name, so subclasses of these activities get
			// no result.
			if (activity.getClass().getName().equals(ParticipateActivity.class.getName())) {
				((ParticipateActivity)activity).onScorersLoaded(result.json, result.players);
			}
			else if (activity.getClass().getName().equals(ParticipantPopupChangeActivity.class.getName()))
				((ParticipantPopupChangeActivity)activity).setPlayersScorers(result.json, result.players);
		}
	}

	/**
	 * Looks up the players of both teams in the matches list until both are found.
	 */
	private void collectTeamPlayers(int local, int visitor, boolean forceRequest) throws JSONException {
		boolean localOk, visitorOk;
		int size;

		if (forceRequest) {
			localOk = false;
			visitorOk = false;
		}
		else {
			// With forceRequest false, lists already found are kept and only the missing team is
			// searched.
			localOk = localPlayersJson != null && localPlayersJson.length() > 0;
			visitorOk = localPlayersJson != null && visitorPlayersJson.length() > 0;
		}
		size = teamsJson.length();
		// Stops as soon as both teams have a non empty player list; a team found in no element
		// ends with an empty array.
		for (int i = 0; (!localOk || !visitorOk) && i < size; i++) {
			JSONObject jObj = (JSONObject) teamsJson.get(i);
			if (!localOk)
				localPlayersJson = getTeamPlayers(jObj, local);
			if (!visitorOk)
				visitorPlayersJson = getTeamPlayers(jObj, visitor);

			localOk |= localPlayersJson != null && localPlayersJson.length() > 0;
			visitorOk |= visitorPlayersJson != null && visitorPlayersJson.length() > 0;
		}
	}

	/**
	 * Creates a queue to order player. The first element comes out first
	 * @param adapter the adapter whose lineup mode selects the order
	 * @return the priority queue with the order
	 */
	private PriorityQueue<MatchPlayer> createPlayerQueue (PlayerScorerAdapter adapter) {
		Comparator<MatchPlayer> comparator;

		// The comparator is chosen from the adapter lineup flag at creation time; changing the
		// flag later does not reorder an existing queue.
		if (adapter.isShowLineup())
			comparator = new Comparator<MatchPlayer>() {
				public int compare(MatchPlayer player1,  MatchPlayer player2) {
					return player1.compareForDisplay(player2);
				}
			};
		else {
			comparator = new Comparator<MatchPlayer>() {
				public int compare(MatchPlayer player1, MatchPlayer player2) {
					return player1.compareByPosition(player2);
				}
			};
		}

		// The initial capacity of 10 is only a sizing hint; the queue grows as needed.
		return new PriorityQueue<>(10, comparator);
	}

	/**
	 * Returns the request queue of the hosting ParticipateActivity or
	 * ParticipantPopupChangeActivity. Otherwise returns null
	 */
	private RequestQueue getParticipateActivity() {
		FragmentActivity activity = getActivity();
		if (activity != null)
			if (activity.getClass().getName().equals(ParticipateActivity.class.getName())) {
				return ((ParticipateActivity) activity).getRequestQueue();
			}
			else if (activity.getClass().getName().equals(ParticipantPopupChangeActivity.class.getName()))
				return ((ParticipantPopupChangeActivity) activity).getRequestQueue();

		return null;
	}

	/**
	 * Gets the players for a team from a teams json document. If the team is not found,
	 * returns an empty JSONArray.
	 *
	 * @param teamObject json document where to find the team
	 * @param teamId teamID to find (int)
	 *
	 * @return the team players
	 */
	private JSONArray getTeamPlayers(JSONObject teamObject, int teamId) throws JSONException {
		int arrayLength, i;
		JSONObject jsonNode = null;
		boolean found = false;
		JSONArray jointInstitutions = (JSONArray) teamObject.get("teams");

		arrayLength = jointInstitutions.length();
		// The first team with a matching id wins; a document without a "teams" array throws to the
		// caller.
		for (i = 0; !found && i < arrayLength; i++) {
			jsonNode = (JSONObject) jointInstitutions.get(i);
			if (jsonNode.getInt("id") == teamId)
				found = true;
		}

		return found ? (JSONArray) jsonNode.get("players") : new JSONArray();
	}

	/**
	 * Checks if the cached call stored under a key has no valid date or has expired
	 *
	 * @param url the key to check
	 * @return true if it is to be refreshed
	 */
	private boolean isStale(AppDatabase sqlite, String url) {
		Date last = sqlite.getUrlDate(url);
		Date date = new Date();
		// A missing date counts as stale, and the entry expires the moment the current time passes
		// the stored date.
		return last == null || date.after(last);
	}

	/**
	 * Loads the goals in a match to a map of playerID and the number of goals
	 *
	 * @param array the goals array
	 * @param currentLocal indicates if the local or visitor team is selected
	 */
	private void countGoals(JSONArray array, boolean currentLocal) {
		Integer count;
		JSONObject jObj;
		Boolean localTeam;
		String playerID;

		if (array == null)
			return;

		for(int i = 0; i < array.length(); i++) {
			try {
				jObj = array.getJSONObject(i);
				// The side defaults to local; "local" is read first, then "team" equal to 1, and
				// an entry with neither counts as local.
				localTeam = true;
				try {
					localTeam = jObj.getBoolean("local");
				}
				catch (JSONException e) {
					try {
						localTeam = Integer.valueOf(jObj.getInt("team")) == 1;
					} catch (JSONException e2) {
					}
				}

				// Goals of the other side are skipped, so the map holds only the goals of the side
				// passed in.
				if (!localTeam && currentLocal || localTeam && !currentLocal)
					continue;

				// The scorer id falls back to "playerOut" and then to the empty string, so goals
				// with no id are all counted under "".
				playerID = "";
				try {
					playerID = jObj.getString("playerID");
				} catch (JSONException e) {
					try {
						playerID = jObj.getString("playerOut");
					} catch (JSONException e2) {
					}
				}
				count = goalsByPlayer.get(playerID);
				if (count == null)
					count = 0;
				// Each entry adds one goal, so a player listed three times gets 3.
				goalsByPlayer.put(playerID, count + 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses the players of a json document where all the information of a match is.
	 *
	 * @param jsonObject the json document with the match information
	 * @param teamID the team to parse the players to
	 */
	private void parseMatch(JSONObject jsonObject, String teamID) {
		Activity activity = getActivity();
		if (activity == null)
			return;

		int team = 0;
		try {
			team = Integer.parseInt(teamID);
			// Any team id other than the local one is stored as the visitor match.
			if (localTeamId == team)
				localMatchJson = jsonObject;
			else
				visitorMatchJson = jsonObject;
		}
		catch(Exception ignored) {
		}
		goalsByPlayer.clear();
		minutesIn.clear();
		minutesOut.clear();

		// Parsed again outside the try, so a non numeric team id throws here after the maps were
		// already cleared.
		int teamID2 = Integer.parseInt(teamID);
		boolean isLocalTeam = localTeamId == teamID2;
		boolean local;
		try {
			local = jsonObject.getBoolean("local");
		} catch (JSONException e) {
			// The match's own "local" flag wins; only when absent does the side follow the team
			// id.
			local = isLocalTeam;
		}

		try {
			JSONArray array = jsonObject.getJSONArray("goals");
			countGoals(array, local);
		} catch (JSONException e) {
		}
		try {
			JSONObject lineups = jsonObject.getJSONObject("lineups");
			JSONArray array;
			String formation = null;
			if (local) {
				array = lineups.getJSONArray("local");
				try {
					formation = lineups.getString("localFormation");
				}
				catch (JSONException e){
				}
			}
			else {
				array = lineups.getJSONArray("visitor");
				try {
					formation = lineups.getString("visitorFormation");
				}
				catch (JSONException e){
				}
			}
			// Called with lineups false, so the match lineup fills the minute maps with minute 0
			// for starters instead of setting starterFlags.
			parseLineupPlayers(formation, array, false);
		}
		catch (JSONException ignored) {
		}
		try {
			JSONArray array = jsonObject.getJSONArray("substitutions");
			parseLineupPlayers(null, array, false);
		} catch (JSONException e){
		}

		// Refreshes the list of the team whose id was passed, even when the match side flag says
		// otherwise.
		refreshPlayers(isLocalTeam);
	}

	/**
	 * Fills starterFlags from a lineup, or minutesIn and minutesOut from lineup and
	 * substitution entries. Starters get minute 0, substitutions the minute of the change.
	 *
	 * @param array the lineup or substitutions array
	 * @param lineups indicates if parsing is done to get the lineup formation (true)
	 * or any other event (false)
	 */
	private void parseLineupPlayers(String formation, JSONArray array, boolean lineups) {
		JSONObject jObj;
		Object result;
		String id, idIn;
		boolean linedUp;

		for (int i = 0; i < array.length(); i++)
		{
			try
			{
				jObj = array.getJSONObject(i);
				result = jObj;
				id = "";
				idIn = null;

				try
				{
					id = jObj.getString("id");
					// An entry with "id" is a lineup row: starters get 0, substitutes null; any
					// other entry is read as a substitution.
					linedUp = jObj.getInt("substitute") == 0;
					result = linedUp ? 0 : null;
				}
				catch (JSONException e)
				{
					id = jObj.getString("playerIn");
					idIn = jObj.getString("playerOut");
					try
					{
						// The minute comes from "time", or from "minute" when absent; a non
						// numeric value skips the entry.
						result = Integer.parseInt(jObj.getString("time"));
					} catch (JSONException e1)
					{
						result = Integer.parseInt(jObj.getString("minute"));
					}
				}

				if (lineups)
					starterFlags.put(id, result != null);
				else if (result != null)
				{
					minutesIn.put(id, (Integer) result);
					if (idIn != null)
						minutesOut.put(idIn, (Integer) result);
				}
			}
			catch (JSONException | NumberFormatException e)
			{
			}
		}
	}

	/**
	 * Parses the starters of both teams from the lineups JSON when the lineup button is shown.
	 */
	private void parseLocalLineups() {
		String localFormation, visitorFormation;
		JSONObject jObj;

		// Depends on updateLineupsButton running first: the button stays visible only when the
		// lineups parsed with a local formation.
		if (lineupButton == null || lineupButton.getVisibility() != View.VISIBLE)
			return;

		try
		{
			localFormation = null;
			visitorFormation = null;
			jObj = new JSONObject( lineupsJson );
			try {
				localFormation = jObj.getString("localFormation");
				visitorFormation = jObj.getString("visitorFormation");
			} catch(JSONException e){
			}
			parseLineupPlayers(localFormation, jObj.getJSONArray("local"), true);
			parseLineupPlayers(visitorFormation, jObj.getJSONArray("visitor"), true);
		} catch (JSONException e) {
		}

	}

	/**
	 * Rebuilds both player lists from the loaded team players.
	 */
	private void rebuildPlayerLists() {
		localAdapter.setShowLineup(false);
		visitorAdapter.setShowLineup(false);
		localPlayers.clear();
		visitorPlayers.clear();

		loadPlayers(localPlayersJson, localPlayers, localAdapter, true);
		loadPlayers(visitorPlayersJson, visitorPlayers, visitorAdapter, false);
	}

	/**
	 * Loads the players found in teamsJson to the player list.
	 *
	 * @param jObj the array of players
	 * @param players the list to put the players into.
	 */
	private void loadPlayers(JSONArray jObj, ArrayList<MatchPlayer> players, PlayerScorerAdapter adapter, boolean isInjury) {
		Activity activity = getActivity();
		if (activity == null)
			return;

		MatchPlayer player;
		String id, known, country;
		int position;

		// Players pass through a priority queue so the list comes out sorted before being copied
		// into the adapter's list.
		sortedPlayers = createPlayerQueue(adapter);
		try {
			int arrayLength = jObj.length();
			for (int k = 0; k < arrayLength; k++) {
				int dorsal = -1;
				JSONObject jObjJI = jObj.getJSONObject(k);
				try {
					// A missing shirt number leaves -1.
					dorsal = jObjJI.getInt("number");
				}
				catch (JSONException e) {
				}
				known = jObjJI.getString("known");
				id = jObjJI.getString("id");
				player = new MatchPlayer(known, dorsal, id);

				try {
					country = jObjJI.getString("country");
					player.setEventText(country);
				}
				catch (JSONException e) {
				}
				try {
					position = jObjJI.getInt("position");
					// The numeric position indexes the enum directly; a value outside its range
					// throws ArrayIndexOutOfBoundsException, which is not caught here.
					player.setPosition(activity, AppConstants.PlayerPosition.values()[position]);
				}
				catch (JSONException e) {
				}

				sortedPlayers.add(player);
			}
		}
		catch (JSONException ignored) {
		}
		addPositionPlaceholders(sortedPlayers);

		// The size is taken before polling because poll shrinks the queue.
		int size = sortedPlayers.size();
		for (int i = 0; i < size; i++) {
			player = sortedPlayers.poll();
			if (player != null) {
				// The flag set here holds the side: true for local players, false for visitor
				// players.
				player.setInjured(isInjury);
				players.add(player);
			}
		}
		adapter.clearCounts();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Clears and builds the result arrays to deliver to the participate activity.
	 */
	private PlayersResult buildResult() {
		JSONArray jsonArray = new JSONArray();
		ArrayList<MatchPlayer> winParlayPlayers = new ArrayList<>();

		for (MatchPlayer player : localPlayers) {
			// The side flag is set again before copying, so each copy carries its team side; own
			// goal rows use it to pick their label.
			player.setInjured(true);
			addGoalEntries(player, jsonArray, winParlayPlayers);
		}
		for (MatchPlayer player : visitorPlayers) {
			player.setInjured(false);
			addGoalEntries(player, jsonArray, winParlayPlayers);
		}

		Log.e("Array", "JSON generated = " + jsonArray);
		return new PlayersResult(jsonArray, winParlayPlayers);
	}

	/**
	 * Updates the view after a team selection
	 */
	private void updateTeamSelection(boolean localSelected, boolean animate) {
		if (localPlayersList == null || localTeamLayout == null)
			return;

		this.localSelected = localSelected;

		PorterDuffColorFilter localColor = new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

		if (localSelected) {
			localPlayersList.setVisibility(View.VISIBLE);
			visitorPlayersList.setVisibility(View.GONE);
			localScoreIcon.clearColorFilter();
			localNameView.getBackground().clearColorFilter();
			localNameView.setTextColor(getResources().getColor(R.color.white));
			visitorNameView.getBackground().setColorFilter(localColor);
			visitorScoreIcon.setColorFilter(localColor);
			// The unselected team is greyed with a multiply filter; the name backgrounds were
			// mutated in onCreateView so the filter affects only this view.
			visitorNameView.setTextColor(getResources().getColor(R.color.grey));
			changeTeamButton.setScaleX(1.0f);
		}
		else {
			localPlayersList.setVisibility(View.GONE);
			visitorPlayersList.setVisibility(View.VISIBLE);
			// The switch arrow is mirrored horizontally to point at the other team.
			changeTeamButton.setScaleX(-1.0f);
			localNameView.getBackground().setColorFilter(localColor);
			localScoreIcon.setColorFilter(localColor);
			localNameView.setTextColor(getResources().getColor(R.color.grey));
			visitorNameView.getBackground().clearColorFilter();
			visitorScoreIcon.clearColorFilter();
			visitorNameView.setTextColor(getResources().getColor(R.color.white));
		}
		visitorTeamLayout.setSelected(!localSelected);
		localTeamLayout.setSelected(localSelected);
	}

	/**
	 * Rebuilds and sorts the players list, keeping the players with a key and adding the
	 * unknown and own goal entries.
	 *
	 * @param players the players list to update
	 */
	private void rebuildList(ArrayList<MatchPlayer> players, PlayerScorerAdapter adapter) {
		sortedPlayers = createPlayerQueue(adapter);
		for (int i = 0; i < players.size(); i++) {
			MatchPlayer player = players.get(i);
			// Rows without a squad key, placeholders and own goal rows, are dropped and then added
			// again in their unknown player form.
			if (player.getSquadKey() != null)
				sortedPlayers.add(player);
		}
		addUnknownPlayers(sortedPlayers);

		players.clear();
		int size = sortedPlayers.size();
		for (int i = 0; i < size;i++)
			players.add(sortedPlayers.poll());
		adapter.notifyDataSetChanged();
	}

	/**
	 * Called externally to set the requested match.
	 *
	 * @param localName label of the local team
	 * @param visitorName label of the visitor team
	 * @param localID id to identify the local team
	 * @param visitorID id to identify the visitor team
	 * @param matchId the match to look the teams up in, or null
	 */
	public void setMatch(String localName, String visitorName, int localID, int visitorID, Integer matchId) {
		Activity activity = getActivity();
		if (activity == null)
			return;

		needsRefresh = true;
		localTeamId = localID;
		visitorTeamId = visitorID;
		this.localName = TeamNames.getTeamName(getActivity(), localName, localID);
		this.visitorName = TeamNames.getTeamName(getActivity(), visitorName, visitorID);
		// The codes are crossed: visitorCode is taken from the local team and localCode from the
		// visitor, so an own goal row is labelled with the code of the team it counts for.
		visitorCode = TeamNames.getTeamCode(getActivity(), localName, localID);
		localCode = TeamNames.getTeamCode(getActivity(), visitorName, visitorID);

		if (localAdapter != null) {
			localAdapter.setTeamId(localID);
			localAdapter.setTeamName(this.localName);
			// Each adapter's own goal player is the opposing team, since an own goal counts for
			// the other side.
			localAdapter.setOwnGoalPlayer(this.visitorName);
		}
		if (visitorAdapter != null) {
			visitorAdapter.setTeamId(visitorID);
			visitorAdapter.setTeamName(this.visitorName);
			visitorAdapter.setOwnGoalPlayer(this.localName);
		}
		if (localNameView == null)
			return;

		// Set through the view handler so the text changes on the UI thread.
		localNameView.getHandler().post(new Runnable() {
			public void run() {
				localNameView.setText(PlayersScoreFragment.this.localName);
			}
		});
		visitorNameView.getHandler().post(new Runnable() {
			public void run() {
				visitorNameView.setText(PlayersScoreFragment.this.visitorName);
			}
		});
		// Every new match starts with the local team selected.
		updateTeamSelection(true, false);
		loadTeams(matchId, localID, visitorID);
	}

	public void openScorersHelp() {
		FragmentActivity activity = getActivity();
		if (activity == null)
			return;

		startActivity(new Intent(activity, ScorersHelpPageActivity.class));
	}

	/**
	 * Opens the details of the last match of the local or visitor team. Needs to have been
	 * previously loaded into localMatchJson or visitorMatchJson.
	 */
	public void openMatchDetails(boolean local) {
		FragmentActivity activity = getActivity();
		if (activity == null)
			return;

		Intent intent = new Intent(activity, MatchesTeamDetailsActivity.class);
		if (local) {
			if (localMatchJson == null)
				return;

			intent.putExtra("match", localMatchJson.toString());
			intent.putExtra("teamID", localTeamId);
			if (localName != null)
				intent.putExtra("teamName", localName);
		}
		else {
			if (visitorMatchJson == null)
				return;

			intent.putExtra("match", visitorMatchJson.toString());
			intent.putExtra("teamID", visitorTeamId);
			if (visitorName != null)
				intent.putExtra("teamName", visitorName);
		}

		startActivity(intent);
	}

	/**
	 * Passes the tab state to the hosting ParticipateActivity.
	 */
	public void openParticipate() {
		FragmentActivity activity = getActivity();
		if (activity == null)
			return;

		if (activity.getClass().getName().equals(ParticipateActivity.class.getName()))
			((ParticipateActivity)activity).setMenuVisibility(tabState);
	}

	/**
	 * Loads the players of both teams from the matches list and rebuilds the player lists.
	 *
	 * @param matchId the match to look the teams up in first, or null
	 */
	public void loadTeams(Integer matchId, int localID, int visitorID) {
		JSONObject jObj = null;
		boolean found;
		int length;

		this.matchId = matchId;
		try {
			localPlayersJson = new JSONArray();
			visitorPlayersJson = new JSONArray();
			// The matches list is read once and kept for later calls.
			if (teamsJson == null)
				teamsJson = MainActivity.getMatchesJson(getActivity());

			if (matchId == null)
				collectTeamPlayers(localID, visitorID, true);
			else {
				found = false;
				length = teamsJson.length();
				for (int i = 0; !found && i < length; i++) {
					jObj = (JSONObject) teamsJson.get(i);
					if (jObj.getInt("id") == matchId)
						found = true;
				}
				if (found) {
					localPlayersJson = getTeamPlayers(jObj, localID);
					visitorPlayersJson = getTeamPlayers(jObj, visitorID);
				}
				// When the match id is not found, or a team is missing from that match, the
				// players are searched across all matches.
				collectTeamPlayers(localID, visitorID, false);
			}
			rebuildPlayerLists();
		}
		catch (Exception ignored) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		getActivity();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == localNameView.getId()) {
			SoundPlayer.playSound(getActivity(), R.raw.btn_generico);
			openTeamMatches(true);
		}
		else if (id == visitorNameView.getId()) {
			SoundPlayer.playSound(getActivity(), R.raw.btn_generico);
			openTeamMatches(false);
		}
		else if (id == changeTeamButton.getId()) {
			SoundPlayer.playSound(getActivity(), R.raw.btn_generico);
			toggleTeam();
		}
		else if (id == okButton.getId()) {
			scoreChanged = false;
			SoundPlayer.playSound(getActivity(), R.raw.btn_generico);
			onOkPressed();
		}
		else if (lastMatchLayout != null && id == lastMatchLayout.getId()) {
			SoundPlayer.playSound(getActivity(), R.raw.btn_generico);
			openMatchDetails(localSelected);
		}
		else if (id == lineupButton.getId()) {
			SoundPlayer.playSound(getActivity(), R.raw.btn_generico);
			openLineupsScreen();
		}
	}

	/**
	 * Prepares the lists to be loaded again.
	 */
	public void clearData() {
		localScore = 0;
		visitorScore = 0;
		localPlayersJson = new JSONArray();
		visitorPlayersJson = new JSONArray();
		if (localPlayers != null) {
			localPlayers.clear();
		}
		if (visitorPlayers != null) {
			visitorPlayers.clear();
		}
		if (localAdapter != null)
			localAdapter.notifyDataSetChanged();
		if (visitorAdapter != null)
			visitorAdapter.notifyDataSetChanged();

		if (localNameView != null)
			localNameView.setText("");
		if (visitorNameView != null)
			visitorNameView.setText("");
		if (localScoreView != null)
			localScoreView.setText("-");
		if (visitorScoreView != null)
			visitorScoreView.setText("-");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_players_score, container, false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			view.setForceDarkAllowed(false);

		starterFlags = new HashMap<>();
		lastMatchLayout = view.findViewById(R.id.lyLastMatch);
		visitorScoreLayout = view.findViewById(R.id.rlVisitorScore);
		localScoreIcon = view.findViewById(R.id.imLocalScore);
		visitorScoreIcon = view.findViewById(R.id.imVisitorScore);
		localNameView = view.findViewById(R.id.tvLocalName);
		visitorNameView = view.findViewById(R.id.tvVisitorName);
		Drawable documentPrivate = getResources().getDrawable(R.drawable.ic_porraglobal_ficha_nombre_no_margin);
		Drawable documentParent = getResources().getDrawable(R.drawable.ic_porraglobal_ficha_nombre_no_margin);
		// Each name view gets its own mutated drawable, so a color filter on one does not tint the
		// other.
		localNameView.setBackground(documentPrivate.mutate());
		visitorNameView.setBackground(documentParent.mutate());
		localScoreView = view.findViewById(R.id.tvLocalScore);
		visitorScoreView = view.findViewById(R.id.tvVisitorScore);
		localHalfScoreView = view.findViewById(R.id.tvLocalScoreHalf);
		visitorHalfScoreView = view.findViewById(R.id.tvVisitorScoreHalf);

		localTeamLayout = view.findViewById(R.id.rlLocalTeam);
		visitorTeamLayout = view.findViewById(R.id.rlVisitorTeam);
		changeTeamButton = view.findViewById(R.id.btnChangeTeam);
		okButton = view.findViewById(R.id.btnOk);
		lineupButton = view.findViewById(R.id.btnLineup);
		lineupsLayout = view.findViewById(R.id.rlLineups);
		lineupLabel = view.findViewById(R.id.tvLineup);

		changeTeamButton.setOnClickListener(this);
		localNameView.setOnClickListener(this);
		visitorNameView.setOnClickListener(this);
		okButton.setOnClickListener(this);
		lineupButton.setOnClickListener(this);
		lastMatchLayout.setOnClickListener(this);

		lineupButton.setVisibility(View.GONE);

		localPlayersList = view.findViewById(R.id.lvPlayersLocal);
		visitorPlayersList = view.findViewById(R.id.lvPlayersVisitor);

		localPlayers = new ArrayList<>();
		visitorPlayers = new ArrayList<>();
		localAdapter = new PlayerScorerAdapter(getActivity(), localPlayers);
		visitorAdapter = new PlayerScorerAdapter(getActivity(), visitorPlayers);
		localAdapter.setHome(true);
		visitorAdapter.setHome(false);

		localPlayersList.setAdapter(localAdapter);
		visitorPlayersList.setAdapter(visitorAdapter);

		startBlinkAnimations(view);
		return view;
	}

	/**
	 * Sets the lineups JSON, updates the lineup button and parses the starters of both teams.
	 *
	 * @param json the lineups json
	 */
	public void setLineupsJson(String json) {
		lineupsJson = json;
		updateLineupsButton();
		parseLocalLineups();
	}

	/**
	 * Updates the score and the maximum selections of the adapters, and loads the last
	 * match of each team that has scored.
	 *
	 * @param localScore the actual local score scored
	 * @param visitorScore the actual visitor score scored
	 * @param animate when true and the local score is zero, clears the scorers if both scores
	 *                are zero or switches to the other team otherwise
	 */
	public void updateScore(int localScore, int visitorScore, boolean animate) {
		if (localScoreView == null)
			return;

		int oldLocalScore = this.localScore;
		int oldVisitorScore = this.visitorScore;

		if (oldLocalScore != localScore || oldVisitorScore != visitorScore) {
			scoreChanged = true;
		}
		// A lowered score clears the scorers already chosen for that side and forces the team
		// switch step again on OK.
		if (oldLocalScore > localScore) {
			needsRefresh = true;
			localAdapter.resetScores();
		}
		if (oldVisitorScore > visitorScore) {
			needsRefresh = true;
			visitorAdapter.resetScores();
		}

		this.localScore = localScore;
		this.visitorScore = visitorScore;
		localScoreView.getHandler().post(new Runnable() {
			public void run() {
				localScoreView.setText(Integer.toString(PlayersScoreFragment.this.localScore));
			}
		});
		visitorScoreView.getHandler().post(new Runnable() {
			public void run() {
				visitorScoreView.setText(Integer.toString(PlayersScoreFragment.this.visitorScore));
			}
		});
		// Both adapters get both scores, since a list can also show the own goals that count for
		// the opposing team.
		localAdapter.setMaxHome(localScore);
		localAdapter.setMaxAway(visitorScore);
		visitorAdapter.setMaxHome(localScore);
		visitorAdapter.setMaxAway(visitorScore);

		Activity activity = getActivity();
		if (activity != null) {

			if (animate)
			{
				// With animation and no local goals, a 0-0 clears the scorers in the host;
				// otherwise the view switches to the visitor team.
				if (localScore == 0)
				{
					if (visitorScore == 0)
					{
						if (activity.getClass().getName().equals(ParticipateActivity.class.getName()))
						{
							((ParticipateActivity) activity).onScorersLoaded(null, null);
						} else if (activity.getClass().getName().equals(ParticipantPopupChangeActivity.class.getName()))
							((ParticipantPopupChangeActivity) activity).setPlayersScorers(null, null);
					} else
						changeTeamButton.callOnClick();
				}
			}

			if (scoreChanged && (localScore > 0 || visitorScore > 0))
			{
				if (activity.getClass().getName().equals(ParticipateActivity.class.getName()))
				{
					((ParticipateActivity) activity).resetPlayersAndOrderSections();
				}
			}
		}
		// Cleared here so a later call with the same scores is not taken as a change.
		scoreChanged = false;

		pendingTeamIds = new ArrayList<>();
		// Only teams that scored are queued, so a 0-0 loads no match data.
		if (this.localScore > 0)
			pendingTeamIds.add(localTeamId);
		if (this.visitorScore > 0)
			pendingTeamIds.add(visitorTeamId);
		loadNextTeam();
	}

	/**
	 * Updates the half time score.
	 *
	 * @param localScore the half local score scored
	 * @param visitorScore the half visitor score scored
	 */
	public void setHalfScore(int localScore, int visitorScore) {
		this.localHalfScore = localScore;
		this.visitorHalfScore = visitorScore;

		if (localHalfScoreView != null)
			localHalfScoreView.setText(Integer.toString(localScore));
		if (visitorHalfScoreView != null)
			visitorHalfScoreView.setText(Integer.toString(visitorScore));
	}

	/**
	 * Adds each goal to the matching player of the local or visitor list and updates the
	 * selected counts of both adapters.
	 *
	 * @param goals the player keys of the goals
	 * @param local true to look the goals up in the local players
	 * @param visitor true to look the goals up in the visitor players
	 */
	public void applyGoalScorers(ArrayList<String> goals, boolean local, boolean visitor) {
		int goalsLocal = 0, goalsVisitor = 0, len = goals.size();
		boolean localGoal, visitorGoal;


		if (!local && !visitor)
			return;

		for(int i = 0; i < len; i++) {
			String id = goals.get(i);
			localGoal = false;
			visitorGoal = false;
			if (local) {
				localGoal = incrementGoal(id, localPlayers, true);
				if (localGoal)
					goalsLocal++;
			}
			// A key found in the local list is never searched in the visitor list, so each goal
			// counts once.
			if (!localGoal) {
				if (visitor) {
					visitorGoal  = incrementGoal(id, visitorPlayers, false);
				}
				if (visitorGoal)
					goalsVisitor++;
			}
		}

		// The counts cover only the goals found, so keys that match no player are dropped.
		applyCounts(goalsLocal, goalsVisitor);

		localAdapter.notifyDataSetChanged();
		visitorAdapter.notifyDataSetChanged();
	}

	/**
	 * Updates the number of selected players in each list.
	 *
	 * @param local number of goals local team
	 * @param visitor number of goals visitor team
	 */
	public void applyCounts(int local, int visitor) {
		localAdapter.setSelectedCount(local);
		visitorAdapter.setSelectedCount(visitor);
	}

	/**
	 * Private class to return the scorers array and the scorer players together.
	 */
	private class PlayersResult {
		public JSONArray json;
		public ArrayList<MatchPlayer> players;

		PlayersResult(JSONArray json, ArrayList<MatchPlayer> players) {
			this.json = json;
			this.players = players;
		}
	}
}
