/*
 * Comparator that sorts MatchEvents by minute and puts negative minutes last; with a stable sort
 * such as Collections.sort, equal results keep their order.
 */
package events;

import java.util.Comparator;

/**
 * Orders timeline events by minute. The end marker has minute -1 and always goes last; events of
 * the same minute keep their order, so the start marker stays ahead of minute-0 events.
 */
public class EventComparator implements Comparator<MatchEvent> {

    @Override
    public int compare(MatchEvent first, MatchEvent second) {
        int a = first.getMinute();
        int b = second.getMinute();
        // All negative minutes compare equal and come after every other minute; for example,
        // minutes 5, -1 and 0 sort to 0, 5, -1.
        if (a < 0 && b < 0) {
            return 0;
        }
        if (a < 0) {
            return 1;
        }
        if (b < 0) {
            return -1;
        }
        return Integer.compare(a, b);
    }
}
