// Stand-in for androidx.collection.SimpleArrayMap: keys and values side by side in one array
// (key at 2i, value at 2i+1), looked up by a linear scan.
package collection;

public class SimpleArrayMap {
    public Object[] array = new Object[0];
    public int size;

    /** Makes room for at least capacity entries, keeping the ones held. */
    public void allocArrays(int capacity) {
        if (capacity * 2 > array.length) {
            Object[] grown = new Object[capacity * 2];
            System.arraycopy(array, 0, grown, 0, size * 2);
            array = grown;
        }
    }

    public int indexOfKey(Object key) {
        for (int i = 0; i < size; i++) {
            Object k = array[i << 1];
            if (key == null ? k == null : key.equals(k)) {
                return i;
            }
        }
        return -1;
    }

    public Object put(Object key, Object value) {
        int index = indexOfKey(key);
        if (index >= 0) {
            Object old = array[(index << 1) + 1];
            array[(index << 1) + 1] = value;
            return old;
        }
        // Capacity grows by exactly one entry, so each new key reallocates and copies the whole
        // array; androidx grows by about half.
        allocArrays(size + 1);
        array[size << 1] = key;
        array[(size << 1) + 1] = value;
        size++;
        return null;
    }

    public Object removeAt(int index) {
        Object old = array[(index << 1) + 1];
        // The array never shrinks here, unlike androidx, which reallocates when a map falls under
        // a third full.
        System.arraycopy(array, (index + 1) << 1, array, index << 1, (size - index - 1) << 1);
        size--;
        array[size << 1] = null;
        array[(size << 1) + 1] = null;
        return old;
    }

    public Object get(Object key) {
        int index = indexOfKey(key);
        return index >= 0 ? array[(index << 1) + 1] : null;
    }

    public Object remove(Object key) {
        int index = indexOfKey(key);
        return index >= 0 ? removeAt(index) : null;
    }

    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    public boolean containsValue(Object value) {
        for (int i = 0; i < size; i++) {
            Object v = array[(i << 1) + 1];
            if (value == null ? v == null : value.equals(v)) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        array = new Object[0];
        size = 0;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int size() {
        return size;
    }
}
