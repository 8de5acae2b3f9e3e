// Stand-in for kotlin.coroutines.CoroutineContext: elements looked up by key.
package app.context;

public interface ExecutionContext {
    Object get(Object key);

    ExecutionContext plus(Object element);
}
