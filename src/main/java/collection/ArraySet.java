/*
 * Keeps hashes[0..size) in ascending order, with array[i] holding the element whose hash is
 * hashes[i]; null is stored under hash 0. Lookups binary-search the hash and then scan both ways
 * through the run of equal hashes. A miss comes back as the bitwise complement of the insertion
 * slot, which add turns back into a position. The static caches are shared by all instances under
 * the ArraySet.class lock; each cached Object array links to the next through slot 0 and carries
 * its hashes in slot 1.
 */
package collection;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import app.util.ContainerHelpers;

/**
 * Retrieves and updates are O(logN).  Inserts and deletes are O(N).
 * 
 * ArraySet is a Set of objects kept in an array sorted by
 * their hash codes, with a parallel array of those hash codes.
 * 
 * Arrays of size 4 and 8 that are released are kept in small
 * caches so that they can be reused.
 */
public final class ArraySet implements Collection, Set {

	public static final int[] EMPTY_INTS = new int[0];
	public static final Object[] EMPTY_OBJECTS = new Object[0];

	/**
	 * These are the heads of the two cache chains and their lengths; each chain holds at most 10
	 * arrays.
	 */
	public static Object[] cachedBaseObjects;
	public static int cachedBaseCount;
	public static Object[] cachedSmallObjects;
	public static int cachedSmallCount;

	public int[] hashes;
	public Object[] array;
	public int size;

	// Lazily created view used for iteration
	public CollectionView views;

	/**
	 * The argument is a starting capacity, not an element count; a capacity of 4 or 8 may reuse a
	 * cached pair.
	 */
	public ArraySet(int size) {

		if (size == 0) {
			this.hashes = EMPTY_INTS;
			this.array = EMPTY_OBJECTS;
		}
		else
			this.allocArrays(size);

		this.size = 0;
	}

	/**
	 * Only pairs of length exactly 8 or 4 are cached, and only while fewer than 10 of that length
	 * are held; any other pair is dropped. Slots 2 to size-1 are cleared so a cached array keeps
	 * no elements alive, while slots 0 and 1 are overwritten with the chain link and the hashes.
	 */
	public static void recycle(int[] hashes, Object[] array, int size) {

		synchronized (ArraySet.class) {
			int i;

			if ((hashes.length == 8) && (cachedBaseCount < 10)) {
				array[0] = cachedBaseObjects;
				array[1] = hashes;

				for (i = size - 1; i >= 2; i--)
					array[i] = null;

				cachedBaseObjects = array;
				cachedBaseCount++;
			}
			else if ((hashes.length == 4) && (cachedSmallCount < 10)) {
				array[0] = cachedSmallObjects;
				array[1] = hashes;

				for (i = size - 1; i >= 2; i--)
					array[i] = null;

				cachedSmallObjects = array;
				cachedSmallCount++;
			}
		}
	}

	public int indexOf(Object key) {

		return (key == null) ? this.indexOfNull() :
			this.indexOfHash(key.hashCode(), key);
	}

	@Override
	public boolean add(Object object) {
		int hash;
		int index;

		if (object == null) {
			hash = 0;
			index = this.indexOfNull();
		} else {
			hash = object.hashCode();
			index = this.indexOfHash(hash, object);
		}

		if (index >= 0)
			return false;

		// Turns the miss result into the insertion position; for example, -3 becomes 2.
		index = ~ index;

		if (this.size >= this.hashes.length) {
			// Growth from a full array: size 0 goes to 4, size 4 to 8, size 8 to 12 and size 12 to
			// 18.
			int n = 4;

			if (this.size >= 8)
				n = this.size + (this.size >> 1);
			else if (this.size >= 4)
				n = 8;

			int[] oldHashes = this.hashes;
			Object[] oldArray = this.array;

			this.allocArrays(n);

			if (this.hashes.length > 0) {
				System.arraycopy(oldHashes, 0, this.hashes, 0, oldHashes.length);
				System.arraycopy(oldArray, 0, this.array, 0, oldArray.length);
			}

			// Recycling must come after the copies, since recycle overwrites slots 0 and 1 of the
			// old array.
			recycle(oldHashes, oldArray, this.size);
		}

		if (index < this.size) {

			System.arraycopy(this.hashes, index, this.hashes, index + 1, this.size - index);
			System.arraycopy(this.array, index, this.array, index + 1, this.size - index);
		}

		this.hashes[index] = hash;
		this.array[index] = object;
		this.size++;

		return true;
	}

	@Override
	public boolean addAll(Collection col) {
		int size = this.size + col.size();

		boolean changed = false;

		// Grows once to the exact combined size so the add loop does not regrow for each element;
		// duplicates can leave spare capacity.
		if (this.hashes.length < size) {
			int[] hashes = this.hashes;
			Object[] array = this.array;

			this.allocArrays(size);

			if (this.size > 0) {

				System.arraycopy(hashes, 0, this.hashes, 0, this.size);
				System.arraycopy(array, 0, this.array, 0, this.size);
			}

			recycle(hashes, array, this.size);
		}

		Iterator iter = col.iterator();

		while (iter.hasNext()) {
			Object entry = iter.next();
			changed |= this.add(entry);
		}

		return changed;
	}

	/**
	 * Taking a cached pair pops the chain head: its slot 0 gives the new head and slot 1 the
	 * hashes, and both slots are cleared before use. Contents are not carried over here, so
	 * callers copy the old elements themselves.
	 */
	public void allocArrays(int size) {
		Object[] array;

		if (size == 8)
			synchronized (ArraySet.class) {

				if (cachedBaseObjects != null) {
					array = cachedBaseObjects;

					this.array = array;
					cachedBaseObjects = (Object[]) array[0];
					this.hashes = (int[]) array[1];

					array[1] = null;
					array[0] = null;
					cachedBaseCount--;
					return;
				}
			}
		else if (size == 4)
			synchronized (ArraySet.class) {

				if (cachedSmallObjects != null) {
					array = cachedSmallObjects;

					this.array = array;
					cachedSmallObjects = (Object[]) array[0];
					this.hashes = (int[]) array[1];

					array[1] = null;
					array[0] = null;
					cachedSmallCount--;
					return;
				}
			}

		this.hashes = new int[size];
		this.array = new Object[size];
	}

	@Override
	public void clear() {

		if (this.size != 0) {
			recycle(this.hashes, this.array, this.size);
			this.hashes = EMPTY_INTS;
			this.array = EMPTY_OBJECTS;
			this.size = 0;
		}
	}

	@Override
	public boolean contains(Object o) {

		return this.indexOf(o) >= 0;
	}

	/**
	 * Returns true once the iterator runs out, so an empty collection gives true; it returns false
	 * at the first element not held.
	 */
	@Override
	public boolean containsAll(Collection collection) {
		Iterator iter = collection.iterator();

		Object key;

		do {
			if (! iter.hasNext())
				return true;

			key = iter.next();
		}
		while (this.contains(key));

		return false;
	}

	/**
	 * Any Set of equal size that holds every element counts as equal; exceptions from the other
	 * set's contains count as not equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		else if (o instanceof Set) {
			Set set = (Set) o;

			if (this.size != set.size())
				return false;
			else
				try {

					for (int i = 0; i < this.size; i++)
						if (! set.contains(this.array[i]))
							return false;
				}
			catch (NullPointerException npe) {
				return false;
			}
			catch (ClassCastException cce) {
				return false;
			}

			return true;
		}
		else
			return false;
	}

	/**
	 * Example: with hashes [3, 5, 5, 9] and a key of hash 5 equal to neither of the 5-entries, the
	 * forward scan stops at end 3 and ~3 is returned, so add inserts the key after the run of 5s.
	 */
	public int indexOfHash(int hash, Object key) {

		if (this.size == 0)
			return -1;
		else {
			int indx = ContainerHelpers.binarySearch(this.hashes, this.size, hash);

			if (indx < 0)
				return indx;
			else if (key.equals(this.array[indx]))
				return indx;

			int end = indx + 1;

			while ((end < this.size) && (this.hashes[end] == hash)) {

				if (key.equals(this.array[end]))
					return end;

				end++;
			}

			for (int i = indx - 1; (i >= 0) && (this.hashes[i] == hash); i--)
				if (key.equals(this.array[i]))
					return i;

			return ~ end;
		}
	}

	/**
	 * Sums the element hashes with nulls adding 0, which is the value Set.hashCode requires; the
	 * int sum wraps on overflow.
	 */
	@Override
	public int hashCode() {
		int[] hashes = this.hashes;
		int sum = 0;
		int i = 0;

		for (int n = this.size; i < n; i++)
			sum += hashes[i];

		return sum;
	}

	/**
	 * Runs the same search as indexOfHash with hash 0, but matches by identity with null instead
	 * of by equals.
	 */
	public int indexOfNull() {

		if (this.size == 0)
			return -1;
		else {
			int indx = ContainerHelpers.binarySearch(this.hashes, this.size, 0);

			if (indx < 0)
				return indx;
			else if (this.array[indx] == null)
				return indx;

			int end = indx + 1;

			while ((end < this.size) && (this.hashes[end] == 0)) {

				if (this.array[end] == null)
					return end;

				end++;
			}

			for (int i = indx - 1; (i >= 0) && (this.hashes[i] == 0); i--)
				if (this.array[i] == null)
					return i;

			return ~ end;
		}
	}

	@Override
	public boolean isEmpty() {

		return this.size <= 0;
	}

	/**
	 * Iteration goes through a view of kind 1 that is built on first use and kept for later calls.
	 */
	@Override
	public Iterator iterator() {
		if (this.views  == null)
			this.views = new CollectionView(1, this);

		if (this.views.keySet == null)
			this.views.keySet = new SetView(this.views, 1);

		return this.views.keySet.iterator();
	}

	@Override
	public boolean remove(Object o) {
		int indx = this.indexOf(o);

		if (indx >= 0) {
			this.removeAt(indx);
			return true;
		}
		else
			return false;
	}

	public void removeAt(int indx) {
		if (this.size <= 1) {
			recycle(this.hashes, this.array, this.size);
			this.hashes = EMPTY_INTS;
			this.array = EMPTY_OBJECTS;
			this.size = 0;
		}
		else {

			// Shrinks when capacity is above 8 and under a third used. For example, capacity 30
			// with size 9 reallocates to 9 + 4 = 13 before the element is dropped.
			if ((this.hashes.length > 8) && (this.size < this.hashes.length / 3)) {
				int[] hashes = this.hashes;
				Object[] array = this.array;

				int n = this.size > 8 ? this.size + (this.size >> 1) : 8;

				this.allocArrays(n);
				this.size--;

				if (indx > 0) {
					System.arraycopy(hashes, 0, this.hashes, 0, indx);
					System.arraycopy(array, 0, this.array, 0, indx);
				}

				if (indx < this.size) {
					System.arraycopy(hashes, indx + 1, this.hashes, indx, this.size - indx);
					System.arraycopy(array, indx + 1, this.array, indx, this.size - indx);
				}
			}
			else {
				this.size--;

				if (indx < this.size) {
					System.arraycopy(this.hashes, indx + 1, this.hashes, indx, this.size - indx);
					System.arraycopy(this.array, indx + 1, this.array, indx, this.size - indx);
				}

				// Clears the vacated last slot so it holds no reference.
				this.array[this.size] = null;
			}
		}
	}

	@Override
	public boolean removeAll(Collection collection) {
		Iterator iter = collection.iterator();
		boolean removed = false;

		while (iter.hasNext()) {

			Object value = iter.next();
			removed |= this.remove(value);
		}

		return removed;
	}

	@Override
	public boolean retainAll(Collection collection) {
		boolean removed = false;

		// Walking down from the end keeps the unvisited lower indices valid while removeAt shifts
		// later elements left.
		for (int i = this.size - 1; i >= 0; i--)
			if (! collection.contains(this.array[i])) {
				this.removeAt(i);
				removed = true;
			}

		return removed;
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public Object[] toArray() {
		Object[] array = new Object[this.size];
		System.arraycopy(this.array, 0, array, 0, this.size);

		return array;
	}

	@Override
	public String toString() {

		if (this.isEmpty())
			return "{}";
		else {
			StringBuilder buffer = new StringBuilder(this.size * 14);
			buffer.append('{');

			for (int i = 0; i < this.size; i++) {
				if (i > 0)
					buffer.append(", ");

				Object thisObject = this.array[i];

				// A set that contains itself prints a placeholder instead of recursing.
				if (thisObject != this)
					buffer.append(thisObject);
				else
					buffer.append("(this Set)");
			}

			buffer.append('}');

			return buffer.toString();
		}
	}

	@Override
	public Object[] toArray(Object[] array) {
		Object[] copy = (array.length < this.size) ?
				(Object[]) Array.newInstance(array.getClass().getComponentType(), this.size) : array;
		System.arraycopy(this.array, 0, copy, 0, this.size);

		// When the given array has spare room, the slot after the last element is set to null, as
		// Collection.toArray requires.
		if (copy.length > this.size)
			copy[this.size] = null;

		return copy;
	}
}
