package app.collections;

import java.util.AbstractList;
import java.util.List;

/**
 * Subclasses supply the count and lookup; size() is final and always equals elementCount().
 */
public abstract class IndexedList extends AbstractList implements List {
    public abstract int elementCount();
    public abstract Object elementAt(int index);

    @Override
    public final int size() {
        return elementCount();
    }
    @Override
    public final Object remove(int index) {
        return elementAt(index);
    }
}
