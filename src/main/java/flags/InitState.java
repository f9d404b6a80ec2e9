/*
 * Holds one process-wide flag that markInitialized sets; the only write in this class sets it to
 * true. The singleton instance and the tag are created in the static initializer.
 */
package flags;

public final class InitState {
    public static final InitState INSTANCE;
    private static final String TAG;
    private static boolean initialized = false;

    private InitState() {}

    static {
        INSTANCE = new InitState();
        TAG = InitState.class.getCanonicalName();
    }

    public static final void markInitialized() {
        initialized = true;
    }
}
