/*
 * Base for iterators that follow Node links from nextNode toward end, going forward or backward
 * according to the direction of the DirectedIterator it casts itself to, so every subclass must be
 * a DirectedIterator. hasNext looks only at nextNode, and advance stops once end is passed.
 * nodeRemoved pulls end and nextNode inward when the map removes those nodes.
 */
package app.collections2;

import java.util.Iterator;

public abstract class LinkedIterator extends RemovalObserver implements Iterator {
    public Node        end;
    public Node        nextNode;

    public LinkedIterator(Node nextNode, Node end) {
        this.end = end;
        this.nextNode = nextNode;
    }

    @Override
    public final boolean hasNext() {
        return nextNode != null;
    }

    @Override
    public final void nodeRemoved(Node node) {
        if (end == node && node == nextNode) {
            // If the one node left is both nextNode and end, both become null and iteration is
            // over.
            end = nextNode = null;
        }
        if (end == node) {
            switch ( ((DirectedIterator) this).direction ) {
                case 0:
                    // The removed node's links are still intact here, because IterableMap notifies
                    // before unlinking.
                    end = end.prev;
                    break;
                default:
                    end = end.next;
            }
        }
        if (node == nextNode) {
            nextNode = advance();
        }
    }

    public final Object next() {
        Node node = nextNode;
        nextNode = advance();
        return node;
    }


    // Node after nextNode in the iteration direction, or null once end is reached
    public final Node advance() {
        // end is null for an empty map, whose tail is null, or after the last remaining node was
        // removed.
        if (nextNode == end || end == null) {
            return null;
        }
        switch ( ((DirectedIterator) this).direction ) {
            case 0:
                return nextNode.next;
            default:
                return nextNode.prev;
        }
    }
}
