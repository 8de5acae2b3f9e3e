// Stand-in for kotlinx.coroutines CoroutineContextKt.updateUndispatchedCompletion: no continuation
// here is an UndispatchedCoroutine, so there is none to update.
package continuation;

import coroutines.UndispatchedCompletion;

public final class CoroutineContextKt {
    private CoroutineContextKt() {
    }

    public static UndispatchedCompletion updateCompletion(Resumable continuation, ResumeContext context, Object oldValue) {
        return null;
    }
}
