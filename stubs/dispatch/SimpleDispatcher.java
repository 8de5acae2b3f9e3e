// Stand-in for a kotlinx-coroutines dispatcher singleton (only constructed, by DeviceIdProvider's
// static initialiser).
package dispatch;

public final class SimpleDispatcher {
    public SimpleDispatcher(int parallelism) {
    }
}
