// Stand-in for kotlinx.coroutines.CompletedExceptionally.
package coroutines;

public final class FailedResult {
    /**
     * Keeps neither argument.
     */
    public FailedResult(Throwable cause, boolean handled) {
    }
}
