// Stand-in for kotlinx.coroutines.internal.DispatchedContinuation: a continuation with the
// dispatcher that resumes it.
package kotlinx.coroutines.internal;

import continuation.ResumeContext;
import continuation.Resumable;
import coroutines.TaskDispatcher;

public abstract class DispatchedContinuation implements Resumable, Runnable {
    public TaskDispatcher dispatcher;
    public Resumable continuation;
    public Object _state;
    public int resumeMode;
    public Object countOrElement;

    @Override
    public ResumeContext getContext() {
        return continuation.getContext();
    }

    @Override
    public void resumeWith(Object result) {
        continuation.resumeWith(result);
    }

    @Override
    public void run() {
        continuation.resumeWith(_state);
    }

    /** cancelCompletedResult: the state is dropped when the coroutine was cancelled. */
    public abstract void a(Object state, Throwable cause);

    /** handleFatalException. */
    public abstract void f(Throwable exception, Object unused);
}
