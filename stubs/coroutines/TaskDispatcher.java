// Stand-in for kotlinx.coroutines.CoroutineDispatcher.
package coroutines;

import continuation.ResumeContext;
import kotlinx.coroutines.internal.DispatchedContinuation;

public interface TaskDispatcher {
    boolean needsDispatch();

    void dispatch(ResumeContext context, DispatchedContinuation task);
}
