/*
 * Data holder for one historic prize, filled through setters and written back with toJson.
 * setWinners stores the given array itself and getWinners returns that same array, so changes made
 * through either show up in getJackpot and toJson. getJackpot works the sum out from the winners
 * on every call, and toJson writes neither totalPrize nor winnersSorted.
 */
package parseStat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One prize of the historic list: a match prize (teams and score) or a tournament prize (group
 * and scorers flag), with every winner as {"userID", "nick", "prize"} in the winners array.
 */
public class RankingEntry {

    /**
     * Starts empty, so an entry whose winners are never set has a jackpot of 0.
     */
    private JSONArray winners = new JSONArray();
    /**
     * Only stored and returned; nothing in this class sorts the array.
     */
    private boolean winnersSorted = false;
    private double totalPrize = 0;
    private int localId = 0;
    private int visitorId = 0;
    /**
     * Stays null unless set, and toJson then leaves the key out.
     */
    private String localName = null;
    private String visitorName = null;
    private int localScore = 0;
    private int visitorScore = 0;
    private String time = "";
    private String day = "";
    private String categoryId = "";
    private String leagueId = "";
    private boolean scorers = false;
    private int group = 0;
    /**
     * Like the names, toJson writes the nick only when it is not null.
     */
    private String nick = null;

    /**
     * Sum of every winner's prize; winners without a prize count as 0.
     */
    public Double getJackpot() {
        double total = 0;
        // For example, prizes 10.5 and 4 plus a winner with no prize sum to 14.5. Elements that
        // are not objects give null from optJSONObject and are skipped.
        for (int i = 0; i < winners.length(); i++) {
            JSONObject winner = winners.optJSONObject(i);
            if (winner != null)
                total += winner.optDouble("prize", 0);
        }
        return total;
    }

    /**
     * The entry as JSON, with the same field names the setters take.
     */
    public JSONObject toJson() {
        // Apart from the names and the nick, which are left out when null, every field is always
        // written, using its default when it was never set.
        JSONObject json = new JSONObject();
        try {
            json.put("winners", winners);
            json.put("localID", localId);
            json.put("visitorID", visitorId);
            if (localName != null)
                json.put("localName", localName);
            if (visitorName != null)
                json.put("visitorName", visitorName);
            json.put("localScore", localScore);
            json.put("visitorScore", visitorScore);
            json.put("time", time);
            json.put("day", day);
            json.put("categoryID", categoryId);
            json.put("leagueID", leagueId);
            json.put("scorers", scorers);
            json.put("group", group);
            if (nick != null)
                json.put("nick", nick);
        } catch (JSONException e) {
        }
        return json;
    }

    public JSONArray getWinners() {
        return winners;
    }

    public void setWinners(JSONArray winners) {
        this.winners = winners;
    }

    public boolean isWinnersSorted() {
        return winnersSorted;
    }

    public void setWinnersSorted(boolean winnersSorted) {
        this.winnersSorted = winnersSorted;
    }

    public void setTotalPrize(double totalPrize) {
        this.totalPrize = totalPrize;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public void setVisitorId(int visitorId) {
        this.visitorId = visitorId;
    }

    /**
     * Null for tournament prizes, which is how the lists tell both kinds apart.
     */
    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public String getVisitorName() {
        return visitorName;
    }

    public void setVisitorName(String visitorName) {
        this.visitorName = visitorName;
    }

    public int getLocalScore() {
        return localScore;
    }

    public void setLocalScore(int localScore) {
        this.localScore = localScore;
    }

    public int getVisitorScore() {
        return visitorScore;
    }

    public void setVisitorScore(int visitorScore) {
        this.visitorScore = visitorScore;
    }

    /**
     * Returns the value stored by setTime.
     */
    public String getHour() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * The day label of the prize.
     */
    public String getDate() {
        // Returns the value stored by setDay.
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getLeagueId() {
        return leagueId;
    }

    public void setLeagueId(String leagueId) {
        this.leagueId = leagueId;
    }

    /**
     * League category, the first key of IconResources' league lookups.
     */
    public String getLeague() {
        return categoryId;
    }

    /**
     * League id, the second key of IconResources' league lookups.
     */
    public String getCountry() {
        return leagueId;
    }

    public boolean isScorers() {
        return scorers;
    }

    /**
     * Only stored and returned by this class, and written by toJson.
     */
    public void setScorers(boolean scorers) {
        this.scorers = scorers;
    }

    public int getGroup() {
        return group;
    }

    /**
     * Stored as given; toJson always writes it, 0 by default.
     */
    public void setGroup(int group) {
        this.group = group;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }
}
