/*
 * An immutable key–value entry that also carries the prev and next links used by IterableMap's
 * list. setValue always throws. equals, hashCode and toString use both key and value.
 */
package app.collections2;

import java.util.Map;

public final class Node implements Map.Entry {

    public final Object key;
    public final Object value;
    public Node prev, next;

    public Node(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Node)) {
            return false;
        }

        Node entry = (Node) obj;
        // A null key or value throws NullPointerException here and in hashCode; only another Node
        // can be equal.
        return key.equals(entry.getKey()) && value.equals(entry.getValue());
    }

    @Override
    public final Object getKey() {
        return key;
    }

    @Override
    public final Object getValue() {
        return value;
    }

    @Override
    public final int hashCode() {
        return key.hashCode() ^ value.hashCode();
    }

    @Override
    public final Object setValue(Object object) {
        throw new UnsupportedOperationException("An entry modification is not supported");
    }

    @Override
    public final String toString() {
        return key + "=" + value;
    }
}
