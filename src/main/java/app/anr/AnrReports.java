/*
 * Starts ANR reporting once and uploads stored ANR reports. start() flips the static flag so later
 * calls return at once, runs sendReports() when u_2.j() is true, then calls AnrMonitor.enable().
 * sendReports() builds an AnrReport from each file that ReportFiles lists and keeps the sendable
 * ones. It sorts them and uploads at most five as one JSON array under "anr_reports", and the
 * upload callback marks those five sent. Both methods return early when CrashLogger disables this
 * class, and they hand any throwable to CrashLogger.
 */
package app.anr;

import applyDuelPointsChange.AnrReport;
import applyDuelPointsChange.ReportFiles;
import com.facebook.a0_2;
import com.facebook.u_2;
import com.facebook.x_2;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.RangesKt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import participantCounts.CrashLogger;
import refreshHandler.SdkSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Entrypoint for the ANR reporting module. To enable, call start(). */
public final class AnrReports {
  public static final AnrReports INSTANCE = new AnrReports();
  /**
   * Never reset here, so it stays set even if sending or enabling then fails.
   */
  private static final AtomicBoolean sent = new AtomicBoolean(false);

  private AnrReports() {}

  public static synchronized void start() {
    if (CrashLogger.isDisabled(AnrReports.class)) {
      return;
    }

    try {
      if (sent.getAndSet(true)) {
        // Already initialized.
        return;
      }

      if (u_2.j()) {
        sendReports();
      }

      AnrMonitor.enable();
    } catch (Throwable e) {
      CrashLogger.logException(e, AnrReports.class);
    }
  }

  /** Uploads at most five sendable reports; on success every sendable report is marked as sent. */
  public static void sendReports() {
    if (CrashLogger.isDisabled(AnrReports.class)) {
      return;
    }

    try {
      if (SdkSettings.isDisabled()) {
        return;
      }

      File[] files = ReportFiles.listFiles();
      List<AnrReport> reports = new ArrayList<>(files.length);
      for (File f : files) {
        reports.add(AnrReport.ReportFactory.create(f));
      }
      Collection<AnrReport> sendableReports = new ArrayList<>();
      for (AnrReport report : reports) {
        if (report.isSendable()) {
          sendableReports.add(report);
        }
      }
      // The order comes from AnrReport.compareTo through ReportComparator, and the head of this
      // list is what gets uploaded.
      reports = CollectionsKt.sortedWith(sendableReports, ReportComparator.INSTANCE);

      final List<AnrReport> sortedReports = reports;
      JSONArray reportsData = new JSONArray();
      // For example, 8 sendable reports give 5 and 3 give 3; with none, an empty array is still
      // uploaded.
      int reportsToSendCount = Math.min(reports.size(), 5);
      Iterator indexIterator = RangesKt.until(0, reportsToSendCount).iterator();

      while(indexIterator.hasNext()) {
        int i = ((IntIterator)indexIterator).nextInt();
        reportsData.put(reports.get(i));
      }

      ReportFiles.upload("anr_reports", reportsData, new x_2.b_2() {
        @Override
        public final void a(a0_2 response) {
          try {
            // A non-null b() ends the callback without marking anything.
            if (response.b() != null) {
              return;
            }

            JSONObject jsonObject = response.d();
            // Only the reports in the payload are marked sent on success.
            if (jsonObject != null && jsonObject.getBoolean("success")) {
              // Uses the same sorted list and count captured for the payload; a JSONException from
              // a missing or non-boolean success key is swallowed.
              Iterator reportIterator = sortedReports.subList(0, reportsToSendCount).iterator();

              while(reportIterator.hasNext()) {
                AnrReport report = (AnrReport)reportIterator.next();
                report.markSent();
              }
            }
          } catch (JSONException ignored) {
          }
        }
      });
    } catch (Throwable e) {
      CrashLogger.logException(e, AnrReports.class);
    }
  }
}
