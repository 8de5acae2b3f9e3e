// Stand-in for kotlin.coroutines.CoroutineContext.plus: joins two contexts, a later element
// replacing an earlier one of the same key.
package app.context;

import java.util.ArrayList;

public final class ChangeDetector {
    private ChangeDetector() {
    }

    public static ExecutionContext combine(Object left, Object right) {
        ArrayList<ContextElementBase> elements = new ArrayList<>();
        for (Object part : new Object[]{left, right}) {
            ContextElementBase[] parts = part instanceof ContextElement
                ? ((ContextElement) part).elements
                : new ContextElementBase[]{(ContextElementBase) part};
            for (ContextElementBase element : parts) {
                elements.removeIf(e -> e.key == element.key);
                // Plain append order; Kotlin also keeps the ContinuationInterceptor last.
                elements.add(element);
            }
        }
        return new ContextElement(elements.toArray(new ContextElementBase[0]));
    }
}
