/*
 * Walks positions 0 to count-1 of a MapCollections, reading each one through valueAt with a fixed
 * offset. count is taken at construction and is lowered only by this iterator's own remove.
 */
package collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over the elements of a MapCollections; the offset
 * selects which element of each entry is returned.
 *
 */
public final class ArrayIterator implements Iterator {

	public final MapCollections collection;
	public final int offset;

	public int index;
	public int count;

	public boolean canRemove;

	public ArrayIterator(MapCollections collection, int offset) {
		this.collection = collection;
		this.canRemove = false;
		this.offset = offset;
		this.count = collection.size();
	}

	@Override
	public boolean hasNext() {
		return this.index < this.count;
	}

	@Override
	public Object next() {
		if (this.hasNext()) {
			Object result = this.collection.valueAt(index, this.offset);
			this.index++;
			this.canRemove = true;

			return result;
		}
		else
			throw new NoSuchElementException();
	}

	@Override
	public void remove() {
		if (! this.canRemove)
			throw new IllegalStateException();
		else {
			// Stepping index back before removeAt makes the element that shifts into the freed
			// slot the next one returned; canRemove allows only one remove per next.
			this.index--;
			this.count--;
			this.canRemove = false;
			this.collection.removeAt(this.index);
		}
	}
}
