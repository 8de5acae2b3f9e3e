// Stand-in for kotlin.coroutines.EmptyCoroutineContext (DEFAULT) and CombinedContext: a list of
// keyed elements.
package app.context;

public final class ContextElement implements ExecutionContext {
    public static final ContextElement DEFAULT = new ContextElement(new ContextElementBase[0]);

    public final ContextElementBase[] elements;

    public ContextElement(ContextElementBase[] elements) {
        this.elements = elements;
    }

    @Override
    public Object get(Object key) {
        for (ContextElementBase element : elements) {
            if (element.key == key) {
                return element;
            }
        }
        return null;
    }

    @Override
    public ExecutionContext plus(Object element) {
        // Here DEFAULT builds a new list; Kotlin's empty context returns the argument.
        return ChangeDetector.combine(this, element);
    }
}
