/*
 * Adapts ErrorReport's own compareTo to the raw Comparator interface; ErrorReporter passes
 * INSTANCE with its report list to n9.i_2.l.
 */
package app.errors;

import java.util.Comparator;

final class ReportComparator<T> implements Comparator {

    public static final ReportComparator INSTANCE = new ReportComparator();

        public final int compareReports(ErrorReport o1, ErrorReport o2) {
                return o1.compareTo(o2);
        }

        @Override
        public int compare(Object o1, Object o2) {
                return this.compareReports((ErrorReport)o1, (ErrorReport)o2);
        }
}
