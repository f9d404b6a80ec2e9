package control;

/**
 * An exception that does not fill in its stack trace.
 */
public abstract class ControlFlowException extends Exception {
    /**
     * True when the surefire test class path property is set; subclasses then create fresh instances.
     */
    protected static final boolean IS_TESTING = System.getProperty("surefire.test.class.path") != null;

    /**
     * Empty stack trace, used for preallocated instances.
     */
    protected static final StackTraceElement[] EMPTY_STACK_TRACE = new StackTraceElement[0];

    ControlFlowException() {
        super();
    }

    /**
     * Skips stack capture so construction stays cheap. It is final so subclasses cannot restore
     * capture.
     */
    @Override
    public final synchronized Throwable fillInStackTrace() {
        return null;
    }
}
