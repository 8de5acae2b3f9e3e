package app.task;

/**
 * Indicates that the task is in a wrong state for an operation.
 */
public final class ExecutionStateException extends IllegalStateException {
    /**
     * Constructs a new exception with the specified detail message and cause.
     */
    public ExecutionStateException(String message, Exception exception) {
        // Passes the cause through so callers can see what failed while the task was in the wrong
        // state.
        super(message, exception);
    }
}
