/*
 * Stats row for one week. The start date serves as both the sort date and the match date, and the
 * two labels reach the card through getDate1 and getDate2. bind always passes false and 0 to
 * bindGroup.
 */
package parseStat;

import java.util.Date;

import ui.stats.StatsCardHolder;

/**
 * Hit stats of one week, from its first day to its last day at 23:59:59.
 */
public class GroupStats extends StatsItem {

    /**
     * Null until set, in which case RankedItem sorts the row last by date.
     */
    private Date startDate = null;
    private Date endDate = null;
    private String startLabel = "";
    private String endLabel = "";

    @Override
    public void bind(StatsCardHolder holder) {
        holder.bindGroup(this, holder.isExpanded(), false, 0);
    }

    @Override
    public Date getSortDate() {
        return startDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getStartLabel() {
        return startLabel;
    }

    public void setStartLabel(String startLabel) {
        this.startLabel = startLabel;
    }

    public String getEndLabel() {
        return endLabel;
    }

    public void setEndLabel(String endLabel) {
        this.endLabel = endLabel;
    }

    /**
     * The date the week's matches start, used to tell a coming week from a played one.
     */
    public Date getMatchDate() {
        return startDate;
    }

    /**
     * getDate1 and getDate2 return the same labels as getStartLabel and getEndLabel.
     */
    public String getDate1() {
        return startLabel;
    }

    public String getDate2() {
        return endLabel;
    }
}
