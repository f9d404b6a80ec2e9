/*
 * Orders AnrReport objects by their own compareTo; compare casts both arguments, so any other type
 * throws ClassCastException.
 */
package app.anr;

import applyDuelPointsChange.AnrReport;

import java.util.Comparator;

/**
 * <p>AnrReport comparator that delegates to the reports' own ordering.</p>
 */
final class ReportComparator<T> implements Comparator {
  public static final ReportComparator INSTANCE = new ReportComparator<>();

  public final int compareReports(AnrReport o1, AnrReport o2) {
    return o1.compareTo(o2);
  }

  @Override
  public int compare(Object first, Object second) {
    return compareReports((AnrReport)first, (AnrReport)second);
  }
}
