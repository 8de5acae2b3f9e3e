// Stand-in for kotlin.coroutines.CoroutineContext as a continuation's context.
package continuation;

public interface ResumeContext {
    Object get(Object key);
}
