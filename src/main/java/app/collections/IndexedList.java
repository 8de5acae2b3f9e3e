package app.collections;

import java.util.AbstractList;
import java.util.List;

/**
 * Subclasses supply the count and the removal; size() and remove(int) are final and always
 * forward to elementCount() and removeAt(int).
 */
public abstract class IndexedList extends AbstractList implements List {
    public abstract int elementCount();
    public abstract Object removeAt(int index);

    @Override
    public final int size() {
        return elementCount();
    }
    @Override
    public final Object remove(int index) {
        return removeAt(index);
    }
}
