/*
 * Collects saved error reports from the report directory and uploads them, deleting the sent ones
 * once the response reports success. listReportFiles keeps only names accepted by
 * ReportFileFilter. uploadReports loads each file as an ErrorReport and keeps the valid ones. It
 * passes that list with ReportComparator to n9.i_2.l and sends at most the first 1000 under
 * "error_reports" through ReportFiles.sendReports. writeReport saves a new report built from a
 * stack trace text, and every method is static on the single private-constructed INSTANCE.
 */
package app.errors;

import com.facebook.a0_2;
import com.facebook.u_2;
import com.facebook.x_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import app.settings.SdkSettings;

import app.reports.ReportFiles;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Funcionalidad para dar soporte a la carga de errores de la aplicación en el servidor.
 */
public final class ErrorReporter {

        public static final ErrorReporter INSTANCE = new ErrorReporter();

        private ErrorReporter() {}

        public static final void sendIfEnabled() {
                // Uploads only when u_2.j() returns true.
                if (u_2.j())
                    uploadReports();
        }

        /**
         * Devuelve todos los ficheros en el directorio de reportes que incluyan el prefijo
         * correcto.
         */
        public static final File[] listReportFiles() {
                File reportDir = ReportFiles.getReportDir();
                // A missing report directory gives an empty array instead of null, so the upload
                // loop has nothing to read.
                File[] validReports = reportDir != null ?
                        reportDir.listFiles(ReportFileFilter.INSTANCE) : new File[0];
                return validReports;
        }

        /**
         * Crea un reporte de error a partir del texto dado; cualquier fallo se ignora.
         */
        public static final void writeReport(String stackTrace) {

                try {
                        new ErrorReport(stackTrace).save();
                } catch (Exception ex) {
                }
        }

        public static final void uploadReports() {
                // Nothing is read or sent while SdkSettings reports restricted mode.
                if (SdkSettings.isRestricted())
                        return;

                File[] reportFiles = listReportFiles();
                ArrayList reports = new ArrayList();
                File[] files = reportFiles;
                int count = reportFiles.length;

                for(int index = 0; index < count; ++index) {
                        File file = files[index];
                        ErrorReport report = new ErrorReport(file);
                        if (report.isValid()) {
                                reports.add(report);
                        }
                }

                n9.i_2.l(reports, ReportComparator.INSTANCE);
                JSONArray reportArray = new JSONArray();

                // Caps the upload at 1000 reports. The callback deletes the same leading part of
                // the list, so reports past the cap stay on disk for a later upload.
                for(int i = 0; i < reports.size() && i < 1000; ++i) {
                        reportArray.put(reports.get(i));
                }

                ReportFiles.sendReports("error_reports", reportArray, new x_2.b_2() {
                        @Override
                        public final void a(a0_2 response) {
                                try {
                                        if (response.b() == null) {
                                                JSONObject jsonObject = response.d();
                                                // Deletion needs response.b() to be null and a
                                                // success value of true. A missing or non-boolean
                                                // success throws JSONException, which is caught, so
                                                // no file is deleted.
                                                if (jsonObject != null && jsonObject.getBoolean("success")) {
                                                        Iterator report = reports.subList(0, Math.min(reports.size(), 1000)).iterator();

                                                        while(report.hasNext()) {
                                                                ErrorReport report1 = (ErrorReport)report.next();
                                                                report1.delete();
                                                        }
                                                }
                                        }
                                } catch (JSONException e) {
                                }
                        }
                });
        }

}
