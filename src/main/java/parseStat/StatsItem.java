/*
 * Keeps the per-level hit counts of one stats group and derives from them the bar total and the
 * value a ranking sorts by. Counts arrive through the setters, and merge adds another item's
 * counts. computeTotals must run after any setter change, because only merge recomputes total on
 * its own. getParamValue maps a numeric parameter onto one count and switches to the linked item
 * in previous when asked for the user's own figures. getSelfStats and getParent hand out that same
 * link.
 */
package parseStat;

/**
 * Hit counts of one group of matches (a week, a league or a team). Every level holds only the
 * matches whose best hit was that level, so the six counts add up to the games played. An item of
 * the global stats links to the user's own item for the same group through setPrevious.
 */
public abstract class StatsItem extends RankedItem {

    /**
     * Games played in the group; it can exceed the sum of the six levels, and then it becomes the
     * total.
     */
    private int games = 0;
    private int hitScore = 0;
    private int hitDiff = 0;
    private int hitGoalsWinner = 0;
    private int hitGoalsTotal = 0;
    private int only1x2 = 0;
    private int noHit = 0;
    /**
     * The 1x2 count as the server sends it, which may include the levels above it.
     */
    private int hit1x2 = 0;
    /**
     * Cached by computeTotals; it stays 0 until that runs, whatever the setters stored.
     */
    private int total = 0;
    /**
     * Linked item, null until setPrevious or a merge fills it.
     */
    private StatsItem previous = null;

    /**
     * The total is the sum of the six levels, or the games played when that is larger, so the
     * bars never overflow their weight sum.
     */
    public void computeTotals() {
        // Example: levels 3, 2, 1, 0, 4 and 5 sum to 15; with games 18 the total becomes 18, with
        // games 12 it stays 15. hit1x2 is left out, since it may already contain the higher
        // levels.
        total = hitScore + hitDiff + hitGoalsWinner + hitGoalsTotal + only1x2 + noHit;
        if (games > total)
            total = games;
    }

    /**
     * Adds the counts of another item of the same group to this one.
     */
    public void merge(StatsItem other) {
        // A null item leaves the counts and the total untouched.
        if (other == null)
            return;
        games += other.getGames();
        hitScore += other.getHitScore();
        hitDiff += other.getHitDiff();
        hitGoalsWinner += other.getHitGoalsWinner();
        hitGoalsTotal += other.getHitGoalsTotal();
        only1x2 += other.get1x2();
        noHit += other.getNoHit();
        hit1x2 += other.getHit1x2();
        // The first link found wins: an existing previous is kept, otherwise the other item's link
        // is taken, which may itself be null.
        if (previous == null)
            previous = other.getPrevious();
        // Recomputed here so a merged item is ready to draw without a separate computeTotals call.
        computeTotals();
    }

    @Override
    protected int getParamValue(int param, boolean global, boolean self) {
        StatsItem item = this;
        // Self picks the user's own numbers when this is a global item that has them.
        if (self && !global && previous != null)
            item = previous;
        // Parameters 1 to 6 select hitScore, hitDiff, hitGoalsWinner, hitGoalsTotal, only1x2 and
        // noHit in that order; any other value, 0 or 7 included, falls to games.
        switch (param) {
            case 1:
                return item.getHitScore();
            case 2:
                return item.getHitDiff();
            case 3:
                return item.getHitGoalsWinner();
            case 4:
                return item.getHitGoalsTotal();
            case 5:
                return item.get1x2();
            case 6:
                return item.getNoHit();
            default:
                return item.getGames();
        }
    }

    public int getGames() {
        return games;
    }

    public void setGames(int games) {
        this.games = games;
    }

    public int getHitScore() {
        return hitScore;
    }

    public void setHitScore(int hitScore) {
        this.hitScore = hitScore;
    }

    public int getHitDiff() {
        return hitDiff;
    }

    public void setHitDiff(int hitDiff) {
        this.hitDiff = hitDiff;
    }

    public int getHitGoalsWinner() {
        return hitGoalsWinner;
    }

    public void setHitGoalsWinner(int hitGoalsWinner) {
        this.hitGoalsWinner = hitGoalsWinner;
    }

    public int getHitGoalsTotal() {
        return hitGoalsTotal;
    }

    public void setHitGoalsTotal(int hitGoalsTotal) {
        this.hitGoalsTotal = hitGoalsTotal;
    }

    public int get1x2() {
        return only1x2;
    }

    public void set1x2(int only1x2) {
        this.only1x2 = only1x2;
    }

    public int getNoHit() {
        return noHit;
    }

    public void setNoHit(int noHit) {
        this.noHit = noHit;
    }

    public int getHit1x2() {
        return hit1x2;
    }

    public void setHit1x2(int hit1x2) {
        this.hit1x2 = hit1x2;
    }

    public int getTotal() {
        return total;
    }

    // Counts by bar segment, as the adapters name them.
    public int getNoHitCount() {
        return noHit;
    }

    public int getHit1x2Count() {
        return only1x2;
    }

    public int getGoalsTotalCount() {
        return hitGoalsTotal;
    }

    public int getGoalsWinnerCount() {
        return hitGoalsWinner;
    }

    public int getHitDiffCount() {
        return hitDiff;
    }

    public int getDiffCount() {
        return hitDiff;
    }

    public int getHitScoreCount() {
        return hitScore;
    }

    public int getScoreCount() {
        return hitScore;
    }

    public StatsItem getPrevious() {
        return previous;
    }

    /**
     * Links a global item to the user's own item of the same group (null when the user has none).
     */
    public void setPrevious(StatsItem previous) {
        this.previous = previous;
    }

    /**
     * The user's own stats shown beside this item's bar.
     */
    public StatsItem getSelfStats() {
        // Same link as getPrevious and getParent, so null whenever no own item was linked.
        return previous;
    }

    /**
     * The group whose details open with this item: the user's own item, or null when only the
     * global numbers exist.
     */
    public StatsItem getParent() {
        return previous;
    }
}
