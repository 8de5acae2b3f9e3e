/*
 * Owns one Task and fails it with an exception; the first completion wins and later calls return
 * without effect.
 */
package app.task;

public final class TaskCompleter {
    public final Task result = new Task();

    public TaskCompleter() {
    }

    public final void completeExceptionally(Exception exception) {
        if (exception == null) {
            throw new NullPointerException("Exception must not be null");
        }
        synchronized (result.lock) {
            if (result.complete) {
                return;
            }
            result.complete = true;
            result.exception = exception;
        }
        // Listeners are flushed only after the lock is released.
        result.listeners.flush(result);
    }
}
