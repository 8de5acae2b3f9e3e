// Stand-in for kotlinx.coroutines.internal.ContextScope: a CoroutineScope over a context.
package kotlinx.coroutines.internal;

import app.context.ExecutionContext;

public final class c_2 {
    public c_2(ExecutionContext context) {
    }
}
