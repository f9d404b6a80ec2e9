/*
 * Orders PlayerStats for sorting by their last-week points alone.
 */
package ui.stats;

import app.model.PlayerStats;

import java.util.Comparator;

public class NameComparator implements Comparator<PlayerStats> {

    // Sorts by last week points, highest first
    @Override
    public int compare(PlayerStats lhs, PlayerStats rhs){
        // Null points sort after any real value and two nulls tie; the final branch swaps the
        // operands to get the descending order.
        if (rhs == null)
            return -1;
        else if (rhs.getLastWeekPoints() == null) {
            if (lhs.getLastWeekPoints() == null)
                return 0;
            else
                return -1;
        }
        else if (lhs.getLastWeekPoints() == null)
            return 1;
        else
            return rhs.getLastWeekPoints().compareTo(lhs.getLastWeekPoints());
    }
}
