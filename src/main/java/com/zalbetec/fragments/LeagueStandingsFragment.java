/*
 * Fragment showing the standings of one league from a reply that holds all leagues. The host calls
 * loadStandings with a league, an optional team and a request queue. The cached reply (or the last
 * one shown) is drawn at once, and the server is called only when the cache expiry has passed.
 * handleResponse stores a changed reply with its hash and moves the expiry forward. showResponse
 * rebuilds the shared teams list that the adapter displays and tells the listener about the date
 * and the selected team.
 */
package com.zalbetec.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.zalbetec.R;
import com.zalbetec.activities.InitActivity;

import app.adapter.LeagueStandingsAdapter;
import app.db.AppDatabase;
import app.limits.AppUrls;
import app.model.ScoreTally;
import app.util.CodeLabel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the standings table of one league. The host asks for a league (and optionally a team to
 * highlight) with loadStandings; the reply of getLeagueStandings holds every league, so it is
 * cached once under "league_standings" and shared by all leagues.
 */
public class LeagueStandingsFragment extends Fragment {

	/**
	 * Implemented by the activities that embed the fragment. Both callbacks are optional.
	 */
	public interface LeagueStandingsListener {
		/** Date of the last update of the shown table, as the server sends it ("" when unknown). */
		default void onDateUpdate(String date) {
		}

		/** The team asked for was found in the shown table. */
		default void onTeamSelected(String teamId) {
		}
	}

	/**
	 * One cache entry holds every league, so switching league reuses it with no new call.
	 */
	private static final String CACHE_KEY = "league_standings";

	/**
	 * Set only when the host activity implements the interface, and cleared on detach, so
	 * callbacks are skipped otherwise.
	 */
	private LeagueStandingsListener listener;

	private ListView standingsList;
	private TextView emptyText;
	private LeagueStandingsAdapter standingsAdapter;
	/**
	 * Backing list of the adapter. It is cleared and refilled in place, so the adapter always sees
	 * the same instance.
	 */
	private final ArrayList<ScoreTally> teams = new ArrayList<>();

	private String leagueId;
	/**
	 * Team to highlight and scroll to. It may be null.
	 */
	private String teamId;
	/** Last reply shown, kept so a league change can be drawn without a new call. */
	private JSONObject lastResponse;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof LeagueStandingsListener) {
			listener = (LeagueStandingsListener) context;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_league_standings, container, false);
		standingsList = (ListView) view.findViewById(R.id.lvLeagueStandings);
		emptyText = (TextView) view.findViewById(R.id.tvNoStandings);
		emptyText.setVisibility(View.GONE);
		standingsAdapter = new LeagueStandingsAdapter(getActivity(), teams);
		standingsList.setAdapter(standingsAdapter);
		return view;
	}

	/**
	 * Shows the league's table: the cached reply right away, and a server call when the cache has
	 * expired. A null queue only shows what is cached.
	 */
	public void loadStandings(String leagueId, String teamId, RequestQueue queue) {
		this.leagueId = leagueId;
		this.teamId = teamId;
		// The adapter exists only after onCreateView, so an earlier call only stores the ids.
		if (standingsAdapter != null) {
			standingsAdapter.setSelectedTeam(teamId);
		}

		Activity activity = getActivity();
		if (activity == null) {
			// Without an attached activity there is no database, so nothing is shown or requested.
			return;
		}
		final AppDatabase db = new AppDatabase(activity);

		int hashCode = 0;
		CodeLabel cached = db.getCall(CACHE_KEY);
		if (cached != null) {
			hashCode = cached.getCode();
			String json = cached.getLabel();
			// Cached JSON that fails to parse is skipped silently, and the server call below can
			// still replace it.
			if (json != null && !json.equals("")) {
				try {
					showResponse(new JSONObject(json));
				} catch (JSONException ignored) {
				}
			}
		} else if (lastResponse != null) {
			showResponse(lastResponse);
		}

		Date expiry = db.getUrlDate(CACHE_KEY);
		// The call is skipped when there is no queue, or when a cached entry exists and its expiry
		// is still in the future. With no cached entry, the call always goes out when a queue is
		// given.
		if (queue == null || (cached != null && expiry != null && new Date().before(expiry))) {
			return;
		}

		final int sentHash = hashCode;
		String[] params = db.getUserIdAndToken();
		String url = AppUrls.getLeagueStandingsUrl() + params[0] + "/" + params[1];
		Log.e("LeagueStandings", "Calling server");

		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						handleResponse(db, response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> data = new HashMap<>();
				// Hash 0 (nothing cached) sends no hashCode, so the server has nothing to compare
				// and the reply should carry the full table.
				if (sentHash > 0) {
					data.put("hashCode", Integer.toString(sentHash));
				}
				return data;
			}
		};
		// 120000 ms timeout, no retries. Errors are ignored, leaving the cached table on screen.
		request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));
		request.setShouldCache(false);
		queue.add(request);
	}

	/**
	 * Makes the table visible and scrolls to the selected team.
	 */
	public void showStandings() {
		// Before onCreateView there is no list, so the call is a no-op.
		if (standingsList == null) {
			return;
		}
		standingsList.setVisibility(View.VISIBLE);
		standingsAdapter.notifyDataSetChanged();
		// The scroll target is looked up in the rows currently built, so the table must have been
		// shown for the current league first.
		int selected = findTeamRow(teamId);
		if (selected >= 0) {
			standingsList.setSelection(selected);
		}
	}

	private void handleResponse(AppDatabase db, String response) {
		Activity activity = getActivity();
		try {
			JSONObject json = new JSONObject(response);
			String error = json.getString("error");
			if (error.equals("0")) {
				// A reply with the same hash as ours carries no table: the cached one stays.
				if (json.has("leagues")) {
					// The stored code is the server's hashCode field, not the String hash of the
					// reply, and it is sent back on the next call.
					int newHash = json.optInt("hashCode", 0);
					db.saveCall(CACHE_KEY, newHash, response);
					showResponse(json);
				}
				Calendar cal = Calendar.getInstance();
				// The new expiry is saved even when the reply carried no leagues, so an unchanged
				// table still delays the next call.
				cal.add(Calendar.SECOND, db.getCallDelayMinutes("repCallLeagueStandings"));
				db.saveUrlDate(CACHE_KEY, cal.getTime());
			} else if (error.equals("1") || error.equals("2") || error.equals("3")) {
				// Errors 1 to 3 restart at InitActivity with LOGOUT set, but only while attached.
				if (activity != null) {
					Intent intent = new Intent(activity, InitActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtra("LOGOUT", true);
					startActivity(intent);
					activity.finish();
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fills the table with the asked league of the reply. Leagues with more than one group get a
	 * header row before each group.
	 */
	private void showResponse(JSONObject json) {
		// Saved before parsing, so even a reply that fails to parse becomes the fallback.
		lastResponse = json;
		teams.clear();
		String date = "";
		try {
			JSONArray leagues = json.getJSONArray("leagues");
			for (int i = 0; i < leagues.length(); i++) {
				JSONObject league = leagues.getJSONObject(i);
				// Only the league whose leagueID equals leagueId is read. A null leagueId yields
				// an empty table and the date "".
				if (leagueId == null || !leagueId.equals(league.optString("leagueID"))) {
					continue;
				}
				date = league.optString("date", "");
				JSONArray groups = league.getJSONArray("groups");
				// Header rows appear only for two or more groups. For example, groups A and B with
				// three teams each give 2 headers and 6 team rows, 8 in all, before sorting.
				boolean headers = groups.length() > 1;
				for (int g = 0; g < groups.length(); g++) {
					JSONObject group = groups.getJSONObject(g);
					String groupName = group.optString("group", "");
					if (headers) {
						teams.add(new ScoreTally(groupName));
					}
					JSONArray groupTeams = group.getJSONArray("teams");
					for (int t = 0; t < groupTeams.length(); t++) {
						ScoreTally team = parseTeam(groupTeams.getJSONObject(t), groupName);
						if (team != null) {
							teams.add(team);
						}
					}
				}
			}
		} catch (JSONException ignored) {
		}
		// Headers and team rows are ordered together by ScoreTally's natural order.
		Collections.sort(teams);

		if (standingsAdapter != null) {
			standingsAdapter.notifyDataSetChanged();
			// The empty-table text is shown when no rows were built, for example for an unknown
			// league.
			emptyText.setVisibility(teams.isEmpty() ? View.VISIBLE : View.GONE);
		}
		if (listener != null) {
			listener.onDateUpdate(date);
			// onTeamSelected fires only when the team's row exists in the rebuilt list.
			if (teamId != null && findTeamRow(teamId) >= 0) {
				listener.onTeamSelected(teamId);
			}
		}
	}

	/**
	 * One team row. Each count comes as a home and an away value, which the row adds up; the rank
	 * is 0 for the leader.
	 */
	private ScoreTally parseTeam(JSONObject team, String groupName) {
		// A missing teamID, name or rank throws, and returning null drops the row. Missing home or
		// away objects become empty, so their counts read as 0.
		try {
			ScoreTally row = new ScoreTally(team.getString("teamID"), team.getString("name"), groupName);
			int rank = team.getInt("rank");
			// overallRank falls back to rank when absent.
			row.setOrder(rank, rank, team.optInt("overallRank", rank));
			JSONObject home = team.optJSONObject("home");
			JSONObject away = team.optJSONObject("away");
			if (home == null) {
				home = new JSONObject();
			}
			if (away == null) {
				away = new JSONObject();
			}
			row.setOvertime(home.optInt("played"), away.optInt("played"));
			row.setShootout(home.optInt("won"), away.optInt("won"));
			row.setFirstHalf(home.optInt("drawn"), away.optInt("drawn"));
			row.setExtra(home.optInt("lost"), away.optInt("lost"));
			row.setRegular(home.optInt("goalsFor"), away.optInt("goalsFor"));
			row.setSecondHalf(home.optInt("goalsAgainst"), away.optInt("goalsAgainst"));
			row.setPenalties(home.optInt("points"), away.optInt("points"));
			// Competition is set only when the key is present and not JSON null.
			if (team.has("competition") && !team.isNull("competition")) {
				row.setCompetition(team.getString("competition"));
			}
			return row;
		} catch (JSONException ex) {
			return null;
		}
	}

	/**
	 * Returns the index of the first row whose getName() equals id, or -1 when id is null or
	 * nothing matches.
	 */
	private int findTeamRow(String id) {
		if (id == null) {
			return -1;
		}
		for (int i = 0; i < teams.size(); i++) {
			if (id.equals(teams.get(i).getName())) {
				return i;
			}
		}
		return -1;
	}
}
