package app.pkce;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Generates and validates PKCE code verifiers.
 */
public final class PkceVerifier {

    public static final PkceVerifier instance = new PkceVerifier();

    /**
     * One static generator shared by every verifier this class creates.
     */
    private static final SecureRandom secureRandom = new SecureRandom();

    private PkceVerifier() {
        // prevent instantiation from outside this class
    }

    /**
     * Generate a new random code verifier of 43 to 128 characters.
     */
    public static final String generateVerifier() {
        // Random length between 43 and 128 characters.
        int length = kotlin.ranges.RangesKt.random(new kotlin.ranges.IntRange(43, 128), kotlin.random.Random.Default);

        // Allowed characters: letters, digits, '-', '.', '_' and '~'
        List filter = kotlin.collections.CollectionsKt.plus(kotlin.collections.CollectionsKt.plus(kotlin.collections.CollectionsKt.plus(kotlin.collections.CollectionsKt.plus(kotlin.collections.CollectionsKt.plus(kotlin.collections.CollectionsKt.plus(new kotlin.ranges.CharRange('a', 'z'), new kotlin.ranges.CharRange('A', 'Z')), new kotlin.ranges.CharRange('0', '9')), '-'), '.'), '_'), '~');
        // Presized to the chosen length; exactly one character is added per position.
        List arrayList = new ArrayList(length);

        for (int i = 0; i < length; i++) {
            // nextInt(filter.size()) gives an index in [0, size), so every allowed character is
            // equally likely.
            arrayList.add(Character.valueOf(((Character) filter.get(secureRandom.nextInt(filter.size()))).charValue()));
        }

        return kotlin.collections.CollectionsKt.joinToString(arrayList, "", "", "", -1, "...", null);
    }

    /**
     * Check if a verifier string meets PKCE requirements.
     *
     * Length must be 43-128 chars, and only letters, digits, '-', '.', '_' and '~' are allowed.
     */
    public static final boolean isValidVerifier(String verifier) {
        // Empty input is rejected here; it would also fail the length check below.
        if (verifier == null || verifier.length() == 0) {
            return false;
        }

        // Both bounds are inclusive: 43 and 128 characters pass, 42 and 129 fail.
        if (verifier.length() < 43 || verifier.length() > 128) {
            return false;
        }

        // The anchors force the whole string to match. A leading '-' in the class is a literal,
        // not a range.
        kotlin.text.Regex regex = new kotlin.text.Regex("^[-._~A-Za-z0-9]+$");
        return regex.matches(verifier);
    }
}
