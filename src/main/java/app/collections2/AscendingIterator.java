/*
 * Walks an IterableMap forward from head along next links, returning the Node objects themselves.
 * As a RemovalObserver it steps back to the previous node when the node it last returned is
 * removed, so the next call continues from the removed node's old successor.
 */
package app.collections2;

import java.util.Iterator;

public final class AscendingIterator extends RemovalObserver implements Iterator {

    public boolean     atStart;
    public Node        current;
    public final IterableMap map;

    public AscendingIterator(IterableMap map) {
        atStart = true;
        this.map = map;
    }

    @Override
    public final void nodeRemoved(Node node) {
        if (node == current) {
            current = current.prev;
            // When the first node is removed there is no previous node, so the walk restarts from
            // map.head.
            atStart = current == null;
        }
    }

    @Override
    public final boolean hasNext() {
        if (atStart) {
            return map.head != null;
        }
        return current != null && current.next != null;
    }

    @Override
    public final Object next() {
        if (atStart) {
            atStart = false;
            current = map.head;
        } else if (current != null) {
            current = current.next;
        }
        return current;
    }
}
