/*
 * Stats row for one opponent. Its counts feed compareByParam through getParamValue, and its
 * last-duel date is used when rows are sorted by date. computeTotals derives the percentages that
 * the card reads. Labels default to empty strings and counts to 0. computeTotals must run after
 * the counts are set, because the percentages are stored rather than worked out when read.
 */
package parseStat;

import java.util.Date;

import ui.stats.StatsCardHolder;

/**
 * Duel record of the user against one opponent: wins, losses, the result of the last duel and
 * when it was played.
 */
public class DuelStat extends RankedItem {

    private String id;
    private String name;
    private String hour = "";
    private String day = "";
    private Date lastDuel = null;
    private int numWins = 0;
    private int numLoses = 0;
    /**
     * 1 when the last duel was won, -1 when it was lost, 0 when unknown.
     */
    private int lastWin = 0;
    private double winPercentage = 0;
    private double losePercentage = 0;

    /**
     * Percentages of wins and losses over all duels; both stay 0 with no duels.
     */
    public void computeTotals() {
        // For example, 3 wins and 1 loss give 75.0 and 25.0; the 100d literal keeps the division
        // in double.
        int total = numWins + numLoses;
        if (total > 0) {
            winPercentage = numWins * 100d / total;
            losePercentage = numLoses * 100d / total;
        } else {
            winPercentage = 0;
            losePercentage = 0;
        }
    }

    /**
     * Expanded cards show percentages, the others the counts.
     */
    @Override
    public void bind(StatsCardHolder holder) {
        // The card's expanded state is passed along, so the same object renders either way.
        holder.bindDuel(this, holder.isExpanded());
    }

    @Override
    public Date getSortDate() {
        return lastDuel;
    }

    @Override
    protected int getParamValue(int param, boolean global, boolean self) {
        // Parameter 1 ranks by wins, 2 by losses and any other by total duels; global and self are
        // ignored.
        switch (param) {
            case 1:
                return numWins;
            case 2:
                return numLoses;
            default:
                return numWins + numLoses;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNick() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHours() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    /**
     * Day label of the last duel, never null; empty when the date is unknown.
     */
    public String getDate() {
        return day;
    }

    public void setDay(String day) {
        // Null becomes empty, so getDate never returns null.
        this.day = (day == null) ? "" : day;
    }

    public void setLastDuel(Date lastDuel) {
        // When this is never set, getSortDate returns null and RankedItem puts the row last when
        // sorting by date.
        this.lastDuel = lastDuel;
    }

    public int getNumWins() {
        return numWins;
    }

    public void setNumWins(int numWins) {
        this.numWins = numWins;
    }

    public int getNumLoses() {
        return numLoses;
    }

    public void setNumLoses(int numLoses) {
        this.numLoses = numLoses;
    }

    public int getLastDuelResult() {
        return lastWin;
    }

    public void setLastWin(int lastWin) {
        this.lastWin = lastWin;
    }

    public double getWinPercentage() {
        return winPercentage;
    }

    public double getLosePercentage() {
        return losePercentage;
    }
}
