/*
 * Holds one participant's prediction for a match, plus everything derived from it that is used to
 * rank and display participants. checkHits compares the predicted full-time score, half-time
 * score, scorer list and scorer order with the real result and sets the hit flags. compareTo then
 * orders participants by those flags, then by duel points, then by the last-week figure that
 * loadPeriodStats reads from the points stats. loadPeriodStats also folds each participant's
 * period figures into lowest/highest maps supplied by the caller. Duels live in a JSON list
 * indexed by id, and likes and troll flags keep pending counters so an optimistic local change is
 * not counted twice when it is confirmed.
 */
package app.model;

import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.stats.PointsSummary;
import app.util.NumberFormatter;

/**
 * compareTo returns 0 for two distinct participants whose hits and tie-breakers all match, so the
 * ordering is not consistent with equals, and a sorted set would keep only one of them.
 */
public class PlayerStats implements Comparable<PlayerStats>
{
    /**
     * Set by callers; compareTo only uses this participant's duelPointsUsed when this is true, and
     * treats it as -1 otherwise.
     */
    private boolean beforePointsOrder = false;
    /**
     * Last-week points from the "category" stats, written by loadPeriodStats. It is null when that
     * figure is missing or the week had zero matches. It is the final tie-breaker in compareTo,
     * where higher ranks first.
     */
    private Double pointsOrder;
    /**
     * Null until setRank is called; incrementRank unboxes it, so setRank must run first.
     */
    private Integer rank = null;

    private String id;
    private String nick;
    private String avatar;
    private boolean hasScore = false;
    private int localScore;
    private int visitorScore;

    /**
     * -2 marks that no half-time prediction exists; checkHitsHalf and toJson treat any negative
     * value as absent.
     */
    private int localScoreHalf = -2;
    private int visitorScoreHalf = -2;

    /**
     * Includes flags counted ahead of confirmation by addPendingTrollFlag; toJson subtracts
     * trollsPending so it writes only confirmed flags.
     */
    private int trollPoints = 0;

    private int numWins;
    private int numLoses;
    private int numStarted;
    private int numDraws;

    private int yellowCards = 0;
    private int redCards = 0;
    private int hitCards = 0;

    private boolean played = false;
    private boolean active = false;
    /**
     * Number of positions where the predicted scorer order matches the real order, recomputed by
     * checkOrder on each checkHits call.
     */
    private int hitOrder = 0;

    private int predictedPosition;
    private int defaultPosition;
    /**
     * When non-null it overrides defaultPosition in getPosition; passing null restores the
     * default.
     */
    private Integer manualPosition = null;

    /**
     * Likes applied locally by addPendingLike but not yet confirmed. addComment consumes them so
     * that a confirmed like is not counted a second time.
     */
    private int positiveCommentLikes = 0;
    private int negativeCommentLikes = 0;
    private int trollsPending = 0;
    /**
     * Includes pending likes. Example: 10 confirmed likes plus one pending positive gives 11 here,
     * and toJson writes 10.
     */
    private int likes;

    private boolean troll = false;

    private String language = "";

    /**
     * Null until parseComments, clearComments or addComment runs. toJson iterates this list
     * directly, so one of those calls must come before serialising.
     */
    private ArrayList<Comment> comments;

    private int group = -1;

    private int lastPosition = -1;

    /**
     * Predicted scorer names in predicted order, one entry per predicted goal, so a name may
     * repeat; checkPlayers and checkOrder read it.
     */
    private JSONArray playersScorers;

    private String note = "";

    /**
     * These counters start at 1 until a setter changes them; this class only stores and serialises
     * them.
     */
    private int usersWithThisScore = 1;
    private int usersWithThisScoreDifference = 1;
    private int usersWithThisGoalsWinner = 1;
    private int usersWithThisGoalsTotal = 1;
    private int usersWithThis1x2 = 1;
    private boolean pending = false;

    /**
     * setBetAmount stores a rounded value here, while setBet stores the value as given; betText
     * and betWithCurrency change only in setBetAmount.
     */
    private Double bet = 0.0;
    private int originalBet;
    private String betWithCurrency;
    private String betText;

    /**
     * Each entry is a JSON object with "win" (0 for a started duel, 1 win, 2 draw, -1 loss), an
     * "id", and sometimes a "nick".
     */
    private JSONArray duelList;
    /**
     * From API 19, duelIndexes maps a duel id to the index of its entry in duelList; below API 19,
     * duelObjects maps the id to the entry object itself. The constructors create only one of the
     * two maps, so every duel method has to branch on the same SDK check.
     */
    private HashMap<String, Integer> duelIndexes;
    private HashMap<String, JSONObject> duelObjects;

    /**
     * -1 means unset. compareTo only rewards a positive value, so both 0 and -1 count as no duel
     * points.
     */
    private int duelPointsUsed = -1;

    private double averagePoints;
    private boolean inPorra;
    private int changedDuringGame;
    private boolean following = false;

    private double averagePointsWeek;
    private double averagePointsOther;
    private double averagePointsLastWeek;
    private double averagePointsFourWeeks;
    private double averagePointsTotal;

    /**
     * Keyed "local", "visitor", "category", "total" and the summed "both". loadPeriodStats
     * replaces the whole map, and compareStat and getStatValue read from it.
     */
    private HashMap<String, PointsSummary> periodStats = new HashMap<>();
    private JSONObject pointsStatsJson;

    private Double lastWeekPoints;

    /*
    * Hits
    * */
    private boolean hitScore;
    /**
     * Full-time hit flags set by checkHits or by the setters. compareTo ranks them in this order:
     * exact score, difference, winner's goals, total goals, 1x2.
     */
    private boolean hitDiff;
    private boolean hitGoalsWinner;
    private boolean hitGoalsTotal;
    private boolean hit1x2;

    /**
     * Half-time counterparts set by checkHitsHalf. All of them are false whenever either side
     * lacks a half-time score.
     */
    private boolean hitScoreHalf;
    private boolean hitDiffHalf;
    private boolean hitGoalsWinnerHalf;
    private boolean hitGoalsTotalHalf;
    private boolean hit1x2Half;

    /**
     * Number of predicted scorer entries that matched a real goal, where each real goal can be
     * used at most once.
     */
    private int hitPlayers;

    public String getBetText()
    {
        return betText;
    }

    public boolean isHitScoreHalf()
    {
        return hitScoreHalf;
    }

    public String getId()
    {
        return id;
    }

    public String getAvatar()
    {
        return avatar;
    }

    /**
     * Replaces the whole comment list. Each entry needs "commentID" and "from", otherwise it is
     * skipped; a missing "like" defaults to true. The like counters are not touched here.
     */
    public void parseComments(JSONArray commentsArray)
    {
        comments = new ArrayList<>();
        int length = commentsArray.length();
        for(int i = 0; i < length; ++i)
        {
            try
            {
                JSONObject commentObject = commentsArray.getJSONObject(i);
                boolean like = true;
                try
                {
                    like = commentObject.getBoolean("like");
                }
                catch(JSONException ignored){}
                comments.add(new Comment(commentObject.getString("commentID"), this.id, commentObject.getString("from"), like));
            }
            catch(JSONException ignored)
            {

            }
        }
    }

    /**
     * For each of the four categories, reads points and match counts for last week, four weeks and
     * total, storing null for a period whose count is zero or whose fields are missing. The local
     * and visitor figures are summed into "both". The lowest and highest maps are updated in
     * place, so passing the same maps for every participant collects extremes across all of them.
     */
    public void loadPeriodStats(JSONObject pointsStats, HashMap<String, Double> lowest, HashMap<String, Double> highest)
    {
        this.pointsStatsJson = pointsStats;

        this.periodStats = new HashMap<>();
        ArrayList<String> registeredStats = new ArrayList<>();
        registeredStats.add("local");
        registeredStats.add("visitor");
        registeredStats.add("category");
        registeredStats.add("total");

        try
        {
            int totalMatchesWeek = 0;
            int totalMatchesFour = 0;
            int totalMatchesAll = 0;
            // These stay null until local or visitor supplies a value, so "both" reports null
            // rather than 0 when neither side had matches.
            Double totalPointsWeek = null;
            Double totalPointsFour = null;
            Double totalPointsAll = null;

            //Read all
            for(String stat : registeredStats)
            {
                Double pointsWeek = null;
                Double pointsFour = null;
                Double pointsAll = null;
                int matchesWeek = 0;
                int matchesFour = 0;
                int matchesAll = 0;

                try
                {
                    // If a category object is missing, this throws and that category is skipped
                    // entirely: no summary, no share of "both", no update to the extremes. For
                    // "category", pointsOrder then keeps its previous value.
                    JSONObject statObject = pointsStats.getJSONObject(stat);

                    try
                    {
                        pointsWeek = statObject.getDouble("pointsLastWeek");
                        matchesWeek = statObject.getInt("matchesLastWeek");
                        // Example: pointsLastWeek 6 with matchesLastWeek 0 is stored as null, so
                        // comparisons treat it as no score rather than as 6.
                        if(matchesWeek == 0)
                        {
                            pointsWeek = null;
                        }
                    }
                    catch(JSONException ignored)
                    {
                        pointsWeek = null;
                    }

                    if(stat.equals("category"))
                    {
                        // A missing week value also sets pointsOrder to null, which compareTo
                        // ranks below any number.
                        this.pointsOrder = pointsWeek;
                    }

                    try
                    {
                        pointsFour = statObject.getDouble("pointsFour");
                        matchesFour = statObject.getInt("matchesFour");
                        if(matchesFour == 0)
                        {
                            pointsFour = null;
                        }
                    }
                    catch(JSONException ignored)
                    {
                        pointsFour = null;
                    }

                    try
                    {
                        pointsAll = statObject.getDouble("pointsTotal");
                        matchesAll = statObject.getInt("matchesTotal");
                        if(matchesAll == 0)
                        {
                            pointsAll = null;
                        }
                    }
                    catch(JSONException ignored)
                    {
                        pointsAll = null;
                    }

                    PointsSummary summary = new PointsSummary(matchesWeek, matchesFour, matchesAll, pointsWeek, pointsFour, pointsAll);
                    periodStats.put(stat, summary);

                    // Example: local week 4 points in 2 matches plus visitor week null in 0
                    // matches gives "both" week 4 points in 2 matches.
                    if(stat.equals("local") || stat.equals("visitor"))
                    {
                        totalMatchesWeek += matchesWeek;
                        totalMatchesFour += matchesFour;
                        totalMatchesAll += matchesAll;

                        if(pointsWeek != null)
                        {
                            if(totalPointsWeek == null)
                            {
                                totalPointsWeek = 0.0;
                            }
                            totalPointsWeek += pointsWeek;
                        }

                        if(pointsFour != null)
                        {
                            if(totalPointsFour == null)
                            {
                                totalPointsFour = 0.0;
                            }
                            totalPointsFour += pointsFour;
                        }

                        if(pointsAll != null)
                        {
                            if(totalPointsAll == null)
                            {
                                totalPointsAll = 0.0;
                            }
                            totalPointsAll += pointsAll;
                        }
                    }

                    keepLowestStats(stat, summary, lowest);
                    keepHighestStats(stat, summary, highest);
                }
                catch(JSONException ignored)
                {
                }
            }
            // "both" is stored even when local and visitor were both missing; in that case it has
            // zero matches and null points.
            PointsSummary both = new PointsSummary(totalMatchesWeek, totalMatchesFour, totalMatchesAll, totalPointsWeek, totalPointsFour, totalPointsAll);
            periodStats.put("both", both);
            keepLowestStats("both", both, lowest);
            keepHighestStats("both", both, highest);
        }
        catch(Exception ignored)
        {
        }
    }

    /**
     * Keys are the stat name plus "_week", "_4week" or "_total". A missing or null entry is
     * replaced by this summary's value, even if that value is null. A stored number is replaced
     * only by a smaller non-null value. Example: stored 3.0 and a summary of 1.5 gives 1.5, while
     * a null summary keeps 3.0.
     */
    private void keepLowestStats(String stat, PointsSummary summary, HashMap<String, Double> lowest)
    {
        Double lowestWeek = lowest.get(stat + "_week");
        if(lowestWeek == null || (summary.getPointsLastWeek() != null && lowestWeek > summary.getPointsLastWeek()))
        {
            lowest.put(stat + "_week", summary.getPointsLastWeek());
        }

        Double lowestFour = lowest.get(stat + "_4week");
        if(lowestFour == null || (summary.getPointsFour() != null && lowestFour > summary.getPointsFour()))
        {
            lowest.put(stat + "_4week", summary.getPointsFour());
        }

        Double lowestTotal = lowest.get(stat + "_total");
        if(lowestTotal == null || (summary.getPointsTotal() != null && lowestTotal > summary.getPointsTotal()))
        {
            lowest.put(stat + "_total", summary.getPointsTotal());
        }
    }

    /**
     * Mirror of keepLowestStats that keeps the larger value. A null from this summary never
     * displaces a stored number, but it does fill an empty key.
     */
    private void keepHighestStats(String stat, PointsSummary summary, HashMap<String, Double> highest)
    {
        Double highestWeek = highest.get(stat + "_week");
        if(highestWeek == null || (summary.getPointsLastWeek() != null && highestWeek < summary.getPointsLastWeek()))
        {
            highest.put(stat + "_week", summary.getPointsLastWeek());
        }

        Double highestFour = highest.get(stat + "_4week");
        if(highestFour == null || (summary.getPointsFour() != null && highestFour < summary.getPointsFour()))
        {
            highest.put(stat + "_4week", summary.getPointsFour());
        }

        Double highestTotal = highest.get(stat + "_total");
        if(highestTotal == null || (summary.getPointsTotal() != null && highestTotal < summary.getPointsTotal()))
        {
            highest.put(stat + "_total", summary.getPointsTotal());
        }
    }

    /**
     * Records played and sets the full-time flags, then recomputes scorer hits, order hits and
     * half-time flags. When the match is not played, only the full-time flags are cleared here;
     * the scorer and order checks still run, and checkHitsHalf clears the half-time flags.
     */
    public void checkHits(int localResult, int visitorResult, boolean played, HashMap<String, Integer> scorers, ArrayList<String> scorersOrder, int localResultHalf, int visitorResultHalf, int yellowCardsResult, int redCardsResult)
    {
        this.played = played;
        if(!played)
        {
            this.hitScore = false;
            this.hit1x2 = false;
            this.hitDiff = false;
            this.hitGoalsWinner = false;
            this.hitGoalsTotal = false;
        }
        else if(localResult == this.localScore && visitorResult == this.visitorScore)
        {
            this.hitScore = true;
            this.hit1x2 = true;
            this.hitDiff = true;
            this.hitGoalsWinner = true;
            this.hitGoalsTotal = true;
        }
        else
        {
            this.hitScore = false;
            // Example: prediction 2-1 against result 3-2. Both differences are 1, so hitDiff and
            // hit1x2 hold. Local is the winning side, and 3 against 2 fails the winner's goals;
            // totals of 5 against 3 fail the total.
            int difference = localResult - visitorResult;
            this.hitDiff = difference == this.localScore - this.visitorScore;
            // An equal goal difference already implies the same outcome, so hitDiff short-circuits
            // the three outcome checks.
            this.hit1x2 = this.hitDiff
                    || (localResult < visitorResult && this.localScore < this.visitorScore)
                    || (localResult > visitorResult && this.localScore > this.visitorScore)
                    || (localResult == visitorResult && this.localScore == this.visitorScore);
            if(this.hit1x2)
            {
                // A draw (difference 0) is judged on the local goals. Example: prediction 1-1
                // against result 2-2 sets hitDiff, but 2 against 1 fails the winner's goals.
                if(difference >= 0)
                {
                    this.hitGoalsWinner = localResult == this.localScore;
                }
                else
                {
                    this.hitGoalsWinner = visitorResult == this.visitorScore;
                }
                this.hitGoalsTotal = localResult + visitorResult == this.localScore + this.visitorScore;
            }
            else
            {
                this.hitGoalsWinner = false;
                this.hitGoalsTotal = false;
            }
        }
        // These read playersScorers, so setPlayersScorers must be called before checkHits for
        // scorer and order hits to count.
        checkPlayers(scorers);
        checkOrder(scorersOrder);
        checkHitsHalf(localResultHalf, visitorResultHalf);
    }

    /**
     * Applies the full-time rules to half-time scores. Presence is tested only through the
     * result's local half score and the prediction's local half score; the visitor half values are
     * not checked on their own.
     */
    private void checkHitsHalf(int localResultHalf, int visitorResultHalf)
    {
        //Only when both the result and the prediction have a half-time score
        if(this.played && localResultHalf >= 0 && this.localScoreHalf >= 0)
        {
            if(localResultHalf == this.localScoreHalf && visitorResultHalf == this.visitorScoreHalf)
            {
                this.hitScoreHalf = true;
                this.hit1x2Half = true;
                this.hitDiffHalf = true;
                this.hitGoalsWinnerHalf = true;
                this.hitGoalsTotalHalf = true;
                return;
            }
            this.hitScoreHalf = false;
            int difference = localResultHalf - visitorResultHalf;
            this.hitDiffHalf = difference == this.localScoreHalf - this.visitorScoreHalf;
            this.hit1x2Half = this.hitDiffHalf
                    || (localResultHalf < visitorResultHalf && this.localScoreHalf < this.visitorScoreHalf)
                    || (localResultHalf > visitorResultHalf && this.localScoreHalf > this.visitorScoreHalf)
                    || (localResultHalf == visitorResultHalf && this.localScoreHalf == this.visitorScoreHalf);
            if(this.hit1x2Half)
            {
                if(difference >= 0)
                {
                    this.hitGoalsWinnerHalf = localResultHalf == this.localScoreHalf;
                }
                else
                {
                    this.hitGoalsWinnerHalf = visitorResultHalf == this.visitorScoreHalf;
                }
                this.hitGoalsTotalHalf = localResultHalf + visitorResultHalf == this.localScoreHalf + this.visitorScoreHalf;
                return;
            }
            this.hitGoalsWinnerHalf = false;
            this.hitGoalsTotalHalf = false;
            return;
        }
        // Reached when the match is unplayed, the result has no half-time score, or the prediction
        // still has the -2 default; all half-time flags are cleared.
        this.hitScoreHalf = false;
        this.hit1x2Half = false;
        this.hitDiffHalf = false;
        this.hitGoalsWinnerHalf = false;
        this.hitGoalsTotalHalf = false;
    }

    /**
     * Compares predicted and real scorers index by index up to the longer length. Any index past
     * either list throws and is skipped, so only the shorter length can match. Example: predicted
     * [A, B] against real [A, C, B] matches at index 0, differs at 1, and skips 2, giving 1. A
     * null on either side gives 0.
     */
    private void checkOrder(ArrayList<String> scorersOrder)
    {
        this.hitOrder = 0;
        if(this.playersScorers != null && scorersOrder != null)
        {
            int max = Math.max(scorersOrder.size(), this.playersScorers.length());
            for(int i = 0; i < max; ++i)
            {
                try
                {
                    if(this.playersScorers.getString(i).equals(scorersOrder.get(i)))
                    {
                        this.hitOrder++;
                    }
                }
                catch(Exception ignored){}
            }
        }
    }

    /**
     * Walks the predicted scorers in order and counts an entry when that player still has an
     * unmatched goal in scorers, tracking how many of each player's goals are left in
     * remainingGoals. A null playersScorers or scorers gives 0. A player missing from scorers, or
     * with 0 goals, never counts.
     */
    private void checkPlayers(HashMap<String, Integer> scorers)
    {
        this.hitPlayers = 0;
        if(this.playersScorers != null)
        {
            HashMap<String, Integer> remainingGoals = new HashMap<>();
            int length = this.playersScorers.length();
            if(scorers != null)
            {
                for(int i = 0; i < length; ++i)
                {
                    try
                    {
                        String player = this.playersScorers.getString(i);
                        Integer goals = scorers.get(player);
                        if(goals != null && goals > 0)
                        {
                            //Each scored goal can only be matched once
                            Integer remaining = remainingGoals.get(player);
                            // Example: predicted [A, A, A] with scorers {A: 2}. The first entry
                            // starts from 2 and leaves 1, the second leaves 0, and the third is
                            // skipped, so hitPlayers is 2.
                            if(remaining != null)
                            {
                                if(remaining <= 0)
                                {
                                    continue;
                                }
                                goals = remaining;
                            }
                            remainingGoals.put(player, goals - 1);
                            this.hitPlayers++;
                        }
                    }
                    catch(JSONException ignored){}
                }
            }
        }
    }

    public ArrayList<Comment> getComments()
    {
        return comments;
    }

    /**
     * Creates the list if needed, so that afterwards getComments and toJson never see null.
     */
    public void clearComments()
    {
        if(comments == null)
        {
            comments = new ArrayList<>();
        }
        comments.clear();
    }

    /**
     * Appends a confirmed comment and reconciles likes with the pending counts. A positive comment
     * consumes one pending positive like if there is one, otherwise it adds a like. A negative
     * comment consumes one pending negative like, except for the one system id tested here, which
     * always subtracts a like. Example: likes 10, then addPendingLike(true) gives 11 with 1
     * pending; a positive addComment then leaves 11 with 0 pending.
     */
    public void addComment(String id, String text, boolean positive)
    {
        if(comments == null)
        {
            comments = new ArrayList<>();
        }
        comments.add(new Comment(id, this.id, text, positive));

        if(positive)
        {
            if(positiveCommentLikes > 0)
                positiveCommentLikes--;
            else
                likes++;
        }
        else
        {
            // id is dereferenced only when a negative like is pending, so a null id throws in that
            // case alone.
            if(negativeCommentLikes > 0 && !id.equals("GoalAndGoSystem"))
                negativeCommentLikes--;
            else
                likes--;
        }
    }

    /**
     * Applies the like at once and records it as pending, so toJson can report only confirmed
     * likes and addComment can absorb the confirmation.
     */
    public void addPendingLike(boolean positive)
    {
        if(positive)
        {
            positiveCommentLikes++;
            likes++;
        }
        else
        {
            negativeCommentLikes++;
            likes--;
        }
    }

    public String getLanguage()
    {
        // Returns an empty string when setLanguage was given null.
        return language==null?"":language;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public String getNote()
    {
        return note;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public int getGroup()
    {
        return group;
    }

    public void setGroup(int group)
    {
        this.group = group;
    }

    public int getLastPosition()
    {
        return lastPosition;
    }

    public void setLastPosition(int lastPosition)
    {
        this.lastPosition = lastPosition;
    }

    public JSONArray getPlayersScorers()
    {
        return playersScorers;
    }

    public void setPlayersScorers(JSONArray playersScorers)
    {
        this.playersScorers = playersScorers;
    }

    public int getUsersWithThisScore()
    {
        return usersWithThisScore;
    }

    public void setUsersWithThisScore(int usersWithThisScore)
    {
        this.usersWithThisScore = usersWithThisScore;
    }

    public int getUsersWithThisScoreDifference()
    {
        return usersWithThisScoreDifference;
    }

    public void setUsersWithThisScoreDifference(int usersWithThisScoreDifference)
    {
        this.usersWithThisScoreDifference = usersWithThisScoreDifference;
    }

    public int getUsersWithThis1x2()
    {
        return usersWithThis1x2;
    }

    public void setUsersWithThis1x2(int usersWithThis1x2)
    {
        this.usersWithThis1x2 = usersWithThis1x2;
    }

    public int getUsersWithThisGoalsWinner()
    {
        return usersWithThisGoalsWinner;
    }

    public void setUsersWithThisGoalsWinner(int usersWithThisGoalsWinner)
    {
        this.usersWithThisGoalsWinner = usersWithThisGoalsWinner;
    }

    public int getUsersWithThisGoalsTotal()
    {
        return usersWithThisGoalsTotal;
    }

    public void setUsersWithThisGoalsTotal(int usersWithThisGoalsTotal)
    {
        this.usersWithThisGoalsTotal = usersWithThisGoalsTotal;
    }

    /**
     * Besides copying the arguments, creates an empty duel list and exactly one of the two duel
     * maps, chosen by API level.
     */
    public PlayerStats(String id, boolean inPorra, String nick, String avatar, int localScore, int visitorScore, int numWins, int changedDuringGame, int likes, int originalBet)
    {
        this.id = id;
        this.nick = nick;
        this.avatar = avatar;
        this.localScore = localScore;
        this.visitorScore = visitorScore;
        this.numWins = numWins;
        this.likes = likes;
        this.originalBet = originalBet;
        this.inPorra = inPorra;
        this.changedDuringGame = changedDuringGame;
        this.duelList = new JSONArray();
        // The API 19+ path depends on JSONArray.remove, which Android provides only from API 19.
        // Older devices keep the entry objects and edit them in place instead.
        if(Build.VERSION.SDK_INT >= 19)
        {
            this.duelIndexes = new HashMap<>();
        }
        else
        {
            this.duelObjects = new HashMap<>();
        }
    }

    /**
     * Leaves id, nick and scores unset. compareStat calls toLowerCase on nick, so nick must be set
     * before it is used there.
     */
    public PlayerStats()
    {
        this.duelList = new JSONArray();
        if(Build.VERSION.SDK_INT >= 19)
        {
            this.duelIndexes = new HashMap<>();
        }
        else
        {
            this.duelObjects = new HashMap<>();
        }
    }

    public boolean isBeforePointsOrder()
    {
        return beforePointsOrder;
    }

    public void setBeforePointsOrder(boolean beforePointsOrder)
    {
        this.beforePointsOrder = beforePointsOrder;
    }

    public Double getPointsOrder()
    {
        return pointsOrder;
    }

    public void setPointsOrder(Double pointsOrder)
    {
        this.pointsOrder = pointsOrder;
    }

    public String getNick()
    {
        return nick;
    }

    public void setNick(String nick)
    {
        this.nick = nick;
    }

    public int getLocalScore()
    {
        return localScore;
    }

    public void setLocalScore(int localScore)
    {
        this.localScore = localScore;
    }

    public int getVisitorScore()
    {
        return visitorScore;
    }

    public void setVisitorScore(int visitorScore)
    {
        this.visitorScore = visitorScore;
    }

    public int getTrollPoints()
    {
        return trollPoints;
    }

    public void setTrollPoints(int trollPoints)
    {
        this.trollPoints = trollPoints;
    }

    /**
     * A confirmed flag first cancels a pending one that addPendingTrollFlag already counted; only
     * when none is pending does it add a point.
     */
    public void addTrollFlag()
    {
        if(trollsPending > 0)
        {
            trollsPending--;
        }
        else
        {
            trollPoints++;
        }
    }

    /**
     * Counts the flag at once and marks it pending, so toJson can subtract it until addTrollFlag
     * confirms it.
     */
    public void addPendingTrollFlag()
    {
        trollsPending++;
        trollPoints++;
    }

    /**
     * The "%.2f" format follows the default locale, so a decimal comma is replaced with a point.
     * Whole amounts drop their decimals. Example: 5.0 becomes "5.00", matches "5.00", and becomes
     * "5" and then "5€"; 5.5 stays "5.50". A null resets bet to 0.0 but leaves betText and
     * betWithCurrency unchanged.
     */
    public void setBetAmount(Double bet)
    {
        if(bet != null)
        {

            this.bet = NumberFormatter.round(bet, 2);
            this.betText = String.format("%.2f", this.bet);
            this.betText = this.betText.replace(",", ".");
            // The cast truncates toward zero, so the ".00" check matches only when the formatted
            // value has no fractional part.
            int betInt = (int)this.bet.doubleValue();
            if(this.betText.equals(betInt + ".00"))
            {
                this.betText = Integer.toString(betInt);
            }
            this.betWithCurrency = this.betText + "€";
        }
        else
        {
            this.bet = 0.0;
        }
    }

    /**
     * Pass a negative value to mark that there is no half-time prediction; checkHitsHalf then
     * clears every half-time flag.
     */
    public void setLocalScoreHalf(int localScoreHalf)
    {
        this.localScoreHalf = localScoreHalf;
    }

    public int getLocalScoreHalf()
    {
        return localScoreHalf;
    }

    public void setVisitorScoreHalf(int visitorScoreHalf)
    {
        this.visitorScoreHalf = visitorScoreHalf;
    }

    public int getVisitorScoreHalf()
    {
        return visitorScoreHalf;
    }

    public int getNumWins()
    {
        return numWins;
    }

    public void setNumWins(int numWins)
    {
        this.numWins = numWins;
    }

    public int getNumLoses()
    {
        return numLoses;
    }

    public void setNumLoses(int numLoses)
    {
        this.numLoses = numLoses;
    }

    public int getNumStarted()
    {
        return numStarted;
    }

    public void setNumStarted(int numStarted)
    {
        this.numStarted = numStarted;
    }

    public int getNumDraws()
    {
        return numDraws;
    }

    public void setNumDraws(int numDraws)
    {
        this.numDraws = numDraws;
    }

    /**
     * Example: 5 started, 2 wins, 1 loss and 0 draws gives 2 undecided. The result goes negative
     * if the setters push the finished counts above numStarted.
     */
    public int getNumUndetermined()
    {
        return this.numStarted - (this.numWins + this.numLoses + this.numDraws);
    }

    public int getYellowCards()
    {
        return yellowCards;
    }

    public void setYellowCards(int yellowCards)
    {
        this.yellowCards = yellowCards;
    }

    public int getRedCards()
    {
        return redCards;
    }

    public void setRedCards(int redCards)
    {
        this.redCards = redCards;
    }

    public int getHitCards()
    {
        return hitCards;
    }

    public boolean isPlayed()
    {
        return played;
    }

    /**
     * checkHits overwrites this value with its own played argument.
     */
    public void setPlayed(boolean played)
    {
        this.played = played;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public int getHitOrder()
    {
        return hitOrder;
    }

    /**
     * checkHits recomputes this through checkOrder, replacing any value set here.
     */
    public void setHitOrder(int hitOrder)
    {
        this.hitOrder = hitOrder;
    }

    public boolean hasScore()
    {
        return hasScore;
    }

    public void setHasScore(boolean hasScore)
    {
        this.hasScore = hasScore;
    }

    /**
     * checkHits recomputes this through checkPlayers, replacing any value set here.
     */
    public void setHitPlayers(int hitPlayers)
    {
        this.hitPlayers = hitPlayers;
    }

    public int getHitPlayers()
    {
        return hitPlayers;
    }

    public int getPredictedPosition()
    {
        return predictedPosition;
    }

    public void setPredictedPosition(int predictedPosition)
    {
        this.predictedPosition = predictedPosition;
    }

    public void setDefaultPosition(int position)
    {
        this.defaultPosition = position;
    }

    /**
     * A manual position set through setManualPosition wins over the default until it is cleared
     * with null.
     */
    public int getPosition()
    {
        if(manualPosition != null)
        {
            return manualPosition;
        }
        return this.defaultPosition;
    }

    public void setManualPosition(Integer manualPosition)
    {
        this.manualPosition = manualPosition;
    }

    public int getLikes()
    {
        return likes;
    }

    public void setLikes(int likes)
    {
        this.likes = likes;
    }

    public boolean isTroll()
    {
        return troll;
    }

    public void setTroll(boolean troll)
    {
        this.troll = troll;
    }

    public int getOriginalBet()
    {
        return originalBet;
    }

    public void setOriginalBet(int originalBet)
    {
        this.originalBet = originalBet;
    }

    public Double getBet()
    {
        return bet;
    }

    public void setBet(Double bet)
    {
        this.bet = bet;
    }

    public boolean isInPorra()
    {
        return inPorra;
    }

    public void setInPorra(boolean inPorra)
    {
        this.inPorra = inPorra;
    }

    public boolean isFollowing()
    {
        return this.following;
    }

    public void setFollowing(boolean following)
    {
        this.following = following;
    }

    public String getBetWithCurrency()
    {
        return betWithCurrency;
    }

    public int getChangedDuringGame()
    {
        return changedDuringGame;
    }

    public void setChangedDuringGame(int changedDuringGame)
    {
        this.changedDuringGame = changedDuringGame;
    }

    public Integer getRank()
    {
        return rank;
    }

    public void setRank(Integer rank)
    {
        this.rank = rank;
    }

    /**
     * rank is unboxed here, so this throws NullPointerException if setRank was never called with a
     * value.
     */
    public void incrementRank()
    {
        this.rank = this.rank + 1;
    }

    /*
    * Returns -1 if our stat is better (higher), 0 if it's equal, or 1 if it's lower
    * */
    public int compareStat(PlayerStats opponent, String category, int duration, boolean onAverage)
    {
        // category is a periodStats key such as "local" or "both". duration 0 reads last week and
        // 1 reads four weeks. Duration 2 gives 1.0 to any side that has the category, so it only
        // separates sides with stats from sides without. Other durations give 0.0. A side without
        // the category gets null and ranks below a side with a value; if both are null the result
        // is 0.
        PointsSummary myStats = this.periodStats.get(category);
        PointsSummary opponentStats = opponent.getPeriodStats().get(category);

        int mySize = 0;
        int opponentSize = 0;
        Double myResult = null;
        Double opponentResult = null;

        if(myStats != null)
        {
            if(duration == 0)
            {
                //Week
                myResult = myStats.getPointsLastWeek();
                mySize = myStats.getMatchesLastWeek();

            }
            else if(duration == 1)
            {
                //Four weeks
                myResult = myStats.getPointsFour();
                mySize = myStats.getMatchesFour();
            }
            else if(duration == 2)
            {
                //Just count games
                myResult = 1.0;
                mySize = 1;
            }
            else
            {
                myResult = 0.0;
            }
        }

        if(opponentStats != null)
        {
            if(duration == 0)
            {
                //Week
                opponentResult = opponentStats.getPointsLastWeek();
                opponentSize = opponentStats.getMatchesLastWeek();

            }
            else if(duration == 1)
            {
                //Four weeks
                opponentResult = opponentStats.getPointsFour();
                opponentSize = opponentStats.getMatchesFour();
            }
            else if(duration == 2)
            {
                //Just count games
                opponentResult = 1.0;
                opponentSize = 1;
            }
            else
            {
                opponentResult = 0.0;
            }
        }

        if(onAverage)
        {
            // Divides by the match count only when the count is positive and points exist.
            // Example: 12 points over 4 matches gives 3.0. Duration 2 divides by 1, so it is
            // unchanged.
            if(mySize > 0 && myResult != null)
            {
                myResult = myResult / mySize;
            }

            if(opponentSize > 0 && opponentResult != null)
            {
                opponentResult = opponentResult / opponentSize;
            }
        }

        if((this.nick.toLowerCase().equals("sampleplayer") && opponent.nick.toLowerCase().equals("otherplayer")) || (opponent.nick.toLowerCase().equals("sampleplayer") && this.nick.toLowerCase().equals("otherplayer")))
        {
            Log.e("Stats", "Logem");
        }

        if(myResult != null && opponentResult == null)
        {
            return -1;
        }
        else if(myResult == null && opponentResult != null)
        {
            return 1;
        }
        else if(myResult == null)
        {
            return 0;
        }

        // Higher wins, and an equal value, including equal averages, returns 0.
        if(myResult > opponentResult)
        {
            return -1;
        }
        else if(myResult < opponentResult)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    /**
     * A negative result means this participant ranks first, so an ascending sort puts the best
     * prediction first. Each rule decides only when the two sides differ: full-time flags, then
     * hitPlayers, then half-time flags, then hitOrder, then duel points, then pointsOrder. The
     * flags come from checkHits, so it must have run for both participants.
     */
    @Override
    public int compareTo(PlayerStats opponent)
    {
        if(this.hitScore && !opponent.hitScore)
        {
            return -1;
        }
        if(!this.hitScore && opponent.hitScore)
        {
            return 1;
        }
        if(this.hitDiff && !opponent.hitDiff)
        {
            return -1;
        }
        if(!this.hitDiff && opponent.hitDiff)
        {
            return 1;
        }
        if(this.hitGoalsWinner && !opponent.hitGoalsWinner)
        {
            return -1;
        }
        if(!this.hitGoalsWinner && opponent.hitGoalsWinner)
        {
            return 1;
        }
        if(this.hitGoalsTotal && !opponent.hitGoalsTotal)
        {
            return -1;
        }
        if(!this.hitGoalsTotal && opponent.hitGoalsTotal)
        {
            return 1;
        }
        if(this.hit1x2 && !opponent.hit1x2)
        {
            return -1;
        }
        if(!this.hit1x2 && opponent.hit1x2)
        {
            return 1;
        }
        // More matched scorers wins. Example: 2 against 1 returns -1.
        if(this.hitPlayers > opponent.hitPlayers)
        {
            return -1;
        }
        if(this.hitPlayers < opponent.hitPlayers)
        {
            return 1;
        }
        if(this.hitScoreHalf && !opponent.hitScoreHalf)
        {
            return -1;
        }
        if(!this.hitScoreHalf && opponent.hitScoreHalf)
        {
            return 1;
        }
        if(this.hitDiffHalf && !opponent.hitDiffHalf)
        {
            return -1;
        }
        if(!this.hitDiffHalf && opponent.hitDiffHalf)
        {
            return 1;
        }
        if(this.hitGoalsWinnerHalf && !opponent.hitGoalsWinnerHalf)
        {
            return -1;
        }
        if(!this.hitGoalsWinnerHalf && opponent.hitGoalsWinnerHalf)
        {
            return 1;
        }
        if(this.hitGoalsTotalHalf && !opponent.hitGoalsTotalHalf)
        {
            return -1;
        }
        if(!this.hitGoalsTotalHalf && opponent.hitGoalsTotalHalf)
        {
            return 1;
        }
        if(this.hit1x2Half && !opponent.hit1x2Half)
        {
            return -1;
        }
        if(!this.hit1x2Half && opponent.hit1x2Half)
        {
            return 1;
        }
        // More scorers in the correct position wins, once every flag and the scorer count are
        // tied.
        if(this.hitOrder > opponent.hitOrder)
        {
            return -1;
        }
        if(this.hitOrder < opponent.hitOrder)
        {
            return 1;
        }
        // Only duel points of played predictions flagged as before the points order break ties
        // between two played predictions; an unflagged side counts as none. A side that used none
        // (0 or the -1 default) never wins on this rule.
        int myDuelPoints = this.beforePointsOrder ? this.duelPointsUsed : -1;
        int opponentDuelPoints = opponent.beforePointsOrder ? opponent.duelPointsUsed : -1;
        // Example: this side flagged with 3 points against an unflagged opponent (-1) gives -1. If
        // both sides are flagged with 0, neither condition holds, so the comparison falls through.
        if(this.played && opponent.played)
        {
            if(myDuelPoints > 0 && myDuelPoints > opponentDuelPoints)
            {
                return -1;
            }
            if(myDuelPoints < opponentDuelPoints && opponentDuelPoints > 0)
            {
                return 1;
            }
        }
        // After all hit rules tie, between two played predictions, one with a last-week category
        // score ranks above one without. Two without any score stay tied.
        if(this.played && opponent.played)
        {
            if(this.pointsOrder == null && opponent.pointsOrder != null)
            {
                return 1;
            }
            if(this.pointsOrder != null && opponent.pointsOrder == null)
            {
                return -1;
            }
            if(this.pointsOrder == null)
            {
                return 0;
            }
            // Example: 7.5 against 6.0 gives a difference of 1.5 and returns -1. If either side is
            // unplayed, both tie-breakers are skipped and the result is 0.
            double difference = this.pointsOrder - opponent.pointsOrder;
            if(difference > 0.0)
            {
                return -1;
            }
            if(difference < 0.0)
            {
                return 1;
            }
        }
        return 0;
    }

    public double getAveragePoints()
    {
        return averagePoints;
    }

    public void setAveragePoints(double averagePoints)
    {
        this.averagePoints = averagePoints;
    }

    public void setAveragePointsWeek(double averagePointsWeek)
    {
        this.averagePointsWeek = averagePointsWeek;
    }

    public void setAveragePointsOther(double averagePointsOther)
    {
        this.averagePointsOther = averagePointsOther;
    }

    public void setAveragePointsLastWeek(double averagePointsLastWeek)
    {
        this.averagePointsLastWeek = averagePointsLastWeek;
    }

    public void setAveragePointsFourWeeks(double averagePointsFourWeeks)
    {
        this.averagePointsFourWeeks = averagePointsFourWeeks;
    }

    public void setAveragePointsTotal(double averagePointsTotal)
    {
        this.averagePointsTotal = averagePointsTotal;
    }

    public boolean isHitScore()
    {
        return hitScore;
    }

    /**
     * true also sets the weaker full-time flags, because an exact score implies them. false leaves
     * those flags as they were.
     */
    public void setHitScore(boolean hitExact)
    {
        this.hitScore = hitExact;

        if(hitExact)
        {
            this.hit1x2 = true;
            this.hitDiff = true;
            this.hitGoalsWinner = true;
            this.hitGoalsTotal = true;
        }
    }

    public boolean isHit1x2()
    {
        return hit1x2;
    }

    public void setHit1x2(boolean hit1x2)
    {
        this.hit1x2 = hit1x2;
    }

    public boolean isHitDiff()
    {
        return hitDiff;
    }

    public void setHitDiff(boolean hitDiff)
    {
        this.hitDiff = hitDiff;
    }

    public boolean isHitGoalsWinnerHalf()
    {
        return hitGoalsWinnerHalf;
    }

    public void setHitGoalsWinnerHalf(boolean hitGoalsWinnerHalf)
    {
        this.hitGoalsWinnerHalf = hitGoalsWinnerHalf;
    }

    public boolean isHitGoalsWinner()
    {
        return hitGoalsWinner;
    }

    public void setHitGoalsWinner(boolean hitGoalsWinner)
    {
        this.hitGoalsWinner = hitGoalsWinner;
    }

    public boolean isHitGoalsTotal()
    {
        return hitGoalsTotal;
    }

    public void setHitGoalsTotal(boolean hitGoalsTotal)
    {
        this.hitGoalsTotal = hitGoalsTotal;
    }

    /**
     * true also sets every weaker half-time flag; false leaves them unchanged.
     */
    public void setHitScoreHalf(boolean hitExactHalf)
    {
        this.hitScoreHalf = hitExactHalf;
        if(hitExactHalf)
        {
            this.hit1x2Half = true;
            this.hitDiffHalf = true;
            this.hitGoalsWinnerHalf = true;
            this.hitGoalsTotalHalf = true;
        }
    }

    public boolean isHit1x2Half()
    {
        return hit1x2Half;
    }

    public void setHit1x2Half(boolean hit1x2Half)
    {
        this.hit1x2Half = hit1x2Half;
    }

    public boolean isHitDiffHalf()
    {
        return hitDiffHalf;
    }

    public void setHitDiffHalf(boolean hitDiffHalf)
    {
        this.hitDiffHalf = hitDiffHalf;
    }

    public boolean isHitGoalsTotalHalf()
    {
        return hitGoalsTotalHalf;
    }

    public void setHitGoalsTotalHalf(boolean hitGoalsTotalHalf)
    {
        this.hitGoalsTotalHalf = hitGoalsTotalHalf;
    }

    /*
    * Duel points
    * */

    public void addWin()
    {
        this.numWins++;
    }

    public void addDraw()
    {
        this.numDraws++;
    }

    /**
     * Appends a started entry (win 0), indexes it and counts it. Unlike addStartedWithNick, it
     * does not check whether the id already exists.
     */
    public void addStartedById(String duelId)
    {
        this.numStarted++;

        JSONObject duel = new JSONObject();
        try
        {
            duel.put("win", 0);
            duel.put("id", duelId);
        }
        catch(JSONException ignored){}
        if(android.os.Build.VERSION.SDK_INT >= 19)
        {
            // The length is read before the append, so it equals the new entry's index.
            duelIndexes.put(duelId, duelList.length());
        }
        else
        {
            duelObjects.put(duelId, duel);
        }
        duelList.put(duel);
    }

    /**
     * An id already indexed, or already stored below API 19, returns without counting or appending
     * anything.
     */
    public void addStartedWithNick(String duelId, String duelNick)
    {
        if(android.os.Build.VERSION.SDK_INT >= 19)
        {
            Integer position = duelIndexes.get(duelId);
            if(position != null)
            {
                //Already stored, return
                return;
            }
        }
        else
        {
            JSONObject posibleDuelJson = duelObjects.get(duelId);
            if(posibleDuelJson != null)
            {
                //Already stored, return
                return;
            }
        }

        this.numStarted++;
        JSONObject duel = new JSONObject();
        try
        {
            duel.put("win", 0);
            duel.put("id", duelId);
            duel.put("nick", duelNick);
        }
        catch(JSONException ignored){}
        if(android.os.Build.VERSION.SDK_INT >= 19)
        {
            duelIndexes.put(duelId, duelList.length());
        }
        else
        {
            duelObjects.put(duelId, duel);
        }

        duelList.put(duel);
    }

    /**
     * On API 19+, removes the open entry for this id, moves the stored indexes of later open
     * entries down by one, drops the id, and appends a win entry at the end. Example: [start a,
     * start b] followed by a win for a gives [start b, win a], with b now at 0. Below API 19, a
     * known entry becomes a win in place and nothing is appended; an unknown id gets a new entry.
     * numWins rises in every case.
     */
    public void addWinById(String duelId)
    {
        this.numWins++;
        JSONObject duel = new JSONObject();
        try
        {
            duel.put("win", 1);
            duel.put("id", duelId);
        }
        catch(JSONException ignored){}

        boolean done = false;
        if(android.os.Build.VERSION.SDK_INT >= 19)
        {
            Integer position = duelIndexes.get(duelId);
            if(position != null && position >= 0 && position < duelList.length())
            {
                //Remove the position
                duelList.remove(position);
                for(int i = position; i < duelList.length(); ++i)
                {
                    try
                    {
                        JSONObject nextDuel = (JSONObject)duelList.get(i);
                        // Only open entries (win 0) are re-indexed; finished entries are not
                        // looked up by position here.
                        if(nextDuel.getInt("win") == 0)
                        {
                            duelIndexes.put(nextDuel.getString("id"), i);
                        }
                    }
                    catch(JSONException ignored){}
                }
            }
            duelIndexes.remove(duelId);
        }
        else
        {
            JSONObject posibleDuelJson = duelObjects.get(duelId);
            if(posibleDuelJson != null)
            {
                try
                {
                    posibleDuelJson.put("win", 1);
                    done = true;
                }
                catch(JSONException ignored){}
            }
            else
            {
                duelObjects.remove(duelId);
            }
        }
        if(!done)
        {
            duelList.put(duel);
        }
    }

    /**
     * Same flow as addWinById, adding the nick to any newly appended entry. An entry updated in
     * place below API 19 keeps whatever nick it already had.
     */
    public void addWinWithNick(String duelId, String duelNick)
    {
        this.numWins++;
        JSONObject duel = new JSONObject();
        try
        {
            duel.put("win", 1);
            duel.put("id", duelId);
            duel.put("nick", duelNick);
        }
        catch(JSONException ignored){}

        boolean done = false;
        if(android.os.Build.VERSION.SDK_INT >= 19)
        {
            Integer position = duelIndexes.get(duelId);
            if(position != null && position >= 0 && position < duelList.length())
            {
                //Remove the position
                duelList.remove(position);

                for(int i = position; i < duelList.length(); ++i)
                {
                    try
                    {
                        Log.e("Duels", "Updating positions");
                        JSONObject nextDuel = (JSONObject)duelList.get(i);
                        String nextDuelId = nextDuel.getString("id");
                        if(nextDuel.getInt("win") == 0)
                        {
                            duelIndexes.put(nextDuelId, i);
                        }
                        Log.e("Duels", "Put " + nextDuelId + " in position " + i);
                    }
                    catch(JSONException ignored){}
                }
            }
            duelIndexes.remove(duelId);
        }
        else
        {
            JSONObject posibleDuelJson = duelObjects.get(duelId);
            if(posibleDuelJson != null)
            {
                try
                {
                    posibleDuelJson.put("win", 1);
                    done = true;
                }
                catch(JSONException ignored){}
            }
            else
            {
                duelObjects.remove(duelId);
            }
        }
        if(!done)
        {
            duelList.put(duel);
        }
    }

    /**
     * Same flow as addWinById, with win value 2 and numDraws incremented instead.
     */
    public void addDrawById(String duelId)
    {
        this.numDraws++;
        JSONObject duel = new JSONObject();
        try
        {
            duel.put("win", 2);
            duel.put("id", duelId);
        }
        catch(JSONException ignored){}

        boolean done = false;
        if(android.os.Build.VERSION.SDK_INT >= 19)
        {
            Integer position = duelIndexes.get(duelId);
            if(position != null && position >= 0 && position < duelList.length())
            {
                //Remove the position
                duelList.remove(position);
                for(int i = position; i < duelList.length(); ++i)
                {
                    try
                    {
                        JSONObject nextDuel = (JSONObject)duelList.get(i);
                        if(nextDuel.getInt("win") == 0)
                        {
                            duelIndexes.put(nextDuel.getString("id"), i);
                        }
                    }
                    catch(JSONException ignored){}
                }
            }
            duelIndexes.remove(duelId);
        }
        else
        {
            JSONObject posibleDuelJson = duelObjects.get(duelId);
            if(posibleDuelJson != null)
            {
                try
                {
                    posibleDuelJson.put("win", 2);
                    done = true;
                }
                catch(JSONException ignored){}
            }
            else
            {
                duelObjects.remove(duelId);
            }
        }
        if(!done)
        {
            duelList.put(duel);
        }
    }

    /**
     * Same flow as addDrawById, adding the nick to any newly appended entry.
     */
    public void addDrawWithNick(String duelId, String duelNick)
    {
        this.numDraws++;
        JSONObject duel = new JSONObject();
        try
        {
            duel.put("win", 2);
            duel.put("id", duelId);
            duel.put("nick", duelNick);
        }
        catch(JSONException ignored){}

        boolean done = false;
        if(android.os.Build.VERSION.SDK_INT >= 19)
        {
            Integer position = duelIndexes.get(duelId);
            if(position != null && position >= 0 && position < duelList.length())
            {
                //Remove the position
                duelList.remove(position);
                for(int i = position; i < duelList.length(); ++i)
                {
                    try
                    {
                        Log.e("Duels", "Updating positions");
                        JSONObject nextDuel = (JSONObject)duelList.get(i);
                        String nextDuelId = nextDuel.getString("id");
                        if(nextDuel.getInt("win") == 0)
                        {
                            duelIndexes.put(nextDuelId, i);
                        }
                        Log.e("Duels", "Put " + nextDuelId + " in position " + i);
                    }
                    catch(JSONException ignored){}
                }
            }
            duelIndexes.remove(duelId);
        }
        else
        {
            JSONObject posibleDuelJson = duelObjects.get(duelId);
            if(posibleDuelJson != null)
            {
                try
                {
                    posibleDuelJson.put("win", 2);
                    done = true;
                }
                catch(JSONException ignored){}
            }
            else
            {
                duelObjects.remove(duelId);
            }
        }
        if(!done)
        {
            duelList.put(duel);
        }
    }

    /**
     * Same flow as addWinById, with win value -1 and numLoses incremented, except that every later
     * entry is re-indexed after the removal, not only open ones.
     */
    public void addLossById(String duelId)
    {
        this.numLoses++;
        JSONObject duel = new JSONObject();
        try
        {
            duel.put("win", -1);
            duel.put("id", duelId);
        }
        catch(JSONException ignored){}

        boolean done = false;
        if(android.os.Build.VERSION.SDK_INT >= 19)
        {
            Integer position = duelIndexes.get(duelId);
            if(position != null && position >= 0 && position < duelList.length())
            {
                //Remove the position
                duelList.remove(position);
                for(int i = position; i < duelList.length(); ++i)
                {
                    try
                    {
                        Log.e("Duels", "Updating positions");
                        JSONObject nextDuel = (JSONObject)duelList.get(i);
                        String nextDuelId = nextDuel.getString("id");
                        duelIndexes.put(nextDuelId, i);
                        Log.e("Duels", "Put " + nextDuelId + " in position " + i);
                    }
                    catch(JSONException ignored){}
                }
            }
            duelIndexes.remove(duelId);
        }
        else
        {
            JSONObject posibleDuelJson = duelObjects.get(duelId);
            if(posibleDuelJson != null)
            {
                try
                {
                    posibleDuelJson.put("win", -1);
                    done = true;
                }
                catch(JSONException ignored){}
            }
            else
            {
                duelObjects.remove(duelId);
            }
        }
        if(!done)
        {
            duelList.put(duel);
        }
    }

    /**
     * Like addLossById, but the id stays indexed afterwards. On API 19+ it points to where the
     * loss entry is about to be appended; below API 19 an unknown id has its new loss entry stored
     * in duelObjects.
     */
    public void addLossWithNick(String duelId, String duelNick)
    {
        this.numLoses++;
        JSONObject duel = new JSONObject();
        try
        {
            duel.put("win", -1);
            duel.put("id", duelId);
            duel.put("nick", duelNick);
        }
        catch(JSONException ignored){}

        boolean done = false;
        if(android.os.Build.VERSION.SDK_INT >= 19)
        {
            Integer position = duelIndexes.get(duelId);
            if(position != null && position >= 0 && position < duelList.length())
            {
                //Remove the position
                duelList.remove(position);
                for(int i = position; i < duelList.length(); ++i)
                {
                    try
                    {
                        Log.e("Duels", "Updating positions");
                        JSONObject nextDuel = (JSONObject)duelList.get(i);
                        String nextDuelId = nextDuel.getString("id");
                        duelIndexes.put(nextDuelId, i);
                        Log.e("Duels", "Put " + nextDuelId + " in position " + i);
                    }
                    catch(JSONException ignored){}
                }
            }
            duelIndexes.remove(duelId);
            // Read before the final append, so this is the index the loss entry receives.
            duelIndexes.put(duelId, duelList.length());
        }
        else
        {
            JSONObject posibleDuelJson = duelObjects.get(duelId);
            if(posibleDuelJson != null)
            {
                try
                {
                    posibleDuelJson.put("win", -1);
                    done = true;
                }
                catch(JSONException ignored){}
            }
            else
            {
                duelObjects.remove(duelId);
                duelObjects.put(duelId, duel);
            }
        }
        if(!done)
        {
            duelList.put(duel);
        }
    }

    /**
     * Appends the incoming entries to this list without changing the win, draw or loss counters. A
     * started entry (win 0) is indexed at the position it is appended to. Any other entry, on API
     * 19+, removes this id's indexed entry, re-indexes every later entry, and is appended and
     * indexed at the end. Below API 19, a known id has its stored entry set to -1 and the incoming
     * entry is not appended, while an unknown id is stored and appended.
     */
    public void mergeDuels(JSONArray duelsToMerge)
    {
        int duelsToMergeLength = duelsToMerge.length();

        JSONObject duel;
        for(int i = 0; i < duelsToMergeLength; ++i)
        {
            try
            {
                // Items that are not objects are skipped. An entry missing "win" or "id" lands in
                // the catch with done false, so it is still appended but never indexed.
                duel = duelsToMerge.getJSONObject(i);
            }
            catch(JSONException e)
            {
                continue;
            }
            boolean done = false;

            try
            {
                int win = duel.getInt("win");
                String id = duel.getString("id");
                if(win == 0)
                {
                    //Started a duel
                    if(android.os.Build.VERSION.SDK_INT >= 19)
                    {
                        duelIndexes.put(id, duelList.length());
                    }
                    else
                    {
                        duelObjects.put(id, duel);
                    }
                }
                else
                {
                    //Finished a duel
                    if(android.os.Build.VERSION.SDK_INT >= 19)
                    {
                        Integer position = duelIndexes.get(id);
                        if(position != null && position >= 0 && position < duelList.length())
                        {
                            //Remove the position
                            duelList.remove(position);
                            for(int j = position; j < duelList.length(); ++j)
                            {
                                try
                                {
                                    Log.e("Duels", "Updating positions");
                                    JSONObject nextDuel = (JSONObject)duelList.get(j);
                                    String nextDuelId = nextDuel.getString("id");
                                    duelIndexes.put(nextDuelId, j);
                                    Log.e("Duels", "Put " + nextDuelId + " in position " + j);
                                }
                                catch(JSONException ignored){}
                            }
                        }
                        duelIndexes.remove(id);
                        duelIndexes.put(id, duelList.length());
                    }
                    else
                    {
                        JSONObject posibleDuelJson = duelObjects.get(id);
                        if(posibleDuelJson != null)
                        {
                            posibleDuelJson.put("win", -1);
                            //Done, go to the next one
                            done = true;
                        }
                        else
                        {
                            duelObjects.remove(id);
                            duelObjects.put(id, duel);
                        }
                    }
                }
            }
            catch(JSONException ignored)
            {
            }
            if(!done)
            {
                //Add the duel
                duelList.put(duel);
            }
        }
    }

    /**
     * Returns the internal array itself, so changes made through it bypass the duel index maps.
     */
    public JSONArray getDuelList()
    {
        return this.duelList;
    }

    /**
     * Half-time scores are written only when localScoreHalf is non-negative. Likes and troll flags
     * are written without their pending amounts. comments must be non-null, because the loop
     * dereferences it directly. A JSONException stops filling at the failing key and returns what
     * was written so far.
     */
    public JSONObject toJson()
    {
        JSONObject data = new JSONObject();

        try
        {
            data.put("id", id);
            data.put("inPorra", inPorra);
            data.put("nick", nick);
            data.put("avatar", avatar);
            data.put("localScore", localScore);
            data.put("visitorScore", visitorScore);
            if(localScoreHalf >= 0)
            {
                data.put("localScoreHalf", localScoreHalf);
                data.put("visitorScoreHalf", visitorScoreHalf);
            }
            data.put("language", language);
            data.put("numWinsStrategoal", numWins);
            data.put("numLosesStrategoal", numLoses);
            data.put("numStartedStrategoal", numStarted);
            data.put("numDrawsStrategoal", numDraws);
            data.put("changedDuringGame", changedDuringGame);
            data.put("playersScorers", this.playersScorers);
            // Example: likes 11 with one pending positive and no pending negative writes 10.
            data.put("likes", this.likes - positiveCommentLikes + negativeCommentLikes);
            JSONArray commentsList = new JSONArray();
            for(Comment comment : this.comments)
            {
                JSONObject commentItem = new JSONObject();
                commentItem.put("commentID", comment.getCommentId());
                commentItem.put("userID", comment.getUserId());
                commentItem.put("from", comment.getFrom());
                commentItem.put("like", comment.isLike());
                commentsList.put(commentItem);
            }
            data.put("likesList", commentsList);

            data.put("duelList", this.duelList);
            data.put("originalBet", this.originalBet);

            //Status
            data.put("trollFlag", this.trollPoints - this.trollsPending);
            data.put("isTroll", this.troll);
            data.put("hitScore", this.hitScore);
            data.put("hitDiff", this.hitDiff);
            data.put("hitGoalsWinner", this.hitGoalsWinner);
            data.put("hitGoalsTotal", this.hitGoalsTotal);
            data.put("hit1x2", this.hit1x2);

            data.put("hitScoreHalf", this.hitScoreHalf);
            data.put("hitDiffHalf", this.hitDiffHalf);
            data.put("hitGoalsWinnerHalf", this.hitGoalsWinnerHalf);
            data.put("hitGoalsTotalHalf", this.hitGoalsTotalHalf);
            data.put("hit1x2Half", this.hit1x2Half);

            data.put("hitPlayers", this.hitPlayers);
            data.put("hitOrder", this.hitOrder);
            data.put("usersWithThisScore", this.usersWithThisScore);
            data.put("usersWithThisScoreDifference", this.usersWithThisScoreDifference);
            data.put("usersWithThis1x2", this.usersWithThis1x2);
            data.put("usersWithThisGoalsWinner", this.usersWithThisGoalsWinner);
            data.put("usersWithThisGoalsTotal", this.usersWithThisGoalsTotal);

            data.put("group", this.group);

            data.put("hitCards", this.hitCards);
            data.put("yellowCards", this.yellowCards);
            data.put("redCards", this.redCards);
            data.put("duelPointsUsed", this.duelPointsUsed);
            data.put("pointsStats", this.pointsStatsJson);
            data.put("following", this.following);
            data.put("beforePointsOrderParticipant", this.beforePointsOrder);
            data.put("pointsOrder", this.pointsOrder);
        }
        catch(JSONException ignored){}

        return data;
    }

    public int getDuelPointsUsed()
    {
        return this.duelPointsUsed;
    }

    public void setDuelPointsUsed(int duelPointsUsed)
    {
        this.duelPointsUsed = duelPointsUsed;
    }

    public double getAveragePointsWeek()
    {
        return averagePointsWeek;
    }

    public double getAveragePointsLastWeek()
    {
        return averagePointsLastWeek;
    }

    public double getAveragePointsFourWeeks()
    {
        return averagePointsFourWeeks;
    }

    public double getAveragePointsTotal()
    {
        return averagePointsTotal;
    }

    /**
     * statType 0 returns last week, 1 returns four weeks, 2 returns 1.0 even when the stat is
     * missing, and any other value falls back to last week. A missing stat gives null for every
     * type except 2.
     */
    public Double getStatValue(int statType, String stat)
    {
        PointsSummary statPoints = this.periodStats.get(stat);
        if(statPoints == null)
        {
            if(statType == 2)
            {
                return 1.0;
            }
            return null;
        }
        if(statType == 0)
        {
            return statPoints.getPointsLastWeek();
        }
        else if(statType == 1)
        {
            return statPoints.getPointsFour();
        }
        else if(statType == 2)
        {
            return 1.0;
        }
        else
        {
            return statPoints.getPointsLastWeek();
        }
    }

    public HashMap<String, PointsSummary> getPeriodStats()
    {
        return this.periodStats;
    }

    /**
     * Kept separately from pointsOrder; loadPeriodStats does not set it, only setLastWeekPoints
     * does.
     */
    public Double getLastWeekPoints()
    {
        return this.lastWeekPoints;
    }

    public void setLastWeekPoints(Double lastWeekPoints)
    {
        this.lastWeekPoints = lastWeekPoints;
    }

    public void setPendingFlag(boolean pending)
    {
        this.pending = pending;
    }

    public boolean isPendingFlag()
    {
        return pending;
    }
}
