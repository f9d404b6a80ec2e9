/*
 * Orders RankedItem objects by delegating to RankedItem.compareByParam with a sort key and two
 * flags set in the constructor; nothing here inspects the items itself.
 */
package ui.stats;

import parseStat.RankedItem;

import java.util.Comparator;

public class ParamComparator implements Comparator<RankedItem> {

    private boolean reversed = false;
    private boolean flagOne = false;
    private boolean flagTwo = false;
    private int sortKey;

    public ParamComparator(int sortKey, boolean reversed, boolean flagOne, boolean flagTwo) {
        this.sortKey = sortKey;
        this.reversed = reversed;
        this.flagOne = flagOne;
        this.flagTwo = flagTwo;
    }

    @Override
    public int compare(RankedItem lhs, RankedItem rhs) {
        // With reversed set, rhs is compared against lhs, which inverts the order compareByParam
        // gives.
        if (this.reversed)
            return rhs.compareByParam(lhs, this.sortKey, this.flagOne, this.flagTwo);
        else
            return lhs.compareByParam(rhs, this.sortKey, this.flagOne, this.flagTwo);
    }
}
