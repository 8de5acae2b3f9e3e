// Stand-in for androidx.collection.MapCollections: the views over an ArrayMap/ArraySet, with the
// storage reached through the abstract members.
package collection;

import java.util.Map;

public abstract class MapCollections {
    public SetView entrySet;
    public SetView keySet;
    public ValuesView values;

    public abstract Object valueAt(int index, int offset);

    public abstract Map getMap();

    public abstract int size();

    public abstract int indexOfKey(Object key);

    public abstract void clear();

    public abstract void removeAt(int index);
}
