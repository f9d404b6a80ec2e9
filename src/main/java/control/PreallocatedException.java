package control;

/**
 * Exception without a stack trace; outside tests a single shared instance is returned.
 */
public final class PreallocatedException extends ControlFlowException {
    private static final PreallocatedException PREALLOCATED = new PreallocatedException();

    static {
        PREALLOCATED.setStackTrace(ControlFlowException.EMPTY_STACK_TRACE);
    }

    public static PreallocatedException getInstance() {
        // Tests get fresh instances. Elsewhere every caller shares one object, so its state must
        // never be changed.
        return IS_TESTING ? new PreallocatedException() : PREALLOCATED;
    }

    private PreallocatedException() {
        super();
    }
}
