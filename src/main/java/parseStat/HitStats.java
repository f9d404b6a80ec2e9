/*
 * Stats row for one league. Its only state is the code passed to the constructor; it binds to the
 * hit section of the card and returns no sort date.
 */
package parseStat;

import java.util.Date;

import ui.stats.StatsCardHolder;

/**
 * Hit stats of one league, identified by the league code IconResources understands.
 */
public class HitStats extends StatsItem {

    private String leagueCode;

    public HitStats(String leagueCode) {
        this.leagueCode = leagueCode;
    }

    @Override
    public void bind(StatsCardHolder holder) {
        // Always passes false and 0, like GroupStats.
        holder.bindHit(this, holder.isExpanded(), false, 0);
    }

    @Override
    public Date getSortDate() {
        // No date of its own; these rows are ordered by their counts only.
        return null;
    }

    public String getLeagueCode() {
        return leagueCode;
    }
}
