package app.errors;

import kotlin.text.Regex;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

final class ReportFileFilter implements FilenameFilter {

        public static final ReportFileFilter INSTANCE = new ReportFileFilter();

    @Override
    public final boolean accept(File dir, String name) {
                // Builds the pattern ^error_log_[0-9]+.json$ on every call and leaves the matching
                // to Regex.
                String pattern = String.format("^%s[0-9]+.json$", Arrays.copyOf(new Object[]{"error_log_"}, 1));
                return (new Regex(pattern)).matches(name);
        }
}
