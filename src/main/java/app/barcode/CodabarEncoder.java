package app.barcode;

/**
 * Encodes contents as a Codabar bar pattern.
 */
public final class CodabarEncoder extends OneDimensionalWriter {

    private static final char[] abcdGuards = {'A', 'B', 'C', 'D'};
    private static final char[] tnGuards = {'T', 'N', '*', 'E'};
    private static final char[] extraSymbols = {'/', ':', '+', '.'};
    private static final char defaultGuard = abcdGuards[0];

    @Override
    public boolean[] encode(String contents) {
        // Lengths 0 and 1 are wrapped without checks, e.g. "5" becomes "A5A". Null contents throw
        // NullPointerException.
        if (contents.length() < 2) {
            // Can't have a start/end guard, so tentatively add default guards
            contents = defaultGuard + contents + defaultGuard;
        } else {
            // Verify input and calculate decoded length.
            char firstChar = Character.toUpperCase(contents.charAt(0));
            // Guards are compared in upper case, so lower-case guards pass too.
            char lastChar = Character.toUpperCase(contents.charAt(contents.length() - 1));
            boolean startsNormal = a_2.a(abcdGuards, firstChar);
            boolean endsNormal = a_2.a(abcdGuards, lastChar);
            boolean startsAlt = a_2.a(tnGuards, firstChar);
            boolean endsAlt = a_2.a(tnGuards, lastChar);
            // The start and end must come from the same family. A normal start with an alternate
            // end, such as "A12N", throws.
            if (startsNormal) {
                if (!endsNormal) {
                    throw new IllegalArgumentException("Invalid start/end guards: " + contents);
                }
                // else already has valid start/end
            } else if (startsAlt) {
                if (!endsAlt) {
                    throw new IllegalArgumentException("Invalid start/end guards: " + contents);
                }
                // else already has valid start/end
            } else {
                // Doesn't start with a guard
                if (endsNormal || endsAlt) {
                    throw new IllegalArgumentException("Invalid start/end guards: " + contents);
                }
                // else doesn't end with guard either, so add a default
                contents = defaultGuard + contents + defaultGuard;
            }
        }

        // The start character and the end character are decoded to 10 length each.
        int resultLength = 20;
        // Interior only. Example: "A1/2B" gives 20 + 9 + 10 + 9 = 48, plus 4 blanks = 52. Any
        // letter inside throws.
        for (int i = 1; i < contents.length() - 1; i++) {
            if (Character.isDigit(contents.charAt(i)) || contents.charAt(i) == '-' || contents.charAt(i) == '$') {
                resultLength += 9;
            } else if (a_2.a(extraSymbols, contents.charAt(i))) {
                resultLength += 10;
            } else {
                throw new IllegalArgumentException("Cannot encode : '" + contents.charAt(i) + '\'');
            }
        }
        // A blank is placed between each character.
        resultLength += contents.length() - 1;

        // The size must equal the modules the loop writes; otherwise the loop overruns the array
        // or leaves trailing false entries.
        boolean[] result = new boolean[resultLength];
        int position = 0;
        for (int index = 0; index < contents.length(); index++) {
            char c = Character.toUpperCase(contents.charAt(index));
            // Only the ends are remapped; interior T, N, * and E were already rejected above.
            if (index == 0 || index == contents.length() - 1) {
                // Map the alternative start/end chars to A-D.
                switch (c) {
                    case 'T':
                        c = 'A';
                        break;
                    case 'N':
                        c = 'B';
                        break;
                    case '*':
                        c = 'C';
                        break;
                    case 'E':
                        c = 'D';
                        break;
                }
            }
            int code = 0;
            for (int i = 0; i < a_2.a.length; i++) {
                // Found any, because I checked above.
                if (c == a_2.a[i]) {
                    code = a_2.b[i];
                    break;
                }
            }
            boolean color = true;
            int counter = 0;
            int repeat = 0;
            // One code bit per element, read from bit 6 down to bit 0. Seven alternating elements
            // starting black mean each character begins and ends with a bar.
            while (counter < 7) { // seven counts
                result[position] = color;
                position++;
                // a set bit makes the element two modules wide
                if (((code >> (6 - counter)) & 1) == 0 || repeat == 1) {
                    color = !color; // white/black alternating
                    counter++;
                    repeat = 0;
                } else {
                    repeat++;
                }
            }
            // One white module between characters and none after the last, matching the length()-1
            // blanks counted above.
            if (index < contents.length() - 1) {
                result[position] = false;
                position++;
            }
        }
        return result;
    }

}
