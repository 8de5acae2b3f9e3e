// Stand-in for kotlinx.coroutines.android.AndroidExceptionPreHandler: leaves the exception to the
// thread's own handler.
package dispatch;

import app.concurrent.ExceptionHandler;
import app.context.ExecutionContext;

public final class ExceptionPreHandler implements ExceptionHandler {
    @Override
    public void handleException(ExecutionContext context, Throwable exception) {
    }
}
