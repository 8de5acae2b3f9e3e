// Stand-in for kotlin.coroutines.Continuation.
package continuation;

public interface Resumable {
    void resumeWith(Object result);

    ResumeContext getContext();
}
