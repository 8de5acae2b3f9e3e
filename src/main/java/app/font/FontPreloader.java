/*
 * At construction, builds an ExecutionContext from the shared FontErrorHandler, the default
 * context element and a supervisor job, then passes it to c_2. The handler is static, so every
 * FontPreloader uses the same instance.
 */
package app.font;

import app.concurrent.JobElement;
import app.concurrent.SupervisorJobElement;
import app.context.ChangeDetector;
import app.context.ContextElement;
import app.context.ExecutionContext;
import app.core.UninitializedValue;

public final class FontPreloader {
    public static final FontErrorHandler exceptionHandler = new FontErrorHandler();

    public FontPreloader(FontInit fontInit) {
        ContextElement element = ContextElement.DEFAULT;
        FontErrorHandler handler = exceptionHandler;
        ExecutionContext context = ChangeDetector
            .combine(handler, element)
            .plus(new SupervisorJobElement(null));
        // Add a job only when the context has none yet.
        if (context.get(UninitializedValue.JOB_KEY) == null) {
            context = context.plus(new JobElement(null));
        }
        new kotlinx.coroutines.internal.c_2(context);
    }
}
