/*
 * Holds a team lineup's display text, ranking numbers and a list of match players. loadPlayers
 * builds the player list from an array of keys. resolveMatches then compares those players with
 * the key list given to setKeys and marks starters and substituted players. Set teamId before
 * loadPlayers, since each player's active flag is compared against it. Lineup(Double) makes a
 * placeholder holding only a ratio.
 */
package app.game.model;

import android.util.Log;

import app.model.LineupPlayer;
import app.model.MatchPlayer;

import com.zalbetec.activities.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lineup implements Comparable<Lineup> {

	private String title;
	private String subtitle;
	
	private String label;
	private String name;
	private String region;

	private long timestamp;

	private Double ratio;

	private int rank;
	private int priority;

	private int wins;
	private int draws;

	/**
	 * These six bounds, indexes and scores stay -1 until their setters run.
	 */
	private int lowerBound = -1;
	private int upperBound = -1;

	private int startIndex = -1;
	private int endIndex = -1;

	private int weight = -1;
	private int bonus = -1;

	private String code;

	private ArrayList<MatchPlayer> players;

	private JSONObject data;

	private int position;

	private int teamId;

	public Lineup() {
	}

	@Override
	public int compareTo(Lineup another) {
		return Long.valueOf(another.getTimestamp()).compareTo(timestamp);
	}

	public String getLabel() {
		return label;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	/**
	 * True only for instances made by the ratio-only constructor.
	 */
	private boolean placeholder;

	private ArrayList<String> keys;

	public boolean getPlaceholder() {
		return placeholder;
	}

	/**
	 * Pairs keys and players by index. A player whose squad key equals the key at its own index is
	 * marked starter and substituted, and its index goes into starters; every other key is counted
	 * in keyCounts. For example, keys [A, B, C] with players [A, C, B] mark index 0 and leave B=1,
	 * C=1. Does nothing if keys or players is null.
	 */
	private void markMatches(HashMap<String, Integer> keyCounts,
			HashMap<Integer, Boolean> starters) {

		if (keys != null && players != null) {
			String lineupKey;
			String playerKey;

			MatchPlayer player;
			Integer keyCount;

			int keyTotal = keys.size();
			int playerTotal = players.size();

			for (int i = 0; i < keyTotal; i++) {

				lineupKey = keys.get(i);

				player = null;
				playerKey = null;

				if (i < playerTotal) {

					player = players.get(i);
					playerKey = player.getSquadKey();

				}

				// starters
				if (player != null && lineupKey.equals(playerKey)) {
					player.setSubstituted(true);
					player.setStarter(true);
					starters.put(i, true);
				} else {
					keyCount = keyCounts.get(lineupKey);

					if (keyCount == null)
						keyCount = 0;

					keyCounts.put(lineupKey, keyCount + 1);
				}
			}

		}

	}

	/**
	 * For each player not in starters, a positive count for its squad key is used up and the
	 * player becomes a starter that is not substituted; otherwise both flags are cleared. In the
	 * example, C and B each use their count. If a key is listed once but held by two unmatched
	 * players, only the lower-index player becomes a starter.
	 */
	private void assignRemaining(HashMap<String, Integer> keyCounts,
			HashMap<Integer, Boolean> starters) {

		if (players == null)
			return;

		MatchPlayer player;
		Integer keyCount;
		String playerKey;
		boolean isStarter;

		int playerTotal = players.size();

		for (int i = 0; i < playerTotal; i++) {

			isStarter = starters.get(i) == null ? false : starters.get(i);

			if (!isStarter) {

				player = players.get(i);
				playerKey = player.getSquadKey();

				keyCount = keyCounts.get(playerKey);

				if (keyCount != null && keyCount > 0) {

					keyCounts.put(playerKey, keyCount - 1);

					player.setStarter(true);
					player.setSubstituted(false);

				}

				else {

					player.setStarter(false);
					player.setSubstituted(false);

				}
			}
		}
	}

	/**
	 * Clears and refills the existing list rather than replacing it; jsonKeys must be non-null.
	 * Keys for which MainActivity.getTeam returns null are skipped, so the list can be shorter
	 * than the array.
	 */
	public void loadPlayers(JSONArray jsonKeys) {

		if (players == null)
			players = new ArrayList<MatchPlayer>();
		else
			players.clear();

		String key;
		LineupPlayer leaguePlayer;
		MatchPlayer gamePlayer;

		try {

			int playerTotal = jsonKeys.length();

			for (int i = 0; i < playerTotal; i++) {

				key = jsonKeys.getString(i);

				leaguePlayer = MainActivity.getTeam(key);

				if (leaguePlayer != null) {

					Log.e("ItemPlayer",
							"Player was not null, yay "
									+ leaguePlayer.getName());

					gamePlayer = new MatchPlayer(leaguePlayer.getName(),
							leaguePlayer.getOrder(), key);
					// Active only when the looked-up shirt number equals the boxed teamId; a null
					// shirt number gives false.
					gamePlayer
							.setActive(leaguePlayer.getShirtNo() == null ? false
									: leaguePlayer.getShirtNo().equals(teamId));

					// Receives the index in jsonKeys, not in players, so skipped keys leave gaps:
					// if key 1 is skipped, the second player added gets 2.
					gamePlayer.setScored(i);

					gamePlayer.setStarter(false);
					gamePlayer.setSubstituted(false);

					players.add(gamePlayer);

				}

			}

		} catch (JSONException e) {
		}
	}

	public ArrayList<MatchPlayer> getPlayers() {
		return players;
	}

	public JSONObject getData() {

		return data;
	}

	public int getTeamId() {

		return teamId;
	}

	public String getTitle() {
		return title;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public int getDraws() {
		return draws;
	}

	public Double getRatio() {
		return ratio;
	}

	public int getUpperBound() {
		return upperBound;
	}

	public int getLowerBound() {
		return lowerBound;
	}

	public int getPosition() {
		return position;
	}

	public String getSubtitle() {

		return subtitle;
	}

	public int getWeight() {

		return weight;
	}

	public int getBonus() {

		return bonus;
	}

	/**
	 * Leaves rank, position, teamId, label, name, players and keys at their defaults.
	 */
	public Lineup(String title, String subtitle, String code, long timestamp,
			String region, Double ratio, int priority, int wins, int draws) {

		this.placeholder = false;

		this.title = title;
		this.subtitle = subtitle;

		this.code = code;
		this.timestamp = timestamp;

		this.region = region;
		this.ratio = ratio;

		this.priority = priority;

		this.wins = wins;
		this.draws = draws;
	}

	public void setLabel(String label) {

		this.label = label;
	}

	public void setName(String name) {

		this.name = name;
	}

	public void setKeys(ArrayList<String> keys) {

		this.keys = keys;
	}

	public void setWins(int wins) {

		this.wins = wins;
	}

	public void setRank(int rank) {

		this.rank = rank;
	}

	public int getRank() {

		return rank;
	}

	public void setPriority(int priority) {

		this.priority = priority;
	}

	public void setData(JSONObject data) {

		this.data = data;
	}

	public int getPriority() {

		return priority;
	}

	public void setTeamId(int teamId) {

		this.teamId = teamId;
	}

	public String getRegion() {
		return region;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public void setUpperBound(int upperBound) {
		this.upperBound = upperBound;
	}

	public void setLowerBound(int lowerBound) {
		this.lowerBound = lowerBound;
	}

	public Lineup(Double ratio) {

		this.placeholder = true;

		this.ratio = ratio;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setWeight(int weight) {

		this.weight = weight;

	}

	public void setBonus(int bonus) {

		this.bonus = bonus;

	}

	public int getWins() {

		return this.wins;
	}

	/**
	 * Fresh maps on each call keep earlier results from leaking in. markMatches must run first,
	 * since assignRemaining relies on its counts and starter indexes. With null keys, every player
	 * ends as neither starter nor substituted.
	 */
	public void resolveMatches() {

		HashMap<String, Integer> keyCounts = new HashMap<String, Integer>();
		HashMap<Integer, Boolean> starters = new HashMap<Integer, Boolean>();

		markMatches(keyCounts, starters);
		assignRemaining(keyCounts, starters);

	}
	
	public long getTimestamp() {
		return timestamp;
	}
}
