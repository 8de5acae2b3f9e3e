/*
 * Lets the shared view and iterator code work on either an ArrayMap or an ArraySet. Every
 * operation switches on kind and forwards to the matching target; ArrayMap builds it with kind 0
 * and ArraySet with kind 1.
 */
package collection;

public final class CollectionView extends MapCollections {

	public final Object target;

	// 0 when the target is an ArrayMap, otherwise an ArraySet
	public final int kind;

	public CollectionView(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public Object valueAt(int index, int offset) {
		switch (this.kind) {
		case 0:
			// Map entries sit in pairs in one array, so entry 3 with offset 1 reads slot (3 << 1)
			// + 1 = 7; the set branch ignores offset.
			return ((ArrayMap) this.target).array[(index << 1) + offset];
		default:
			return ((ArraySet) this.target).array[index];
		}
	}

	@Override
	public ArrayMap getMap() {
		switch (this.kind) {
		case 0:
			return (ArrayMap) this.target;
		default:
			throw new UnsupportedOperationException("not a map");
		}
	}

	@Override
	public int size() {
		switch (this.kind) {
		case 0:
			return ((ArrayMap) this.target).size;
		default:
			return ((ArraySet) this.target).size;
		}		
	}

	@Override
	public int indexOfKey(Object o) {
		switch (this.kind) {
		case 0:
			return ((ArrayMap) this.target).indexOfKey(o);
		default:
			return ((ArraySet) this.target).indexOf(o);
		}		
	}

	@Override
	public void clear() {
		switch (this.kind) {
		case 0:
			((ArrayMap) this.target).clear();
			return;
		default:
			((ArraySet) this.target).clear();
			return;
		}	
	}

	@Override
	public void removeAt(int i) {
		switch (this.kind) {
		case 0:
			((ArrayMap) this.target).removeAt(i);
			return;
		default:
			((ArraySet) this.target).removeAt(i);
			return;
		}			
	}
}
