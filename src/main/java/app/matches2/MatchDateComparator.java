/*
 * Comparator form of MatchItem's natural order, which lists the newest dates first.
 */
package app.matches2;

import java.util.Comparator;

public class MatchDateComparator implements Comparator<MatchItem> {

    @Override
    public int compare(MatchItem me, MatchItem other) {
        return me.compareTo(other);
    }
}
