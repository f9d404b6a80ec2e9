/*
 * Answers, per league id, what the user made in one week: getStat gives the points and getLevel
 * the group, both read from the PlayerStat map given to setStats. The label getters return the
 * display texts set for the week's start and end.
 */
package parseStat;

import java.util.Date;
import java.util.HashMap;

/**
 * One week of the tournament stats: the user's PlayerStat per league id, and the week's first and
 * last day.
 */
public class WeekStats {

    private HashMap<String, PlayerStat> stats = new HashMap<>();
    private Date startDate = null;
    private Date endDate = null;
    private String startLabel = "";
    private String endLabel = "";

    /**
     * Points made in the league that week; null when the league has no entry, no points, or was
     * not played that week.
     */
    public Double getStat(String leagueId) {
        PlayerStat ps = stats.get(leagueId);
        // A league that is in the map but was not played that week gives null, just like a missing
        // one.
        if (ps == null || !ps.isPlayedThisWeek())
            return null;
        return ps.getPoints();
    }

    /**
     * Zero-based group reached in the league that week; 0 when the league has no entry.
     */
    public int getLevel(String leagueId) {
        PlayerStat ps = stats.get(leagueId);
        // Unlike getStat, this ignores isPlayedThisWeek, so a stored group is returned even for a
        // week that was not played.
        if (ps == null)
            return 0;
        return ps.getGroup();
    }

    public void setStats(HashMap<String, PlayerStat> stats) {
        // A null map becomes an empty one, so getStat and getLevel never dereference null.
        this.stats = (stats == null) ? new HashMap<String, PlayerStat>() : stats;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setStartLabel(String startLabel) {
        this.startLabel = startLabel;
    }

    public void setEndLabel(String endLabel) {
        this.endLabel = endLabel;
    }

    public String getDate1() {
        return startLabel;
    }

    public String getDate2() {
        return endLabel;
    }
}
