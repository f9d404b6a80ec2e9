/*
 * Models one match as a user sees it: the real and predicted scores for full time and half time,
 * hit flags per category, crowd percentages turned into odds, guessed scorers, and the sender of a
 * request or invitation. Instances come from fromJson, from a push payload string, or from the
 * long constructor, and toJson writes most fields back under the keys fromJson reads. evaluateHits
 * and evaluateHalfHits derive the hit flags from the stored scores, so the real and predicted
 * scores must be set first. evaluateScorers compares the goal scorer ids filled by setGoals with
 * the players list rebuilt by setPlayersScorers. compareTo orders matches by matchDate, or by the
 * date text when a matchDate is missing.
 */
package app.model;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zalbetec.activities.MainActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import app.util.DateUtils2;
import app.util.TeamNames;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Natural order is chronological. Most fields are plain values read from the server; the hit
 * flags, odds and scorer counts are derived by the methods below and go stale when their inputs
 * change until those methods run again.
 */
public class PorraMatch implements Comparable<PorraMatch> {

    private int ranking;
    private String porraId;
    private String categoryId;
    private String category;
    private String leagueId;
    private String league;
    private String groupLetter;
    private String matchId;
    private Date matchDate;
    private String localName;
    private String visitorName;
    private String localTeamName;
    private String visitorTeamName;
    private String localTeamBadge;
    private String visitorTeamBadge;
    private String groupName;
    private String dateLabel;
    private String coinsNeeded;
    private String participantNick;
    private String participantId;
    /**
     * Sender avatar, taken from the organizator or participant keys depending on requestType.
     */
    private JSONObject avatar;
    /**
     * Request code shared by describeRequestType and toString: codes 0 to 4 and 6 each have a
     * text, and any other value falls back. fromJson fills it from "state", the push constructor
     * from "code".
     */
    private int requestType;
    private int localScore;
    private int visitorScore;
    private int userLocalScore;
    private int userVisitorScore;
    private boolean hitScore;
    private boolean hit1x2;
    private boolean hitDiff;
    private boolean hitGoalsWinner;
    private boolean hitGoalsTotal;

    private int localScoreHalf;
    private int visitorScoreHalf;
    /**
     * Starts at -1 rather than 0, so a match read without half-time predictions keeps -1 here and
     * toJson writes -1.
     */
    private int userLocalScoreHalf = -1;
    private int userVisitorScoreHalf = -1;
    private boolean hitScoreHalf;
    private boolean hit1x2Half;
    private boolean hitDiffHalf;
    private boolean hitGoalsWinnerHalf;
    private boolean hitGoalsTotalHalf;

    /**
     * Percentages of users who picked each outcome; the matching setters turn each into an odd as
     * 100 divided by it, so 25 gives 4.0.
     */
    private double usersWithScore;
    private double usersWithDiff;
    private double usersWith1x2;
    private double usersWithGoalsWinner;
    private double usersWithGoalsTotal;
    private double oddScore;
    private double oddScoreDiff;
    private double oddOf1x2;
    private double oddRoot1x2;
    private double oddGoalsWinner;
    private double oddGoalsTotal;
    private String porraState;
    private String relativeDate;
    private String date;
    /**
     * Status text; setStatusCode replaces it from a numeric code and toJson writes it as "state".
     * evaluateHits and evaluateHalfHits do nothing while it is "Proxima", a value setStatusCode
     * never produces, so only the long constructor's state argument can set it.
     */
    private String status = "Aceptado";
    private boolean missedFull;
    private boolean missedHalf;
    private boolean winnerShown = false;
    private boolean uniqueWinner;
    private boolean userWaitingDuel;
    private boolean userWaitingDuelSelf;
    private int numParticipants;
    private int numMessages;
    private int numComments;
    private boolean active = true;
    private boolean globalPorra;
    private boolean lineupAvailable;
    private String language;

    private double totalPoints;
    /**
     * Stays -1 when the JSON has no "position" key.
     */
    private int position = -1;
    /**
     * players is rebuilt by loadPlayers and playerIds by setGoals; evaluateScorers compares them
     * slot by slot.
     */
    private ArrayList<MatchPlayer> players;
    private ArrayList<String> playerIds;
    private double usersWithVisitor;
    private double usersWithLocal;
    private double usersWithDraw;
    private int pointsDuel;
    /**
     * Stay -1 until the matching setUsersWith call; a zero percentage sets the odd to 0 instead of
     * dividing by zero.
     */
    private double oddVisitor = -1;
    private double oddLocal = -1;
    private double oddDraw = -1;
    private int numTotalCoins;
    private int originalBet;
    private int prize;
    /**
     * Reset and recounted by evaluateScorers. Every exact hit also raises hitCount, so
     * exactHitCount is never above hitCount.
     */
    private int hitCount = 0;
    private int exactHitCount = 0;
    private JSONObject pointsWonByCategory;
    private JSONArray followers;
    private JSONArray playersScorers;
    /**
     * Left null when the JSON has no ids; refreshTeamNames passes them to TeamNames as they are,
     * and loadPlayers compares a shirt number against localId.
     */
    private Integer localId = null;
    private Integer visitorId = null;
    private JSONArray following;
    private boolean pending = false;
    private Double scoreRatio;
    private JSONArray localLastMatches;
    private JSONArray visitorLastMatches;
    private Double pointsScorers = null;
    private JSONArray goals;
    private Boolean flagged = Boolean.FALSE;

    public PorraMatch() {
        // An empty nick keeps toString from printing "null" for the sender before one is read.
        participantNick = "";
    }

    /**
     * Exact pass of evaluateScorers. Slot i of playerIds, the goal scorer ids, is checked against
     * slot i of players; on a match that player gets starter and substituted both true, the index
     * is recorded and both counters rise. Every other scorer id is tallied in remainingScorers for
     * the second pass. Example: ids [A,B,A] with player keys [A,C] give one exact hit and leave
     * the tally B:1, A:1.
     */
    private void matchPlayers(HashMap<String, Integer> remainingScorers, HashMap<Integer, Boolean> matchedIndices) {
        if (this.playerIds == null || this.players == null) {
            return;
        }

        int goalsCount = this.playerIds.size();
        int squadCount = this.players.size();

        for (int i = 0; i < goalsCount; i++) {
            String scorerKey = this.playerIds.get(i);
            String squadKey = null;
            MatchPlayer directPlayer = null;

            // Scorer slots beyond the end of players have no player to compare, so they go
            // straight to the tally.
            if (i < squadCount) {
                directPlayer = this.players.get(i);
                squadKey = directPlayer.getSquadKey();
            }

            if (directPlayer != null && scorerKey.equals(squadKey)) {
                directPlayer.setSubstituted(true);
                directPlayer.setStarter(true);
                matchedIndices.put(i, true);
                this.hitCount++;
                this.exactHitCount++;
            } else {
                Integer remaining = remainingScorers.get(scorerKey);
                if (remaining == null) {
                    remaining = 0;
                }
                remainingScorers.put(scorerKey, remaining + 1);
            }
        }
    }

    /**
     * A predicted home or away win matches when the real result goes the same way. A predicted
     * draw counts only through the third clause, which needs the exact score, so a predicted 1-1
     * against a real 2-2 leaves hit1x2 false.
     */
    private void updateHit1x2(int local, int visitor) {
        this.hit1x2 = ((this.userLocalScore > this.userVisitorScore) && local > visitor)
            || ((this.userLocalScore < this.userVisitorScore) && local < visitor)
            || ((this.userLocalScore == local) && this.userVisitorScore == visitor);
    }

    private void updateHit1x2Half(int local, int visitor) {
        this.hit1x2Half = ((this.userLocalScoreHalf > this.userVisitorScoreHalf) && local > visitor)
            || ((this.userLocalScoreHalf < this.userVisitorScoreHalf) && local < visitor)
            || ((this.userLocalScoreHalf == local) && this.userVisitorScoreHalf == visitor);
    }

    /**
     * Compares goal margins with sign, so 3-1 against a real 2-0 is a hit, and any predicted draw
     * hits any real draw.
     */
    private void updateHitDiff(int local, int visitor) {
        this.hitDiff = (this.userLocalScore - this.userVisitorScore) == (local - visitor);
    }

    private void updateHitDiffHalf(int local, int visitor) {
        this.hitDiffHalf = (this.userLocalScoreHalf - this.userVisitorScoreHalf) == (local - visitor);
    }

    /**
     * Reads hit1x2, so updateHit1x2 must run first. It needs the winner pick right and the same
     * total: a predicted 2-1 against a real 3-0 gives 3 and 3, a hit.
     */
    private void updateHitGoalsTotal(int local, int visitor) {
        int correctGoals = local + visitor;
        int yourGoals = this.userLocalScore + this.userVisitorScore;
        if (this.hit1x2) {
            this.hitGoalsTotal = correctGoals == yourGoals;
        } else {
            this.hitGoalsTotal = false;
        }
    }

    /**
     * Half-time form of updateHitGoalsTotal; it reads hit1x2Half, so updateHit1x2Half must run
     * first.
     */
    private void updateHitGoalsTotalHalf(int local, int visitor) {
        int correctGoals = local + visitor;
        int yourGoals = this.userLocalScoreHalf + this.userVisitorScoreHalf;
        if (this.hit1x2Half) {
            this.hitGoalsTotalHalf = correctGoals == yourGoals;
        } else {
            this.hitGoalsTotalHalf = false;
        }
    }

    /**
     * Also needs hit1x2 to be current. It checks the goals of the team that won the real match, or
     * of the home side when it ends level: a real 2-1 with a predicted 2-0 hits on the home 2,
     * while a real 0-1 with a predicted 1-3 misses because 1 is not 3.
     */
    private void updateHitGoalsWinner(int local, int visitor) {
        int diff = local - visitor;
        if (this.hit1x2) {
            if (diff >= 0) {
                this.hitGoalsWinner = local == this.userLocalScore;
            } else {
                this.hitGoalsWinner = visitor == this.userVisitorScore;
            }
        } else {
            this.hitGoalsWinner = false;
        }
    }

    /**
     * Half-time form of updateHitGoalsWinner, gated by hit1x2Half.
     */
    private void updateHitGoalsWinnerHalf(int local, int visitor) {
        int diff = local - visitor;
        if (this.hit1x2Half) {
            if (diff >= 0) {
                this.hitGoalsWinnerHalf = local == this.userLocalScoreHalf;
            } else {
                this.hitGoalsWinnerHalf = visitor == this.userVisitorScoreHalf;
            }
        } else {
            this.hitGoalsWinnerHalf = false;
        }
    }

    private void updateHitScore(int local, int visitor) {
        this.hitScore = this.userLocalScore == local && this.userVisitorScore == visitor;
    }

    private void updateHitScoreHalf(int local, int visitor) {
        this.hitScoreHalf = this.userLocalScoreHalf == local && this.userVisitorScoreHalf == visitor;
    }

    /**
     * After the updates in evaluateHits the goals flags can only be true when hit1x2 is, and an
     * exact score implies the same margin, so this ends true exactly when neither the margin nor
     * the winner pick hit.
     */
    private void updateMissedFull() {
        this.missedFull = !this.hitDiff && !this.hit1x2 && !this.hitScore;
    }

    private void updateMissedHalf() {
        this.missedHalf = !this.hitDiffHalf && !this.hit1x2Half && !this.hitScoreHalf;
    }

    /**
     * Second pass of evaluateScorers. Each player not matched in the first pass takes one unit
     * from the tally of its key if any is left, gets starter true and substituted false and counts
     * a hit; otherwise both flags are cleared. Starter with substituted means exact slot, starter
     * alone means a right scorer in another slot. Example: ids [A,B] with keys [C,A] give no exact
     * hit, then the second player consumes A:1, so hitCount is 1.
     */
    private void markRemainingPlayers(HashMap<String, Integer> remainingScorers, HashMap<Integer, Boolean> matchedIndices) {
        if (this.players == null) {
            return;
        }

        int squadCount = this.players.size();
        for (int i = 0; i < squadCount; i++) {
            Boolean alreadyMatched = matchedIndices.get(i);
            // Players already credited as exact are skipped so one scorer id is not counted twice.
            if (alreadyMatched != null && alreadyMatched) {
                continue;
            }

            MatchPlayer player = this.players.get(i);
            String squadKey = player.getSquadKey();

            Integer remaining = remainingScorers.get(squadKey);
            // Decrementing means a scorer who scored once credits only one player, even when the
            // key appears twice in players.
            if (remaining != null && remaining > 0) {
                remainingScorers.put(squadKey, remaining - 1);
                player.setStarter(true);
                player.setSubstituted(false);
                this.hitCount++;
            } else {
                player.setStarter(false);
                player.setSubstituted(false);
            }
        }
    }

    /**
     * Falls back to comparing the date strings when either matchDate is null. Each side uses its
     * dateLabel, or its date field when no label was set. It
     * assumes "dd/MM/yyyy..." text with the time at characters 6 to 12 of the third part, and an
     * input that is shorter or uses other separators throws. Parts are compared as text, so "9"
     * sorts after "10" unless the numbers are zero-padded.
     */
    private String sortableDate() {
        return dateLabel != null ? dateLabel : date;
    }

    /**
     * Used by compareTo only when a matchDate is missing, and returns only -1, 0 or 1. Fields are
     * checked from largest to smallest, year, month, day, then time, and the first difference
     * decides. Example: "dd/MM/yyyy | HH:mm", the shape the push constructor builds, splits into
     * day, month and "yyyy | HH:mm", whose characters 6 to 12 are " HH:mm" with its leading space.
     */
    private int compareDates(PorraMatch other) {
        String[] otherDateParts = other.sortableDate().split("/");
        String[] myDateParts = sortableDate().split("/");

        String myYear = myDateParts[2].substring(0, 4);
        String otherYear = otherDateParts[2].substring(0, 4);

        int yearCompare = myYear.compareTo(otherYear);
        if (yearCompare < 0) {
            return -1;
        }
        if (yearCompare > 0) {
            return 1;
        }

        int monthCompare = myDateParts[1].compareTo(otherDateParts[1]);
        if (monthCompare < 0) {
            return -1;
        }
        if (monthCompare > 0) {
            return 1;
        }

        int dayCompare = myDateParts[0].compareTo(otherDateParts[0]);
        if (dayCompare < 0) {
            return -1;
        }
        if (dayCompare > 0) {
            return 1;
        }

        // Reached only when the year, month and day text are all equal.
        String myTime = myDateParts[2].substring(6, 12);
        String otherTime = otherDateParts[2].substring(6, 12);

        int timeCompare = myTime.compareTo(otherTime);
        if (timeCompare < 0) {
            return -1;
        }
        if (timeCompare == 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Fills a match from a server object and never returns null. Each try block covers a group of
     * keys: a missing key skips the rest of its group but keeps the keys set before it, and later
     * groups still run. Hit flags are copied as given, not derived, so evaluateHits must be called
     * to recompute them from the scores.
     */
    public static PorraMatch fromJson(Activity activity, JSONObject jsonObject) {
        PorraMatch match;
        match = new PorraMatch();
        // Any exception that is not a JSONException, such as a runtime exception from a setter,
        // ends the whole parse here and the match is returned with what was filled so far.
        try{
            try {
                // If "groupName" is missing, porraID and matchID are kept but the category and
                // league keys are skipped.
                match.setPorraId(jsonObject.getString("porraID"));
                match.setMatchId(jsonObject.getString("matchID"));
                match.setGroupName(jsonObject.getString("groupName"));
                match.setCategoryId(jsonObject.getString("categoryID"));
                match.setLeagueId(jsonObject.getString("leagueID"));
                match.setCategory(jsonObject.getString("category"));
                match.setLeague(jsonObject.getString("league"));
            } catch (JSONException e) {}
            try {
                match.setLocalName(jsonObject.getString("localName"));
                match.setVisitorName(jsonObject.getString("visitorName"));
            } catch (JSONException e) {}
            try {
                match.setLocalId(jsonObject.getInt("localID"));
                match.setVisitorId(jsonObject.getInt("visitorID"));
            } catch (JSONException e) {}
            // Set with no key read, so every match built here is marked global.
            match.setGlobalPorra(true);
            try {match.setPorraState(jsonObject.getString("porraState"));} catch (JSONException e) {}
            try {
                match.setLocalScore(jsonObject.getInt("localScore"));
                match.setVisitorScore(jsonObject.getInt("visitorScore"));
            } catch (JSONException e) {}

            try {
                match.setLocalScoreHalf(jsonObject.getInt("localScoreHalf"));
                match.setVisitorScoreHalf(jsonObject.getInt("visitorScoreHalf"));
            } catch (JSONException e) {}

            try {match.setGoals(jsonObject.getJSONArray("goals"));} catch (JSONException e) {}
            // numComments and language share a block: without "numComments", language is not read.
            try {match.setNumComments(jsonObject.getInt("numComments")); match.setLanguage(jsonObject.getString("language"));} catch (JSONException e) {}
            // The same "state" code feeds both the status text here and requestType below.
            try {match.setStatusCode(jsonObject.getInt("state"));} catch (JSONException e) {}
            // An invitation (1) or a participation request (0) carries its sender as a push does
            try {
                // requestType is assigned before the sender keys are read, so it survives even
                // when those keys are missing.
                match.requestType = jsonObject.getInt("state");
                match.participantId = jsonObject.getString(match.requestType == 1 ? "organizatorID" : "participantID");
                match.participantNick = jsonObject.getString(match.requestType == 1 ? "organizatorNick" : "participantNick");
                match.avatar = jsonObject.getJSONObject(match.requestType == 1 ? "organizatorAvatar" : "participantAvatar");
            } catch (JSONException e) {}
            try {match.setDate(jsonObject.getString("date"));} catch (JSONException e) {}
            try {match.setLineupAvailable(jsonObject.getBoolean("lineupAvailable"));} catch (JSONException e) {}
            // A missing "hitGoalsTotal" skips every flag in this block, uniqueWinner included.
            try {
                match.setHitGoalsTotal(jsonObject.getBoolean("hitGoalsTotal"));
                match.setHitGoalsWinner(jsonObject.getBoolean("hitGoalsWinner"));
                match.setHitScore(jsonObject.getBoolean("hitScore"));
                match.setHitDiff(jsonObject.getBoolean("hitDiff"));
                match.setHit1x2(jsonObject.getBoolean("hit1x2"));
                match.setUniqueWinner(jsonObject.getBoolean("uniqueWinner"));
            } catch (JSONException e) {}

            try {
                match.setHitGoalsTotalHalf(jsonObject.getBoolean("hitGoalsTotalHalf"));
                match.setHitGoalsWinnerHalf(jsonObject.getBoolean("hitGoalsWinnerHalf"));
                match.setHitScoreHalf(jsonObject.getBoolean("hitScoreHalf"));
                match.setHitDiffHalf(jsonObject.getBoolean("hitDiffHalf"));
                match.setHit1x2Half(jsonObject.getBoolean("hit1x2Half"));
            } catch (JSONException e) {}

            try {match.setNumMessages(jsonObject.getInt("numMessages"));} catch (JSONException e) {}
            try {match.setNumParticipants(jsonObject.getInt("numParticipants"));} catch (JSONException e) {}
            try {
                match.setUserLocalScore(jsonObject.getInt("userLocalScore"));
                match.setUserVisitorScore(jsonObject.getInt("userVisitorScore"));
            } catch (JSONException e) {}

            try {
                match.setUserLocalScoreHalf(jsonObject.getInt("userLocalScoreHalf"));
                match.setUserVisitorScoreHalf(jsonObject.getInt("userVisitorScoreHalf"));
            } catch (JSONException e) {}

            // This setter also rebuilds players, looking each id up through MainActivity.getTeam.
            try {match.setPlayersScorers(jsonObject.getJSONArray("playersScorers"));} catch (JSONException e) {}

            try {match.setPosition(jsonObject.getInt("position"));} catch (JSONException e) {}
            try {
                match.setOriginalBet(jsonObject.getInt("originalBet"));
                match.setNumTotalCoins(jsonObject.getInt("numTotalCoins"));
            } catch (JSONException e) {}
            try {match.setPrize(jsonObject.getInt("prize"));} catch (JSONException e) {}
            try {match.setPointsWonByCategory(jsonObject.getJSONObject("pointsWonByCategory"));} catch (JSONException e) {}
            try {
                match.setFollowing(jsonObject.getJSONArray("following"));
                match.setFollowers(jsonObject.getJSONArray("followers"));
            } catch (JSONException e) {}
            try {
                // These setters also compute the odds; a missing "usersWithLocal" leaves all three
                // odds at -1.
                match.setUsersWithLocal(jsonObject.getDouble("usersWithLocal"));
                match.setUsersWithVisitor(jsonObject.getDouble("usersWithVisitor"));
                match.setUsersWithDraw(jsonObject.getDouble("usersWithDraw"));
            } catch (JSONException e) {}
            try {match.setPointsDuel(jsonObject.getInt("pointsDuel"));} catch (JSONException e) {}
            try {match.setPointsScorers(jsonObject.getDouble("pointsScorers"));} catch (JSONException e) {}
            try {match.setScoreRatio(jsonObject.getDouble("scoreRatio"));} catch (JSONException e) {}
            try {match.setTotalPoints(jsonObject.getDouble("totalPoints"));} catch (JSONException e) {}
            try {match.setLocalLastMatches(jsonObject.getJSONArray("localLastMatches"));} catch (JSONException e) {}
            try {match.setVisitorLastMatches(jsonObject.getJSONArray("visitorLastMatches"));} catch (JSONException e) {}
            try {match.setWinnerShown(jsonObject.getBoolean("winnerShown"));} catch (JSONException e) {}
            try {match.setGroupLetter(jsonObject.getString("groupLetter"));} catch (JSONException e) {}

        }catch (Exception e){

        }

        return match;
    }

    public JSONArray getFollowers() {
        return followers;
    }

    public double getUsersWithGoalsTotal() {
        return usersWithGoalsTotal;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setVisitorTeamBadge(String visitorTeamBadge) {
        this.visitorTeamBadge = visitorTeamBadge;
    }

    public JSONArray getFollowing() {
        return following;
    }

    public double getUsersWithGoalsWinner() {
        return usersWithGoalsWinner;
    }

    public void setLocalLastMatches(JSONArray localLastMatches) {
        this.localLastMatches = localLastMatches;
    }

    public void setWinnerShown(boolean winnerShown) {
        this.winnerShown = winnerShown;
    }

    public String getDate() {
        return date;
    }

    public double getUsersWithScore() {
        return usersWithScore;
    }

    public void setVisitorLastMatches(JSONArray visitorLastMatches) {
        this.visitorLastMatches = visitorLastMatches;
    }

    /**
     * Turns the raw names and ids into display names and badges through TeamNames. fromJson fills
     * only the raw names and ids, so this must run before toString, which prints the display
     * names.
     */
    public void refreshTeamNames(Context context) {
        this.localTeamName = TeamNames.getTeamName(context, this.localName, this.localId);
        this.visitorTeamName = TeamNames.getTeamName(context, this.visitorName, this.visitorId);
        this.localTeamBadge = TeamNames.getTeamBadge(context, this.localName, this.localId);
        this.visitorTeamBadge = TeamNames.getTeamBadge(context, this.visitorName, this.visitorId);
    }

    public JSONArray getGoals() {
        return goals;
    }

    public double getUsersWithDiff() {
        return usersWithDiff;
    }

    public void setLeague(String league) {
        this.league = league;
    }

    public ArrayList<String> getPlayerIds() {
        return playerIds;
    }

    public double getUsersWithVisitor() {
        return usersWithVisitor;
    }

    public void setLeagueId(String leagueID) {
        this.leagueId = leagueID;
    }

    public String getGroupLetter() {
        return groupLetter;
    }

    public String getVisitorName() {
        return visitorName;
    }

    public void setLineupAvailable(boolean lineupAvailable) {
        this.lineupAvailable = lineupAvailable;
    }

    public String getGroupName() {
        return groupName;
    }

    public Integer getVisitorId() {
        return visitorId;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public int getExactHitCount() {
        return exactHitCount;
    }

    public int getVisitorScore() {
        return visitorScore;
    }

    public void setLocalId(Integer localId) {
        this.localId = localId;
    }

    public int getHitCount() {
        return hitCount;
    }

    public int getVisitorScoreHalf() {
        return visitorScoreHalf;
    }

    public void setLocalScore(int localScore) {
        this.localScore = localScore;
    }

    public String getRelativeDate() {
        return relativeDate;
    }

    public String getVisitorTeamName() {
        return visitorTeamName;
    }

    public void setLocalScoreHalf(int localScoreHalf) {
        this.localScoreHalf = localScoreHalf;
    }

    public ArrayList<MatchPlayer> getPlayers() {
        return players;
    }

    public boolean getActive() {
        return active;
    }

    public void setLocalTeamName(String localTeamName) {
        this.localTeamName = localTeamName;
    }

    public String getLanguage() {
        return language;
    }

    public boolean getGlobalPorra() {
        return globalPorra;
    }

    public void setLocalTeamBadge(String localTeamBadge) {
        this.localTeamBadge = localTeamBadge;
    }

    public JSONArray getLocalLastMatches() {
        return localLastMatches;
    }

    public boolean getHit1x2() {
        return hit1x2;
    }

    public void setMatchId(String matchID) {
        this.matchId = matchID;
    }

    public JSONArray getVisitorLastMatches() {
        return visitorLastMatches;
    }

    public boolean getHit1x2Half() {
        return hit1x2Half;
    }

    public void setNumComments(int numComments) { this.numComments = numComments; }

    public String getLeague() {
        return league;
    }

    public boolean getHitDiff() {
        return hitDiff;
    }

    public void setNumMessages(int numMessages) {
        this.numMessages = numMessages;
    }

    public String getLeagueId() {
        return leagueId;
    }

    public boolean getHitDiffHalf() {
        return hitDiffHalf;
    }

    public void setNumParticipants(int numParticipants) {
        this.numParticipants = numParticipants;
    }

    public String getLocalName() {
        return localName;
    }

    public boolean getHitGoalsTotal() {
        return hitGoalsTotal;
    }

    public void setNumTotalCoins(int numTotalCoins) {
        this.numTotalCoins = numTotalCoins;
    }

    public Integer getLocalId() {
        return localId;
    }

    public boolean getHitGoalsTotalHalf() {
        return hitGoalsTotalHalf;
    }

    /**
     * A null Integer throws NullPointerException when unboxed into the int field.
     */
    public void setOriginalBet(Integer originalBet) {
        this.originalBet = originalBet;
    }

    public int getLocalScore() {
        return localScore;
    }

    public boolean getHitGoalsWinner() {
        return hitGoalsWinner;
    }

    public void setScoreRatio(Double scoreRatio) {
        this.scoreRatio = scoreRatio;
    }

    public int getLocalScoreHalf() {
        return localScoreHalf;
    }

    public boolean getHitGoalsWinnerHalf() {
        return hitGoalsWinnerHalf;
    }

    public void setPointsDuel(int pointsDuel) {
        this.pointsDuel = pointsDuel;
    }

    public String getLocalTeamName() {
        return localTeamName;
    }

    public boolean getHitScore() {
        return hitScore;
    }

    public void setPointsScorers(Double pointsScorers) {
        this.pointsScorers = pointsScorers;
    }

    public String getMatchId() {
        return matchId;
    }

    public boolean getHitScoreHalf() {
        return hitScoreHalf;
    }

    public void setPointsWonByCategory(JSONObject pointsWonByCategory) {
        this.pointsWonByCategory = pointsWonByCategory;
    }

    /**
     * Uses the same codes as toString; 5 and any unknown code fall to the default text.
     */
    public String describeRequestType() {
        switch (requestType) {
            case 0:
                return "Peticion de participacion";
            case 1:
                return "Te han invitado";
            case 2:
                return "Te han rechazado";
            case 3:
                return "Te han echado";
            case 4:
                return "Te han aceptado";
            case 6:
                return "Porra cerrada";
            default:
                return "Desconocido";
        }
    }

    public boolean getLineupAvailable() {
        return lineupAvailable;
    }

    public void setPorraId(String porraID) {
        this.porraId = porraID;
    }

    public int getNumComments() {
        return numComments;
    }

    public Boolean getFlagged() {
        return flagged;
    }

    public void setPorraState(String porraState) {
        this.porraState = porraState;
    }


    public int getNumMessages() {
        return numMessages;
    }

    public boolean getUniqueWinner() {
        return uniqueWinner;
    }

    public void setRanking(int ranking) {
        this.ranking = ranking;
    }
    /**
     * Counts messages beyond numComments: 7 messages with 4 comments gives 3, and fewer messages
     * than comments gives 0.
     */
    public int getNewMessages() {
        int newMessages;
        // Never negative
        if (this.numMessages < this.numComments) {
            newMessages = 0;
        } else {
            newMessages = Math.abs(this.numMessages - this.numComments);
        }
        return newMessages;
    }

    public boolean getUserWaitingDuel() {
        return userWaitingDuel;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Writes the keys under the same names that fromJson reads, with a few extras that fromJson
     * ignores. "state" comes from getState, the status text, not the status code that fromJson
     * reads. Null fields are left out by JSONObject.put.
     */
    public JSONObject toJson() {
        JSONObject matchObject = new JSONObject();
        try {
            matchObject.put("porraID", getPorraId());

            matchObject.put("matchID", getMatchId());
            matchObject.put("groupName", getGroupName());
            matchObject.put("categoryID", getCategoryId());
            matchObject.put("leagueID", getLeagueId());
            matchObject.put("category", getCategory());
            matchObject.put("league", getLeague());
            matchObject.put("userWaitingDuel", getUserWaitingDuel());
            matchObject.put("userWaitingDuelSelf", getUserWaitingDuelSelf());


            matchObject.put("localName", getLocalName());
            matchObject.put("visitorName", getVisitorName());
            matchObject.put("localID", getLocalId());
            matchObject.put("visitorID", getVisitorId());

            matchObject.put("globalPorra", getGlobalPorra());
            matchObject.put("porraState", getPorraState());


            matchObject.put("localScore", getLocalScore());
            matchObject.put("visitorScore", getVisitorScore());

            matchObject.put("localScoreHalf", getLocalScoreHalf());
            matchObject.put("visitorScoreHalf", getVisitorScoreHalf());
            matchObject.put("language", getLanguage());

            if (numComments > 0) {
                matchObject.put("numComments", getNumComments());
            } else {
                matchObject.put("numComments",  getNumComments());
            }
            matchObject.put("state", getState());
            matchObject.put("date", getDate());
            matchObject.put("hitGoalsTotal", getHitGoalsTotal());
            matchObject.put("hitGoalsWinner", getHitGoalsWinner());
            matchObject.put("hitScore", getHitScore());
            matchObject.put("hitDiff", getHitDiff());
            matchObject.put("hit1x2", getHit1x2());

            matchObject.put("hitGoalsTotalHalf", getHitGoalsTotalHalf());
            matchObject.put("hitGoalsWinnerHalf", getHitGoalsWinnerHalf());
            matchObject.put("hitScoreHalf", getHitScoreHalf());
            matchObject.put("hitDiffHalf", getHitDiffHalf());
            matchObject.put("hit1x2Half", getHit1x2Half());

            matchObject.put("uniqueWinner", getUniqueWinner());

            matchObject.put("numMessages", getNumMessages());
            matchObject.put("numParticipants", getNumParticipants());

            matchObject.put("userLocalScore", getUserLocalScore());
            matchObject.put("userVisitorScore", getUserVisitorScore());
            matchObject.put("userLocalScoreHalf", getUserLocalScoreHalf());
            matchObject.put("userVisitorScoreHalf", getUserVisitorScoreHalf());

            // Written as the raw id array; fromJson hands it back to setPlayersScorers, which
            // rebuilds players.
            matchObject.put("playersScorers", getPlayersScorers());

            matchObject.put("position", getPosition());
            matchObject.put("originalBet", getOriginalBet());
            matchObject.put("numTotalCoins", getNumTotalCoins());
            matchObject.put("prize", getPrize());
            matchObject.put("pointsWonByCategory", getPointsWonByCategory());

            matchObject.put("following", getFollowing());
            matchObject.put("followers", getFollowers());
            matchObject.put("usersWithLocal", getUsersWithLocal());
            matchObject.put("usersWithVisitor", getUsersWithVisitor());
            matchObject.put("usersWithDraw", getUsersWithDraw());

            matchObject.put("pointsScorers", getPointsScorers());
            matchObject.put("pointsDuel", getPointsDuel());
            matchObject.put("winnerShown", getWinnerShown());
            matchObject.put("localLastMatches", getLocalLastMatches());
            matchObject.put("visitorLastMatches", getVisitorLastMatches());
            matchObject.put("groupLetter", getGroupLetter());
            matchObject.put("lineupAvailable", getLineupAvailable());

            // fromJson passes this back to setGoals, which rebuilds playerIds from each goal's
            // "playerID".
            matchObject.put("goals", getGoals());

        } catch (JSONException e) {}
        return matchObject;
    }

    public int getNumParticipants() {
        return numParticipants;
    }

    public boolean getUserWaitingDuelSelf() {
        return userWaitingDuelSelf;
    }

    public void setPrize(int prize) {
        this.prize = prize;
    }

    public int getNumTotalCoins() {
        return numTotalCoins;
    }

    public boolean getWinnerShown() {
        return winnerShown;
    }

    public void setTotalPoints(double totalPoints) {
        this.totalPoints = totalPoints;
    }

    /**
     * Recomputes the full-time flags from localScore, visitorScore and the user's scores,
     * overwriting any flags read from JSON. The order matters: the goals flags read hit1x2, and
     * missedFull reads the flags set before it.
     */
    public void evaluateHits() {
        // While status is "Proxima" every flag keeps its previous value.
        if (status.equals("Proxima")) return;

        int local = this.localScore;
        int visitor = this.visitorScore;

        updateHitScore(local, visitor);
        updateHit1x2(local, visitor);
        updateHitDiff(local, visitor);
        updateHitGoalsWinner(local, visitor);
        updateHitGoalsTotal(local, visitor);
        updateMissedFull();
    }

    public int getOriginalBet() {
        return originalBet;
    }

    /**
     * Rebuilds players from an array of player ids, reusing the list when one exists. Ids that
     * MainActivity.getTeam does not find are skipped, so players can be shorter than the array and
     * later entries shift to lower slots, which changes the slot-by-slot matching in
     * evaluateScorers. A JSONException stops the loop and keeps the players added so far; a null
     * array throws NullPointerException after the list is cleared.
     */
    public void loadPlayers(JSONArray scorers) {
        if (this.players == null) {
            this.players = new ArrayList<>();
        } else {
            this.players.clear();
        }

        try {
            int scorerCount = scorers.length();
            for (int i = 0; i < scorerCount; i++) {
                MatchPlayer matchPlayer;
                LineupPlayer playerTeam;
                String playerId = scorers.getString(i);

                playerTeam = MainActivity.getTeam(playerId);
                if (playerTeam != null) {
                    Log.e("ItemPlayer", "Player was not null, yay " + playerTeam.getName());
                    matchPlayer = new MatchPlayer(playerTeam.getName(), playerTeam.getOrder(), playerId);
                    if (playerTeam.getShirtNo() != null) {
                        // True only when the lineup's shirt number equals localId; with no shirt
                        // number it is false.
                        matchPlayer.setInjured(playerTeam.getShirtNo().equals(this.localId));
                    } else {
                        matchPlayer.setInjured(false);
                    }
                    // Keeps the position in the source array, which can differ from the position
                    // in players once ids are skipped.
                    matchPlayer.setScored(i);
                    // Both flags start false; evaluateScorers sets them later.
                    matchPlayer.setStarter(false);
                    matchPlayer.setSubstituted(false);
                    matchPlayer.setNote(playerTeam.getNote());
                    matchPlayer.setParticipationText(playerTeam.getPositionLabel());
                    this.players.add(matchPlayer);
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Setting matchDate makes compareTo order this match by exact time instead of parsing text.
     */
    public void setMatchDateTime(Context context, Date parsedDate) {
        this.matchDate = parsedDate;
        setDateLabel(DateUtils2.formatDayMonth(parsedDate));
        setRelativeDate(DateUtils2.formatTime(context, parsedDate));
    }

    public JSONObject getAvatar() {
        return avatar;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setFlagged(Boolean shown) {
        this.flagged = shown;
    }

    public String getParticipantId() {
        return participantId;
    }

    public void setCategoryId(String categoryID) {
        this.categoryId = categoryID;
    }

    public void setPlayersScorers(JSONArray playersScorers) {
        this.playersScorers = playersScorers;
        // Also rebuilds the player list
        loadPlayers(playersScorers);
    }

    public String getParticipantNick() {
        return participantNick;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public Double getScoreRatio() {
        return scoreRatio;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Any code not listed, 0 and 5 included, gives "EnEspera". The default label is written first,
     * but a switch still checks every case, so 4 gives "Aceptado".
     */
    public void setStatusCode(int statusCode) {
        switch(statusCode){
            default:
                this.status = "EnEspera";
                break;
            case 1:
                this.status = "Invitado";
                break;
            case 2:
                this.status = "Rechazado";
                break;
            case 3:
                this.status = "Expulsado";
                break;
            case 4:
                this.status = "Aceptado";
                break;
            case 6:
                this.status = "Eliminada";
                break;
        }
    }

    public int getPointsDuel() {
        return pointsDuel;
    }

    public void setDateLabel(String dateLabel) {
        this.dateLabel = dateLabel;
    }

    public void setUniqueWinner(boolean uniqueWinner) {
        this.uniqueWinner = uniqueWinner;
    }

    public Double getPointsScorers() {
        return pointsScorers;
    }

    public void setFollowers(JSONArray followers) {
        this.followers = followers;
    }

    public void setUserLocalScore(int userLocalScore) {
        this.userLocalScore = userLocalScore;
    }

    public JSONObject getPointsWonByCategory() {
        return pointsWonByCategory;
    }

    public void setFollowing(JSONArray following) {
        this.following = following;
    }

    public void setUserLocalScoreHalf(int userLocalScoreHalf) {
        this.userLocalScoreHalf = userLocalScoreHalf;
    }

    public String getPorraId() {
        return porraId;
    }

    public void setDate(String date) {
        this.date = date;
    }


    public void setUserVisitorScore(int userVisitorScore) {
        this.userVisitorScore = userVisitorScore;
    }

    public void evaluateHalfHits() {
        // Same steps as evaluateHits on the half-time scores; without a half-time prediction the
        // user's half scores are still -1.
        if (status.equals("Proxima")) return;

        int local = this.localScoreHalf;
        int visitor = this.visitorScoreHalf;

        updateHitScoreHalf(local, visitor);
        updateHit1x2Half(local, visitor);
        updateHitDiffHalf(local, visitor);
        updateHitGoalsWinnerHalf(local, visitor);
        updateHitGoalsTotalHalf(local, visitor);
        updateMissedHalf();
    }

    public String getPorraState() {
        return porraState;
    }

    public void setGlobalPorra(boolean globalPorra) {
        this.globalPorra = globalPorra;
    }

    public void setUserVisitorScoreHalf(int userVisitorScoreHalf) {
        this.userVisitorScoreHalf = userVisitorScoreHalf;
    }

    public int getRanking() {
        return ranking;
    }

    /**
     * Replaces playerIds with a fresh list of each goal's "playerID" in goal order, which
     * evaluateScorers compares slot by slot with players. A goal without "playerID" stops the loop
     * and keeps the ids read so far; a null array throws NullPointerException after goals is
     * stored.
     */
    public void setGoals(JSONArray goals) {
        this.goals = goals;
        playerIds = new ArrayList<>();
        try {
            for (int z = 0; z < goals.length(); z++) {
                String playerId = goals.getJSONObject(z).getString("playerID");
                playerIds.add(playerId);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * A null argument throws NullPointerException when unboxed into the boolean field.
     */
    public void setUserWaitingDuelSelf(Boolean userWaitingDuelSelf) {
        this.userWaitingDuelSelf = userWaitingDuelSelf;
    }

    public int getPosition() {
            return position;
    }

    public void setGroupLetter(String groupLetter) {
        this.groupLetter = groupLetter;
    }

    /**
     * Stores the percentage and its odd, 100 divided by it, so 20 gives 5.0. A zero sets both to 0
     * instead of producing Infinity.
     */
    public void setUsersWithDraw(double usersWithDraw) {
        if(usersWithDraw == 0){
            oddDraw = 0;
            this.usersWithDraw = 0;
        }
        else{
            this.oddDraw = 100/usersWithDraw;
            this.usersWithDraw = usersWithDraw;
        }
    }

    public int getPrize() {
        return prize;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Same rule as setUsersWithDraw: 50 gives an odd of 2.0 and 0 gives 0.
     */
    public void setUsersWithLocal(double usersWithLocal) {
        if(usersWithLocal == 0){
            oddLocal = 0;
            this.usersWithLocal = 0;
        }
        else {
            oddLocal = 100/usersWithLocal;
            this.usersWithLocal = usersWithLocal;
        }
    }

    // Counts scorers guessed in their exact slot first, then those guessed in any other slot
    public void evaluateScorers() {
        // Counts restart at zero so repeated calls do not add up, and both maps live only for this
        // call. With no goal ids the first pass does nothing and every player ends with both flags
        // false.
        HashMap<String, Integer> remainingScorers = new HashMap<>();
        HashMap<Integer, Boolean> matchedIndices = new HashMap<>();
        exactHitCount = 0;
        hitCount = 0;
        matchPlayers(remainingScorers, matchedIndices);
        markRemainingPlayers(remainingScorers, matchedIndices);
    }

    public double getTotalPoints() {
        return totalPoints;
    }

    public void setHit1x2(boolean hit1x2) {
        this.hit1x2 = hit1x2;
    }

    /**
     * A zero percentage gives Infinity here, as double division does; 25 gives an odd of 4.0 and a
     * root of 2.0.
     */
    public void setUsersWith1x2(double usersWith1x2) {
        Log.e("OddsItem", "UsersWithThis1x2= " + usersWith1x2);
        oddOf1x2 = 100/usersWith1x2;
        oddRoot1x2 = Math.sqrt(oddOf1x2);
        this.usersWith1x2 = usersWith1x2;
    }

    public Date getMatchDate() {
        return matchDate;
    }

    public void setHit1x2Half(boolean hit1x2Half) {
        this.hit1x2Half = hit1x2Half;
    }

    /**
     * 100 divided by the percentage, so 40 gives 2.5; zero gives Infinity.
     */
    public void setUsersWithGoalsTotal(double usersWithGoalsTotal) {
        Log.e("OddsItem", "UsersWithThisGoalsTotal = " + usersWithGoalsTotal);
        oddGoalsTotal = 100/usersWithGoalsTotal;
        this.usersWithGoalsTotal = usersWithGoalsTotal;
    }

    public JSONArray getPlayersScorers() {
      return playersScorers;
    }

    /**
     * A null argument throws NullPointerException when unboxed into the boolean field.
     */
    public void setHitDiff(Boolean hitDiff) {
        this.hitDiff = hitDiff;
    }

    public void setUsersWithGoalsWinner(double usersWithGoalsWinner) {
            Log.e("OddsItem", "UsersWithThisGoalsWinner = " + usersWithGoalsWinner);
            oddGoalsWinner = 100/usersWithGoalsWinner;
            this.usersWithGoalsWinner = usersWithGoalsWinner;
    }

    public void setHitDiffHalf(boolean hitDiffHalf) {
        this.hitDiffHalf = hitDiffHalf;
    }

    /**
     * 10 gives an odd of 10.0; zero gives Infinity.
     */
    public void setUsersWithScore(double usersWithScore) {
        this.usersWithScore = usersWithScore;
        oddScore=100/usersWithScore;
    }

    public void setHitGoalsTotal(boolean hitGoalsTotal) {
        this.hitGoalsTotal = hitGoalsTotal;
    }

    public void setUsersWithDiff(double usersWithDiff) {
        Log.e("OddsItem", "UsersWithThisScoreDifference = " + usersWithDiff);
        oddScoreDiff = 100 / usersWithDiff;
        this.usersWithDiff = usersWithDiff;
    }

    public int getUserLocalScore() {
        return userLocalScore;
    }

    public int getUserLocalScoreHalf() {
        return userLocalScoreHalf;
    }

    public void setHitGoalsTotalHalf(boolean hitGoalsTotalHalf) {
        this.hitGoalsTotalHalf = hitGoalsTotalHalf;
    }

    /**
     * Same rule as setUsersWithDraw: 25 gives an odd of 4.0 and 0 gives 0.
     */
    public void setUsersWithVisitor(double usersWithVisitor) {
        if(usersWithVisitor == 0) {
            oddVisitor=0;
            this.usersWithVisitor = 0;
        }
        else {
            this.oddVisitor=100/usersWithVisitor;
            this.usersWithVisitor=usersWithVisitor;
        }
    }

    public String getCategory() {
        return category;
    }

    public int getUserVisitorScore() {
        return userVisitorScore;
    }

    public void setHitGoalsWinner(boolean hitGoalsWinner) {
        this.hitGoalsWinner = hitGoalsWinner;
    }

    public void setVisitorName(String visitorName) {
        this.visitorName = visitorName;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public int getUserVisitorScoreHalf() {
        return userVisitorScoreHalf;
    }

    public void setHitGoalsWinnerHalf(boolean hitGoalsWinnerHalf) {
        this.hitGoalsWinnerHalf = hitGoalsWinnerHalf;
    }

    public void setVisitorId(Integer visitorId) {
        this.visitorId = visitorId;
    }

    public int getRequestType() {
        return requestType;
    }

    public double getUsersWithDraw() {
        return usersWithDraw;
    }

    public void setHitScore(boolean hitScore) {
        this.hitScore = hitScore;
    }

    public void setVisitorScore(int visitorScore) {
        this.visitorScore = visitorScore;
    }

    public String getCoinsNeeded() {
        return coinsNeeded;
    }

    public double getUsersWithLocal() {
        return usersWithLocal;
    }

    public void setHitScoreHalf(boolean hitScoreHalf) {
        this.hitScoreHalf = hitScoreHalf;
    }

    public void setVisitorScoreHalf(int visitorScoreHalf) {
        this.visitorScoreHalf = visitorScoreHalf;
    }

    public String getDateLabel() {
        return dateLabel;
    }

    public double getUsersWith1x2() {
        return usersWith1x2;
    }

    public void setRelativeDate(String relativeDate) {
        this.relativeDate = relativeDate;
    }

    public void setVisitorTeamName(String visitorTeamName) {
        this.visitorTeamName = visitorTeamName;
    }

    @Override
    public int compareTo(PorraMatch another)
    {
        // Returns 0 for any object whose class is not exactly PorraMatch, subclasses included.
        if (!another.getClass().equals(PorraMatch.class)){
            return 0;
        }else {
            // Both dates present: compare millisecond times. Otherwise, even when only one side
            // has a date, the date text decides.
            if (this.matchDate!=null && another.matchDate!=null){
                double dif = this.matchDate.getTime()-another.matchDate.getTime();
                return dif > 0 ? 1 : dif < 0 ? -1 : 0;
            }
            return compareDates(another);
        }
    }

    @Override
    public String toString() {
        // Builds the notification line for requestType; any other code gives an empty string. A
        // match from fromJson prints "null" for the team names until refreshTeamNames has run.
        if (requestType == 0) {
            return participantNick + " quiere entrar en " + groupName + ": " + localTeamName + " - " + visitorTeamName + ".";
        } else if (requestType == 2) {
            return participantNick + " te ha rechazado de " + groupName + ": " + localTeamName + " contra " + visitorTeamName + ".";
        } else if (requestType == 4) {
            return participantNick + " te ha admitido en " + groupName + ": " + localTeamName + " contra " + visitorTeamName + ".";
        } else if (requestType == 1) {
            return participantNick + " te ha invitado a '" + groupName + "': " + localTeamName + " contra " + visitorTeamName + ".";
        } else if (requestType == 6) {
            return participantNick + " ha eliminado " + groupName + ": " + localTeamName + " contra " + visitorTeamName + ".";
        } else if (requestType == 3) {
            return participantNick + " te ha echado de " + groupName + ": " + localTeamName + " contra " + visitorTeamName + ".";
        }

        return "";
    }

    public String getState() {
        return status;
    }

    /**
     * Builds a match from known values: the team arguments fill both the raw and display names,
     * date goes to dateLabel rather than date, and state becomes the status text as given.
     * matchDate stays null, so compareTo orders such matches by the dateLabel text.
     */
    public PorraMatch(String porraID, String matchID, String localTeam, int scoreLocalTeam, String visitorTeam, int scoreVisitorTeam, String date, String state, String groupName, String participantNick, String participantId, JSONObject avatar, int requestType) {
        this.porraId = porraID;
        this.matchId = matchID;
        this.localTeamName = localTeam;
        this.localName = localTeam;
        this.visitorName = visitorTeam;
        this.localTeamName = localTeam;
        this.visitorTeamName = visitorTeam;
        this.dateLabel = date;
        this.localScore = scoreLocalTeam;
        this.visitorScore = scoreVisitorTeam;
        this.groupName = groupName;
        this.participantNick = participantNick;
        this.participantId = participantId;
        this.avatar = avatar;
        this.status = state;
        this.requestType = requestType;

        numParticipants = 0;
        numMessages = 0;
        coinsNeeded = "";

        hitScore = false;
        hit1x2 = false;
        hitDiff = false;
        missedFull = false;
        uniqueWinner = false;

        this.userWaitingDuel = false;
        this.userWaitingDuelSelf = false;
    }

    /**
     * Parses a push payload. A missing required key (code, sender, porraID, teams or groupName)
     * ends parsing in the outer catch, leaving later fields at their defaults, and the object is
     * still built. A "code" that is not a number throws NumberFormatException out of the
     * constructor.
     */
    public PorraMatch(Context context, String jsonData) {
        try {
            JSONObject dataJson = new JSONObject(jsonData);
            requestType = Integer.valueOf(dataJson.getString("code")).intValue();
            // Code 1 takes the sender from the organizator keys; every other code takes it from
            // the participant keys.
            if (requestType == 1) {
                participantNick = dataJson.getString("organizatorNick");
                participantId = dataJson.getString("organizatorID");
                avatar = dataJson.getJSONObject("organizatorAvatar");
            } else {
                participantId = dataJson.getString("participantID");
                participantNick = dataJson.getString("participantNick");
                avatar = dataJson.getJSONObject("participantAvatar");
            }
            porraId = dataJson.getString("porraID");
            // The payload has no team ids, so TeamNames gets null; localName and visitorName stay
            // unset here.
            localTeamName = TeamNames.getTeamName(context, dataJson.getString("localTeam"), null);
            visitorTeamName = TeamNames.getTeamName(context, dataJson.getString("visitorTeam"), null);

            try {
                String[] dateFormat;
                // Turns "yyyy-MM-dd?HH:mm..." into "dd/MM/yyyy | HH:mm", the shape compareDates
                // reads, skipping the character at index 10. Only a missing key is caught; a
                // shorter string throws StringIndexOutOfBoundsException out of the constructor.
                String dateString = dataJson.getString("date").substring(0, 10);
                String timeString = dataJson.getString("date").substring(11, 16);
                dateFormat = dateString.split("-");
                dateLabel = dateFormat[2] + "/" + dateFormat[1] + "/" + dateFormat[0] + " | " + timeString;
            } catch (JSONException e) {
                dateLabel = "No se pudo recuperar la fecha.";
            }

            groupName = dataJson.getString("groupName");

            try {
                // Tries "coinsNeeded", then "coins", then falls back to "0".
                coinsNeeded = dataJson.getString("coinsNeeded");
            } catch (JSONException e) {
                try {
                    coinsNeeded = dataJson.getString("coins");
                } catch (JSONException ex) {
                    coinsNeeded = "0";
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs whether or not parsing failed.
        userWaitingDuel = false;
        userWaitingDuelSelf = false;
    }

}
