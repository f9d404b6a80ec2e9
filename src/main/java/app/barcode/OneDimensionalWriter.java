package app.barcode;

import java.util.Map;

/**
 * Base writer for one-dimensional barcodes.
 */
public abstract class OneDimensionalWriter implements o8.g_2 {

    /**
     * Encode the contents to boolean array expression of one-dimensional barcode.
     * Start code and end code should be included in result, and side margins should not be included.
     *
     * @param contents barcode contents to encode
     * @return a {@code boolean[]} of horizontal pixels (false = white, true = black)
     */
    public abstract boolean[] encode(String contents);

    /**
     * @return a bit matrix of the barcode encoding the given contents as specified by the parameters
     */
    @Override
    public r8.b_2 a(String contents, o8.a_2 format, int width, int height, Map<o8.c_2, ?> hints) throws o8.h_2 {

        // Checked before encode; null contents throw NullPointerException here.
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }
        // Zero is allowed. Too small sizes are widened below: width to code plus margin, height to
        // 1.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Negative size is not allowed. Input: " + width + 'x' + height);
        }

        int margin = defaultMargin();
        if (hints != null && hints.containsKey(o8.c_2.MARGIN)) {
            // The hint is parsed from its toString(); non-numeric text throws
            // NumberFormatException.
            margin = Integer.parseInt(hints.get(o8.c_2.MARGIN).toString());
        }

        boolean[] code = encode(contents);
        return renderMatrix(code, width, height, margin);
    }

    /**
     * @return the default margin.
     */
    public int defaultMargin() {
        return 10;
    }

    /**
     *  Appends the given pattern to the target
     *
     * @param target encode black/white pattern into this array
     * @param pos position to start encoding at in {@code target}
     * @param pattern lengths of black/white runs to encode
     * @param startColor starting color - false for white, true for black
     * @return the number of elements added to target.
     */
    protected static int appendPattern(boolean[] target, int pos, int[] pattern, boolean startColor) {
        boolean color = startColor;
        int numAdded = 0;
        for (int len : pattern) {
            // The target needs room from pos onward. Example: pattern {2,1} starting black writes
            // true, true, false and returns 3.
            for (int j = 0; j < len; j++) {
                target[pos] = color;
                pos++;
            }
            numAdded += len;
            color = !color; // flip color after each segment
        }
        return numAdded;
    }

    private static r8.b_2 renderMatrix(boolean[] code, int width, int height, int margin) {
        int inputWidth = code.length;
        // Add quiet zone on both sides.
        int fullWidth = inputWidth + margin;
        int outputWidth = Math.max(width, fullWidth);
        int outputHeight = Math.max(1, height);
        // Example: code 41, margin 10, width 200 gives fullWidth 51, multiple 3, leftPadding
        // (200-123)/2 = 38. With width 0: multiple 1, leftPadding 5.
        int multiple = outputWidth / fullWidth;
        int leftPadding = (outputWidth - inputWidth * multiple) / 2;
        r8.b_2 bitMatrix = new r8.b_2(outputWidth, outputHeight);
        for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
            if (code[inputX]) {
                bitMatrix.h(outputX, 0, multiple, outputHeight);
            }
        }
        return bitMatrix;
    }

}
