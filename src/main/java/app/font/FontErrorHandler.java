/*
 * A context element stored under UninitializedValue.EXCEPTION_HANDLER_KEY; FontPreloader combines
 * one shared static instance of it into the context it builds.
 */
package app.font;

import app.concurrent.ExceptionHandler;
import app.context.ContextElementBase;
import app.context.ExecutionContext;
import app.core.UninitializedValue;

public final class FontErrorHandler extends ContextElementBase implements ExceptionHandler {
    public FontErrorHandler() {
        super(UninitializedValue.EXCEPTION_HANDLER_KEY);
    }

    // Failures while loading fonts are ignored.
    @Override
    public final void handleException(ExecutionContext context, Throwable th) {
    }
}
