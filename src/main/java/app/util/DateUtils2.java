package app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers shared by the screens and AppDatabase.
 */
public class DateUtils2 {

    /** The format AppDatabase stores dates in and parses them back with. */
    private static final String STORED_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * The date in the stored format with its milliseconds set to zero.
     */
    public static String truncateMillis(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.MILLISECOND, 0);
        return new SimpleDateFormat(STORED_FORMAT, Locale.US).format(cal.getTime());
    }
}
