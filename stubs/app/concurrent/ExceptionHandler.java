// Stand-in for kotlinx.coroutines.CoroutineExceptionHandler (also called coroutine.ExceptionHandler).
package app.concurrent;

import app.context.ExecutionContext;

public interface ExceptionHandler {
    void handleException(ExecutionContext context, Throwable exception);
}
