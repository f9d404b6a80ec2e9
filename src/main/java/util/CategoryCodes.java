/*
 * Maps a league code to its index in CODES, which fixes the order the app uses for leagues;
 * getIndex finds it by a linear search.
 */
package util;

/**
 * Position of a porra's category (league code) in the app's fixed league order, the same codes
 * the league icons are chosen by: Spain, Italy, Germany, France, England, Ukraine, Europe,
 * international and "all".
 */
public class CategoryCodes {

    private static final String[] CODES = {"32", "31", "30", "7", "1", "86", "393", "4", "0"};

    /**
     * Returns -1 for a null or unknown code. "EUR1" is the European code under another name.
     */
    public static int getIndex(String categoryId) {
        if (categoryId == null) {
            return -1;
        }
        // Example: "EUR1" is read as "393" and gives 6, "1" gives 4, and an unlisted "99" gives
        // -1.
        String code = categoryId.equals("EUR1") ? "393" : categoryId;
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i].equals(code)) {
                return i;
            }
        }
        return -1;
    }
}
