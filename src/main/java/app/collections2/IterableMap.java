/*
 * Keeps entries as a doubly linked list of Node from head to tail with a size count. It records
 * every iterator it creates so that remove can notify each of them before a node is unlinked.
 * findEntry scans the list comparing keys with equals, and subclasses may replace that lookup.
 * equals, hashCode and toString all walk the list through iterator(), so each call registers one
 * more tracked iterator.
 */
package app.collections2;

import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

public class IterableMap implements Iterable {
    /**
     * Weak keys let iterators that are no longer referenced drop out without explicit
     * unregistering; the Boolean values only fill the value slot.
     */
    public final WeakHashMap iterators = new WeakHashMap();
    public Node head;
    public Node tail;
    public int size = 0;

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof IterableMap)) {
            return false;
        }

        IterableMap iterableMap = (IterableMap) obj;
        if (size != iterableMap.size) {
            return false;
        }
        Iterator iterator = iterator();
        Iterator otherIterator = iterableMap.iterator();
        while (iterator.hasNext() && otherIterator.hasNext()) {
            Object entry = iterator.next();
            Object otherEntry = otherIterator.next();
            // Entries are compared pairwise in list order, so maps holding a=1,b=2 and b=2,a=1 are
            // unequal even though their hashCode sums match.
            if (!(entry == null && otherEntry == null || entry != null && entry.equals(otherEntry))) {
                return false;
            }
        }
        return (iterator.hasNext() || otherIterator.hasNext()) ? false : true;
    }

    public Object remove(Object key) {
        Node valueEntry = findEntry(key);
        if (valueEntry == null) {
            return null;
        }
        size--;
        // Live iterators must step past the node before it is unlinked
        if (!iterators.isEmpty()) {
            // The cast relies on every key being a RemovalObserver, which holds for the
            // DirectedIterator objects that iterator() puts in.
            for (RemovalObserver modIterator : (Set<RemovalObserver>) iterators.keySet()) {
                modIterator.nodeRemoved(valueEntry);
            }
        }
        Node prev = valueEntry.prev;
        Node next = valueEntry.next;
        if (prev != null) {
            prev.next = next;
        } else {
            this.head = next;
        }
        if (next != null) {
            next.prev = prev;
        } else {
            this.tail = prev;
        }
        // After notification, clearing the removed node's links means an iterator still holding it
        // sees no neighbours.
        valueEntry.next = null;
        valueEntry.prev = null;
        return valueEntry.value;
    }

    @Override
    public final int hashCode() {
        int result = 0;
        Iterator it = iterator();
        while (it.hasNext()) {
            Object nextEntry = it.next();
            result += nextEntry.hashCode();
        }
        return result;
    }

    public Node findEntry(Object key) {
        for (Node entry = this.head; entry != null; entry = entry.next) {
            // A node with a null key throws NullPointerException here; a null argument simply
            // matches nothing.
            if (entry.key.equals(key)) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public final Iterator iterator() {
        DirectedIterator iterator = new DirectedIterator(head, tail, 0);
        iterators.put(iterator, Boolean.FALSE);
        return iterator;
    }

    @Override
    public final String toString() {
        StringBuilder result = new StringBuilder("[");
        Iterator it = iterator();
        while (it.hasNext()) {
            // Entries print through Node.toString, giving for example "[a=1, b=2]".
            result.append(it.next().toString());
            if (it.hasNext()) {
                result.append(", ");
            }
        }
        result.append("]");
        return result.toString();
    }
}
