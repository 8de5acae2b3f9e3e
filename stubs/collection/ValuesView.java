// Stand-in for androidx.collection.MapCollections.ValuesCollection.
package collection;

import java.util.AbstractCollection;
import java.util.Iterator;

public final class ValuesView extends AbstractCollection {
    public final MapCollections collections;

    public ValuesView(MapCollections collections) {
        this.collections = collections;
    }

    @Override
    public Iterator iterator() {
        return new ArrayIterator(collections, 1);
    }

    @Override
    public int size() {
        return collections.size();
    }
}
