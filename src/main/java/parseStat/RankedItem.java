/*
 * Abstract row type that holds the ordering rule for the stats list. compareByParam first compares
 * the subclass values from getParamValue, highest first, then falls back to getSortDate with newer
 * dates first and null dates last. Two rows with no values and no dates compare equal.
 */
package parseStat;

import java.util.Date;

import ui.stats.StatsCardHolder;

/**
 * Base of every row shown by StatsAdapter. Each subclass binds itself into a StatsCardHolder, and
 * ParamComparator orders the rows through compareByParam.
 */
public abstract class RankedItem {

    /**
     * Binds this item into the card; each subclass picks the section of the card it fills.
     */
    public abstract void bind(StatsCardHolder holder);

    /**
     * Date the rows are ordered by when the sort parameter is 0. Null dates go last.
     */
    public abstract Date getSortDate();

    /**
     * Value compared for a sort parameter above 0. global and self pick whose numbers are used
     * when the item holds both. Items without such values return 0, so only the date orders them.
     */
    protected int getParamValue(int param, boolean global, boolean self) {
        return 0;
    }

    /**
     * Parameter 0 (ScoringRule.Miscellaneous) puts newer items first. Any other parameter puts
     * larger values first and falls back to the date on ties.
     */
    public int compareByParam(RankedItem other, int param, boolean global, boolean self) {
        if (param != 0) {
            int value = getParamValue(param, global, self);
            int otherValue = other.getParamValue(param, global, self);
            if (value != otherValue) {
                // For example, values 7 and 3 give -1, putting the row with 7 first.
                return (value > otherValue) ? -1 : 1;
            }
        }
        Date date = getSortDate();
        Date otherDate = other.getSortDate();
        // A null date sorts after any real date, and two nulls tie.
        if (date == null && otherDate == null)
            return 0;
        if (date == null)
            return 1;
        if (otherDate == null)
            return -1;
        // The receiver and argument are swapped, so a later date sorts earlier.
        return otherDate.compareTo(date);
    }
}
