/*
 * Collects one user's prizes and their summed amount for the prizes top. Sorting entries uses
 * compareTo on that sum, and getPrizes turns the prizes into one JSON string built from each
 * RankingEntry's toJson.
 */
package parseStat;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * A user of the prizes top: the sum of the prizes won in the week and the prizes themselves.
 * The natural order puts the larger totals first.
 */
public class TopRankingEntry implements Comparable<TopRankingEntry> {

    private String userId;
    private String nick;
    /**
     * Boxed so that setTotalPrize can store null; getTotalPrize then reads it as 0.
     */
    private Double totalPrize = 0d;
    /**
     * Zero-based place in the top, shared on ties; -1 until it is set.
     */
    private int position = -1;
    private ArrayList<RankingEntry> prizes = new ArrayList<>();

    @Override
    public int compareTo(TopRankingEntry another) {
        // The arguments are swapped against the usual order, so the larger total sorts first:
        // totals 5.0 and 12.5 give 12.5, then 5.0.
        return Double.compare(another.getTotalPrize(), getTotalPrize());
    }

    /**
     * Each prize is kept once, even when the user won it several times.
     */
    public void addPrize(RankingEntry entry) {
        // Duplicates are judged by RankingEntry's equals through contains, a linear scan for each
        // added prize.
        if (!prizes.contains(entry))
            prizes.add(entry);
    }

    /**
     * The prizes as a JSON array string, so they can travel in an Intent extra.
     */
    public String getPrizes() {
        // An entry with no prizes gives "[]".
        JSONArray array = new JSONArray();
        for (RankingEntry entry : prizes)
            array.put(entry.toJson());
        return array.toString();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public double getTotalPrize() {
        return (totalPrize == null) ? 0 : totalPrize;
    }

    public void setTotalPrize(Double totalPrize) {
        this.totalPrize = totalPrize;
    }

    public double getPrize() {
        return getTotalPrize();
    }

    public int getRealPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
