/*
 * Holds a user's group and points, both fixed at construction, plus one flag that can change.
 */
package parseStat;

/**
 * A user's result in one league for one week: the group (level) reached and the points made, if
 * any.
 */
public class PlayerStat {

    private int group;
    private Double points = null;
    /**
     * Starts true; only setPlayedThisWeek can clear it.
     */
    private boolean playedThisWeek = true;

    public PlayerStat(int group) {
        this.group = group;
    }

    /**
     * Points may be null here too, the same as with the one-argument constructor.
     */
    public PlayerStat(int group, Double points) {
        this.group = group;
        this.points = points;
    }

    public int getGroup() {
        return group;
    }

    public Double getPoints() {
        return points;
    }

    public boolean isPlayedThisWeek() {
        return playedThisWeek;
    }

    public void setPlayedThisWeek(boolean playedThisWeek) {
        this.playedThisWeek = playedThisWeek;
    }
}
