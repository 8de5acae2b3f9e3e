// Stand-in for androidx.arch.core.internal.SafeIterableMap.SupportRemove: told before a node leaves
// the map.
package app.collections2;

public abstract class RemovalObserver {
    public abstract void nodeRemoved(Node node);
}
