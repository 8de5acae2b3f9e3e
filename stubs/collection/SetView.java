// Stand-in for androidx.collection.MapCollections.EntrySet/KeySet: mode 0 the entries, 1 the keys.
package collection;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;

public final class SetView extends AbstractSet {
    public final MapCollections collections;
    public final int mode;

    public SetView(MapCollections collections, int mode) {
        this.collections = collections;
        this.mode = mode;
    }

    @Override
    public Iterator iterator() {
        final ArrayIterator keys = new ArrayIterator(collections, 0);
        if (mode != 0) {
            return keys;
        }
        return new Iterator() {
            @Override
            public boolean hasNext() {
                return keys.hasNext();
            }

            @Override
            public Object next() {
                int index = keys.index;
                Object key = keys.next();
                // Entries are immutable copies here, so setValue throws, whereas androidx entries
                // write through to the map.
                return new AbstractMap.SimpleImmutableEntry(key, collections.valueAt(index, 1));
            }

            @Override
            public void remove() {
                keys.remove();
            }
        };
    }

    @Override
    public int size() {
        return collections.size();
    }
}
