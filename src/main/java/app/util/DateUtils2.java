/*
 * Parses date text from the server, from local storage and in ISO 8601 form; formats Dates for
 * labels; does local calendar arithmetic for days, weeks and seasons; and answers the rule-change
 * date checks. Every parser goes through one strict, whole-text helper and tries its formats in a
 * fixed order, keeping the first that matches. Formatting and arithmetic use the device's default
 * time zone through Calendar.getInstance, and a new SimpleDateFormat is made on each call, so no
 * formatter is shared between threads. The only persistent state is one default SharedPreferences
 * string holding a day key.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.zalbetec.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers shared by the screens and AppDatabase.
 */
public class DateUtils2 {

    /** The format AppDatabase stores dates in and parses them back with. */
    private static final String STORED_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /** The server's dates are written in the stored format; this is the same without milliseconds. */
    private static final String SERVER_FORMAT_NO_MILLIS = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /** The form Date.toString() writes, kept for locally sent chat messages. */
    private static final String DATE_TO_STRING_FORMAT = "EEE MMM dd HH:mm:ss z yyyy";

    /** ISO 8601 forms tried in order by parseIsoDate. 'X' reads "Z" as UTC or an offset like "+02:00". */
    private static final String[] ISO_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd"
    };

    /** Preference holding the day ("yyyyMMdd") on which the server said no porra leaves remain. */
    private static final String ABANDONS_SHOWN_KEY = "abandonsShownDay";

    /**
     * Matches from this date on show the tokens won for an exact score. Earlier porras gave no
     * tokens, so their rows hide the tokens block.
     */
    private static final Date TOKENS_START = localDate(2021, Calendar.AUGUST, 1);

    /**
     * The date in the stored format with its milliseconds set to zero.
     */
    public static String truncateMillis(Date date) {
        // The Calendar is in the default zone, and setTime dereferences the date, so the date must
        // not be null.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.MILLISECOND, 0);
        // No zone is set on the formatter, so the text holds local time followed by a literal Z;
        // Locale.US keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat(STORED_FORMAT, Locale.US).format(cal.getTime());
    }

    // region Parsing

    /**
     * Parses a server date such as "2021-03-05T18:30:00.000Z" as device-local time, the way
     * AppDatabase reads back what it stored (the 'Z' is taken as a literal). A missing
     * millisecond part is accepted too. Returns null for null, empty or unparseable text.
     */
    public static Date parseDate(String date) {
        // Because parsing needs the whole text, "2021-03-05T18:30:00Z" fails this first form at
        // the missing milliseconds and is accepted by the second.
        Date parsed = parse(date, STORED_FORMAT, null);
        if (parsed == null) parsed = parse(date, SERVER_FORMAT_NO_MILLIS, null);
        return parsed;
    }

    /**
     * Same formats as parseDate, but the time is read as UTC, so "18:30:00.000Z" is 18:30 UTC.
     * Returns null when the text does not parse.
     */
    public static Date parseUtc(String date) {
        // Only the interpretation differs from parseDate: the same text becomes an instant some
        // hours apart from it, unless the device is on UTC.
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Date parsed = parse(date, STORED_FORMAT, utc);
        if (parsed == null) parsed = parse(date, SERVER_FORMAT_NO_MILLIS, utc);
        return parsed;
    }

    /**
     * Parses a date sent by the chat server: the stored format read as UTC, or else the
     * Date.toString() form ("Fri Mar 05 18:30:00 UTC 2021"). Returns null if neither fits.
     */
    public static Date parseServerDate(String date) {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Date parsed = parse(date, STORED_FORMAT, utc);
        if (parsed == null) {
            // The helper already returns null for null input, but the fallback parse below would
            // throw on null, so null is checked again here.
            if (date == null) return null;
            try {
                // Locale.ENGLISH is needed because the weekday and month names in this form are
                // English. Unlike the helper, this call is not made strict and does not require
                // the whole text to match.
                SimpleDateFormat f = new SimpleDateFormat(DATE_TO_STRING_FORMAT, Locale.ENGLISH);
                f.setTimeZone(utc);
                parsed = f.parse(date);
            } catch (ParseException e) {
                parsed = null;
            }
        }
        return parsed;
    }

    /**
     * Parses an ISO 8601 date. A zone designator ("Z" or "+02:00") is honoured; text without one
     * is read as local time, and a plain "yyyy-MM-dd" gives local midnight. Returns null when no
     * form fits.
     */
    public static Date parseIsoDate(String date) {
        // Each form is tried in turn: "2021-03-05T18:30:00+02:00" fails the first form, which
        // needs milliseconds, and matches the second.
        for (String format : ISO_FORMATS) {
            Date parsed = parse(date, format, null);
            if (parsed != null) return parsed;
        }
        return null;
    }

    // Whole-text parse: trailing characters make the attempt fail, so a shorter format cannot
    // match a longer string by its prefix.
    private static Date parse(String date, String format, TimeZone zone) {
        if (date == null) return null;
        // Surrounding whitespace is trimmed, and blank text is then rejected like null.
        String text = date.trim();
        if (text.length() == 0) return null;
        SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
        // Strict mode rejects out-of-range fields such as month 13 instead of rolling them into
        // the next year.
        f.setLenient(false);
        // Without a zone the default one applies; a quoted 'Z' is only a literal and carries no
        // zone.
        if (zone != null) f.setTimeZone(zone);
        java.text.ParsePosition position = new java.text.ParsePosition(0);
        Date parsed = f.parse(text, position);
        // The ParsePosition form returns null instead of throwing. The index check rejects partial
        // matches: "2021-03-05T18:30:00Z" parsed with "yyyy-MM-dd" stops at index 10 of 20 and is
        // refused.
        if (parsed == null || position.getIndex() != text.length()) return null;
        return parsed;
    }

    // Any of the accepted forms: the server's, then ISO 8601.
    private static Date parseAny(String date) {
        // The server's forms come first, so stored dates keep their local-time reading before ISO
        // zone handling is tried.
        Date parsed = parseDate(date);
        if (parsed == null) parsed = parseIsoDate(date);
        return parsed;
    }

    // endregion

    // region Formatting

    /**
     * The time of day, "18:30", or "6:30 PM" when the device uses the 12-hour clock. A null
     * context uses the 24-hour form. A null date gives "".
     */
    public static String formatTime(Context context, Date date) {
        if (date == null) return "";
        // Without a context the device's clock setting cannot be read, so the 24-hour form is
        // used.
        boolean twentyFour = context == null || DateFormat.is24HourFormat(context);
        String pattern = twentyFour ? "HH:mm" : "h:mm a";
        // The default locale gives the AM/PM marker in the device language.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Day and month as digits, "05/03". A null date gives "".
     */
    public static String formatDayMonth(Date date) {
        if (date == null) return "";
        // A fixed locale keeps the output to digits and a slash.
        return new SimpleDateFormat("dd/MM", Locale.US).format(date);
    }

    /**
     * Day and month name in the device language, "5 March", for dates within the current year.
     */
    public static String formatDayMonth(Context context, Date date) {
        if (date == null) return "";
        // The month name follows the device language; the context is not used.
        return new SimpleDateFormat("d MMMM", Locale.getDefault()).format(date);
    }

    /**
     * Day and abbreviated month, "5 Mar".
     */
    public static String formatDayMonthShort(Context context, Date date) {
        if (date == null) return "";
        // "MMM" gives the locale's abbreviated month name.
        return new SimpleDateFormat("d MMM", Locale.getDefault()).format(date);
    }

    /**
     * Day, month name and year, "5 March 2020".
     */
    public static String formatFullDate(Context context, Date date) {
        if (date == null) return "";
        return new SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(date);
    }

    /**
     * Date and time for "last updated" labels, "05/03/2021 18:30". A null date gives "".
     */
    public static String formatDateTime(Date date) {
        if (date == null) return "";
        // The 24-hour clock is always used here, whatever the device setting.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(date);
    }

    /**
     * Only the time for a date that falls today, otherwise "dd/MM". A null date gives "".
     */
    public static String formatTimeOrDayMonth(Context context, Date date) {
        if (date == null) return "";
        Calendar now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Both calendars come from getInstance, so "today" means the local day.
        if (isSameDay(now, cal)) return formatTime(context, date);
        return formatDayMonth(date);
    }

    /**
     * The day of a date. With relative set, today, yesterday and tomorrow are written as words;
     * any other day is "dd/MM", preceded by the short weekday when withWeekday is set ("Sat
     * 05/03"). Days of another year add it ("05/03/19"). Without a context no words are used.
     */
    public static String formatDayOrRelative(Context context, Date date, boolean relative, boolean withWeekday) {
        if (date == null) return "";
        // Words need string resources, so without a context the date form below is used even when
        // relative is set.
        if (relative && context != null) {
            String word = relativeDayWord(context, date);
            if (word != null) return word;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Only dates from another year carry a two-digit year.
        String pattern = isSameYear(Calendar.getInstance(), cal) ? "dd/MM" : "dd/MM/yy";
        if (withWeekday) pattern = "EEE " + pattern;
        // The default locale writes the weekday abbreviation in the device language.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * A longer date with the month written out, "5 Mar", and the year only when it is not the
     * current one ("5 Mar 2019"). With relative set, today, yesterday and tomorrow are words;
     * withWeekday puts the short weekday in front ("Sat 5 Mar").
     */
    public static String formatDateWithOptionalYear(Context context, Date date, boolean relative, boolean withWeekday) {
        if (date == null) return "";
        if (relative && context != null) {
            String word = relativeDayWord(context, date);
            if (word != null) return word;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        String pattern = "d MMM";
        // A four-digit year is added only for a year other than the current one.
        if (!isSameYear(Calendar.getInstance(), cal)) pattern += " yyyy";
        if (withWeekday) pattern = "EEE " + pattern;
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * How long ago a past date was: "today", "yesterday", or "3 days ago" up to six days back.
     * Older and future dates are written as a date, with the year when it is not this year.
     */
    public static String formatRelativeDate(Context context, Date date) {
        if (date == null) return "";
        if (context == null) return formatDateWithOptionalYear(null, date, false, false);

        Calendar today = startOfDay(new Date());
        // Both ends are truncated to local midnight, so the time of day does not matter: 23:59
        // yesterday and 00:01 today are 1 day apart.
        Calendar day = startOfDay(date);
        // Whole calendar days between the two midnights; rounding absorbs a daylight-saving hour.
        long days = Math.round((today.getTimeInMillis() - day.getTimeInMillis()) / 86400000.0);

        // A day of 23 hours across a clock change gives about 0.96 days, which rounds to 1 day.
        if (days == 0) return context.getString(R.string.today);
        if (days == 1) return context.getString(R.string.yesterday);
        // Days 2 to 6 are written as the number followed by the resource text; future dates give
        // negative counts and, like days 7 and over, fall through to a date.
        if (days > 1 && days < 7) return days + " " + context.getString(R.string.days_ago);
        return formatDateWithOptionalYear(context, date, false, false);
    }

    // "today", "yesterday" or "tomorrow" for those days, null for any other.
    private static String relativeDayWord(Context context, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        Calendar now = Calendar.getInstance();
        // Today is checked first, then yesterday, then tomorrow; at most one of them can match.
        if (isSameDay(now, cal)) return context.getString(R.string.today);
        if (isSameDay(yesterday(), cal)) return context.getString(R.string.yesterday);
        Calendar tomorrow = Calendar.getInstance();
        // Adding a day rolls the month and year over where needed.
        tomorrow.add(Calendar.DATE, 1);
        if (isSameDay(tomorrow, cal)) return context.getString(R.string.tomorrow);
        return null;
    }

    // endregion

    // region Calendar arithmetic

    /**
     * The current time one day back.
     */
    public static Calendar yesterday() {
        Calendar cal = Calendar.getInstance();
        // The time of day is kept; only the date moves back, rolling the month or year where
        // needed.
        cal.add(Calendar.DATE, -1);
        return cal;
    }

    /**
     * True when both calendars show the same year and day of the year; a null calendar gives
     * false. The fields are read in each calendar's own zone.
     */
    public static boolean isSameDay(Calendar a, Calendar b) {
        if (a == null || b == null) return false;
        // Comparing day of year together with the year avoids matching the same day-of-year number
        // in different years.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * True when the year fields match; a null calendar gives false.
     */
    public static boolean isSameYear(Calendar a, Calendar b) {
        if (a == null || b == null) return false;
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR);
    }

    /**
     * True when both dates fall on the same local calendar day. Nulls are never the same day.
     */
    public static boolean isSameDate(Date a, Date b) {
        if (a == null || b == null) return false;
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return isSameDay(ca, cb);
    }

    /**
     * A new date moved by amount units of the Calendar field, e.g. (date, Calendar.DATE, -1) for
     * the day before. The given date is not changed.
     */
    public static Date addToDate(Date date, int field, int amount) {
        Calendar cal = Calendar.getInstance();
        // A null date moves from the current time instead.
        if (date != null) cal.setTime(date);
        cal.add(field, amount);
        return cal.getTime();
    }

    /**
     * Weeks run from Monday 00:00 local time. Returns the start of the week that holds date (now
     * when date is null), moved by weekOffset weeks: 0 is that week's start, -1 the one before
     * and 1 the start of the next week. A date exactly on a boundary belongs to the week it
     * starts.
     */
    public static Date getWeekBoundary(Date date, int weekOffset) {
        // The start of the day comes first, so the result is always a midnight.
        Calendar cal = startOfDay(date == null ? new Date() : date);
        // DAY_OF_WEEK counts Sunday as 1, so Monday is 0 days back and Sunday is 6.
        int daysSinceMonday = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Trace for the weekday formula: Sunday is 1, giving (1+5)%7 = 6 days back; Monday is 2,
        // giving 0; Saturday is 7, giving 5.
        cal.add(Calendar.DATE, -daysSinceMonday);
        // The offset is applied as whole days, so for a Wednesday an offset of 1 gives the Monday
        // five days later.
        cal.add(Calendar.DATE, 7 * weekOffset);
        return cal.getTime();
    }

    /**
     * The start of the current season for a league, used as the default left end of the team
     * timeline: 1 August of this year once August has begun, otherwise of last year. Returns
     * null without a league, so the season views stay hidden.
     */
    public static Date getCutoffDate(String leagueId) {
        // Only the presence of the league id is checked; its value does not change the date.
        if (leagueId == null || leagueId.length() == 0) return null;
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // Calendar months count from 0, so any month from January to July goes back one year: in
        // July the season began the previous August.
        if (now.get(Calendar.MONTH) < Calendar.AUGUST) year--;
        return localDate(year, Calendar.AUGUST, 1);
    }

    /**
     * Truncates to local midnight. HOUR_OF_DAY is used rather than HOUR so that afternoon times
     * are cleared too.
     */
    private static Calendar startOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    private static Date localDate(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // clear drops the current time, including milliseconds, which set below does not touch;
        // without it the result would carry the current millisecond.
        cal.clear();
        cal.set(year, month, day, 0, 0, 0);
        return cal.getTime();
    }

    // endregion

    // region Rule changes by date

    /** Weeks before April 2019 are kept out of the tournament week list. */
    public static boolean isBeforeApril2019(Date date) {
        // The boundary is built on each call, at local midnight in the default zone.
        return date != null && date.before(localDate(2019, Calendar.APRIL, 1));
    }

    /**
     * True for a date before 1 November 2019, when the hit points used the square root instead
     * of the fourth root. Null or unparseable text counts as a current date and gives false.
     */
    public static boolean isBeforeNov2019String(String date) {
        // Both the server's forms and the ISO forms are accepted here.
        Date parsed = parseAny(date);
        return parsed != null && parsed.before(localDate(2019, Calendar.NOVEMBER, 1));
    }

    /** True before 1 January 2020, when the position points had no hit-order bonus. */
    public static boolean isBeforeJan2020(Date date) {
        return date != null && date.before(localDate(2020, Calendar.JANUARY, 1));
    }

    /**
     * Same as isBeforeJan2020.
     */
    public static boolean isBeforeJan2020Date(Date date) {
        return isBeforeJan2020(date);
    }

    /** As isBeforeJan2020 for date text; null or unparseable text gives false. */
    public static boolean isBeforeJan2020String(String date) {
        // Unparseable text becomes null, which isBeforeJan2020 answers with false.
        return isBeforeJan2020(parseAny(date));
    }

    /** Weeks before August 2021 have cumulative hit counts and no "no hit" column. */
    public static boolean isBeforeAugust2021(Date date) {
        return date != null && date.before(localDate(2021, Calendar.AUGUST, 1));
    }

    /**
     * Whether a porra row shows the tokens won for an exact score: only matches dated from
     * TOKENS_START on. A row without a date shows none.
     */
    public static boolean showTokens(Date matchDate) {
        // The boundary is inclusive: a match exactly at TOKENS_START shows its tokens.
        return matchDate != null && !matchDate.before(TOKENS_START);
    }

    // endregion

    // region Leaving porras

    /**
     * Whether a long press may open the leave popup. After the server answered that no leaves
     * remain (see markAbandonsShown), the popup is not offered again for the rest of that day.
     */
    public static boolean shouldShowAbandonPrompt(Context context) {
        // Without a context nothing stored can be read, so the prompt is offered.
        if (context == null) return true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String markedDay = prefs.getString(ABANDONS_SHOWN_KEY, null);
        // The key is the local day, so the stored mark stops blocking as soon as the local date
        // changes.
        return markedDay == null || !markedDay.equals(dayKey(new Date()));
    }

    /**
     * Records that the user has no porra leaves left today, so shouldShowAbandonPrompt says no
     * until the day changes.
     */
    public static void markAbandonsShown(Context context) {
        if (context == null) return;
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background, so a following shouldShowAbandonPrompt already sees the mark.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(ABANDONS_SHOWN_KEY, dayKey(new Date()))
                .apply();
    }

    private static String dayKey(Date date) {
        // Formatted in the default zone with a fixed locale, so the same local day always gives
        // the same eight digits.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
    }

    // endregion
}
