/*
 * Immutable pair holding an int code and a String label, with getters only.
 */
package app.util;

/**
 * One row of the Calls cache, as AppDatabase.getCall returns it: the hash code saved with the
 * reply (code) and the reply's JSON text (label).
 */
public class CodeLabel {

    /**
     * Set once in the constructor and never changed afterwards.
     */
    private final int code;
    private final String label;

    public CodeLabel(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
