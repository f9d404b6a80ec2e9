/*
 * Holds one team's hit counts with its name and league code, and binds itself to a StatsCardHolder
 * as a team card.
 */
package parseStat;

import java.util.Date;

import ui.stats.StatsCardHolder;

/**
 * Hit stats of the matches of one team; league is the league code its icon is looked up by.
 */
public class TeamStats extends StatsItem {

    private String teamName;
    private String league;

    public TeamStats(String teamName, String league) {
        this.teamName = teamName;
        this.league = league;
    }

    @Override
    public void bind(StatsCardHolder holder) {
        // Passes back the holder's own isExpanded value, so rebinding a card keeps it open or
        // closed as it was.
        holder.bindTeam(this, holder.isExpanded(), false, 0);
    }

    @Override
    public Date getSortDate() {
        // No date of its own; these rows are ordered by their counts only.
        return null;
    }

    public String getTeamName() {
        return teamName;
    }

    public String getLeague() {
        return league;
    }
}
