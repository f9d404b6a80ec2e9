package app.pkce;

/**
 * Helper object to verify that strings don't contain spaces.
 */
public final class SpaceFreeCheck {

    /**
     * Shared instance; isSpaceFree is static, so callers need not use it.
     */
    public static final SpaceFreeCheck instance = new SpaceFreeCheck();

    private SpaceFreeCheck() {
        // prevent instantiation from outside this class
    }

    /**
     * Returns true if the input string is not null, not empty and does not contain
     * any space characters.
     */
    public static final boolean isSpaceFree(String input) {
        // Null and "" both return false, so an empty string is never reported as space free.
        if (input == null || input.length() == 0) {
            return false;
        }

        return !(kotlin.text.StringsKt.indexOf(input, ' ', 0, false) >= 0);
    }
}
