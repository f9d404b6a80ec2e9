/*
 * Rounds doubles half-up to a number of decimals and turns them into strings, either with fixed
 * trailing zeros and a '.' separator or without a trailing .0 on whole values. Infinite inputs are
 * clamped to finite doubles before rounding or formatting.
 */
package app.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberFormatter {

    /**
     * Negative precision returns 0. Infinities are clamped because new BigDecimal throws on them;
     * BigDecimal(double) keeps the exact binary value, so round(2.675, 2) gives 2.67, as the
     * stored 2.675 lies just below the half.
     */
    public static double round(double value, int precision) {
        if (precision < 0) return 0;
        double val = value;
        if (val == Double.NEGATIVE_INFINITY || val < -Double.MAX_VALUE) val = Double.MIN_VALUE;
        if (val == Double.POSITIVE_INFINITY || val > Double.MAX_VALUE) val = Double.MAX_VALUE;
        BigDecimal decimal = new BigDecimal(val);
        decimal = decimal.setScale(precision, RoundingMode.HALF_UP);
        return decimal.doubleValue();
    }

    /**
     * Builds #0 plus precision zeros after a point, e.g. #0.00 for 2, with '.' forced and grouping
     * off, so formatFixed(1234.5, 2) gives 1234.50 in any locale; DecimalFormat rounds HALF_EVEN
     * by default.
     */
    public static String formatFixed(double value, int precision) {
        StringBuilder sb = new StringBuilder();
        sb.append("#0");
        if (precision < 0) return Double.toString(value);
        if (precision > 0) sb.append(".");
        double parseValue = value;
        if (parseValue == Double.NEGATIVE_INFINITY || parseValue < -Double.MAX_VALUE)
            parseValue = Double.MIN_VALUE;
        if (parseValue == Double.POSITIVE_INFINITY || parseValue > Double.MAX_VALUE)
            parseValue = Double.MAX_VALUE;
        for (int i = 0; i < precision; i++) sb.append("0");
        Locale myLocale = Locale.getDefault();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(myLocale);
        symbols.setDecimalSeparator('.');
        DecimalFormat decimalFormat = new DecimalFormat(sb.toString(), symbols);
        decimalFormat.setGroupingUsed(false);
        return decimalFormat.format(parseValue);
    }

    /**
     * Drops the .0 of whole results: roundedString(2.04, 1) gives 2, roundedString(2.25, 1) gives
     * 2.3.
     */
    public static String roundedString (double value, int precision) {

        double rounded = round(value, precision);
        if (Math.floor(rounded) == rounded) return Integer.toString((int)rounded);
        return Double.toString(rounded);
    }

    /**
     * Inlines the steps of round and roundedString and gives the same strings, including 0 for
     * negative precision.
     */
    public static String roundedStringTrimmed (double value, int precision) {
        if (precision < 0) return "0";
        double val = value;
        if (val == Double.NEGATIVE_INFINITY || val < -Double.MAX_VALUE) val = Double.MIN_VALUE;
        if (val == Double.POSITIVE_INFINITY || val > Double.MAX_VALUE) val = Double.MAX_VALUE;
        BigDecimal decimal = new BigDecimal(val);
        decimal = decimal.setScale(precision, RoundingMode.HALF_UP);
        double rounded = decimal.doubleValue();
        if (Math.floor(rounded) == rounded && !Double.isInfinite(rounded)) return Integer.toString((int)rounded);
        return Double.toString(rounded);
    }
}
