/*
 * Orders HistoryEntry values by their own compareTo, so sorting with it matches their natural
 * order.
 */
package game.duel;

import java.util.Comparator;

import app.model2.HistoryEntry;

public class PieceComparator implements Comparator<HistoryEntry> {

    @Override
    public int compare(HistoryEntry first, HistoryEntry second) {
        return first.compareTo(second);
    }
}
