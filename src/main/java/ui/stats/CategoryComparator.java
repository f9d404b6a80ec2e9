/*
 * Sorts PlayerStats by one statistic, handing each comparison to PlayerStats.compareStat with the
 * category, rank and flag fixed at construction; when reversed is true the operands are swapped,
 * which inverts the order.
 */
package ui.stats;

import app.model.PlayerStats;

import java.util.Comparator;

public class CategoryComparator implements Comparator<PlayerStats> {
    private int rank = 0;
    private String category = "category";
    private boolean flagOne = false;
    private boolean reversed = false;

    public CategoryComparator(String category, int rank, boolean flagOne){
        this.category = category;
        this.flagOne = flagOne;
        this.rank = rank;
    }

    @Override
    public int compare(PlayerStats lhs, PlayerStats rhs){
        if (this.reversed) {
            if (lhs == null)
                return 1;
            else
                return rhs.compareStat(lhs, this.category, this.rank, this.flagOne);
        }
        else {
            // A null right-hand item sorts after the left one.
            if (rhs == null)
                return -1;
            else
                return lhs.compareStat(rhs, this.category, this.rank, this.flagOne);
        }
    }
}
