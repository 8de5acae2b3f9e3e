package app.collections2;

/**
 * LinkedIterator casts itself to this class to read direction.
 */
public final class DirectedIterator extends LinkedIterator {
    // 0 walks head to tail, anything else tail to head
    public final int       direction;

    public DirectedIterator(Node nextNode, Node end, int direction) {
        super(nextNode, end);
        this.direction = direction;
    }
}
