// Stand-in for kotlinx.coroutines.CompletedWithCancellation: a result with its onCancellation.
package coroutines;

import function.CancellationCallback;

public final class CancellableResult {
    public CancellableResult(Object result, CancellationCallback onCancellation) {
    }
}
