// Stand-in for the thread-id map of androidx.compose.runtime SnapshotThreadLocal (ThreadMap):
// sorted thread ids with their values. Built by DeviceIdProvider's static initialiser.
package collection;

public final class LongObjectArray {
    public final int size;
    public final long[] keys;
    public final Object[] values;

    public LongObjectArray(long[] keys, Object[] values) {
        this.size = keys.length;
        this.keys = keys;
        this.values = values;
    }
}
