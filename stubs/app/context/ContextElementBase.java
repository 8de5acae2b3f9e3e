// Stand-in for kotlin.coroutines.AbstractCoroutineContextElement: a context of one keyed element.
package app.context;

public abstract class ContextElementBase implements ExecutionContext {
    public final Object key;

    public ContextElementBase(Object key) {
        this.key = key;
    }

    @Override
    public Object get(Object key) {
        return this.key == key ? this : null;
    }

    @Override
    public ExecutionContext plus(Object element) {
        // Unlike Kotlin, an empty argument still builds a list.
        return ChangeDetector.combine(this, element);
    }
}
