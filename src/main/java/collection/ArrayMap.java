/*
 * Adds the Map interface on top of SimpleArrayMap's storage. Each view getter first creates one
 * shared CollectionView of kind 0 over this map, then the requested view inside it, and returns
 * that same view object on later calls. putAll sizes the arrays once for the combined count and
 * then inserts through put.
 */
package collection;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A Map backed by the compact arrays of SimpleArrayMap.
 * The entry, key and value views are created lazily.
 */
public final class ArrayMap
extends SimpleArrayMap
implements Map {

	public CollectionView collectionViews;

	@Override
	public Set entrySet() {
		if (this.collectionViews == null)
			this.collectionViews = new CollectionView(0, this);

		if (this.collectionViews.entrySet == null)
			this.collectionViews.entrySet = new SetView(this.collectionViews, 0);

		return this.collectionViews.entrySet;
	}

	@Override
	public Set keySet() {
		if (this.collectionViews == null)
			this.collectionViews = new CollectionView(0, this);

		if (this.collectionViews.keySet == null)
			this.collectionViews.keySet = new SetView(this.collectionViews, 1);

		return this.collectionViews.keySet;
	}

	@Override
	public void putAll(Map map) {
		// Example: 3 stored entries plus a 5-entry map request room for 8. Keys already present
		// are overwritten by put, so the size can end below that.
		super.allocArrays(super.size + map.size());

		Iterator iter = map.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			this.put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public Collection values() {
		if (this.collectionViews == null)
			this.collectionViews = new CollectionView(0, this);

		if (this.collectionViews.values == null)
			this.collectionViews.values = new ValuesView(this.collectionViews);

		return this.collectionViews.values;
	}
}
