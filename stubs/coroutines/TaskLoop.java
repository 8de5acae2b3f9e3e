// Stand-in for kotlinx.coroutines.EventLoop: this one never queues unconfined events.
package coroutines;

import kotlinx.coroutines.internal.DispatchedContinuation;

public class TaskLoop {
    public boolean isUnconfinedActive() {
        return false;
    }

    public void dispatchUnconfined(DispatchedContinuation task) {
        task.run();
    }

    public void incrementUseCount(boolean unconfined) {
    }

    public boolean processUnconfinedEvent() {
        return false;
    }

    public void decrementUseCount(boolean unconfined) {
    }
}
