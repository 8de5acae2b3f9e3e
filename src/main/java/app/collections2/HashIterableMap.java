/*
 * Adds a HashMap from key to Node so findEntry is a hash lookup rather than a list scan; remove
 * clears the key from both structures.
 */
package app.collections2;

import java.util.HashMap;

public final class HashIterableMap extends IterableMap {
    public final HashMap map;

    public HashIterableMap() {
        this.map = new HashMap();
    }

    @Override
    public final Object remove(Object key) {
        Object result = super.remove(key);
        map.remove(key);
        return result;
    }

    @Override
    public final Node findEntry(Object key) {
        return (Node) map.get(key);
    }

}
