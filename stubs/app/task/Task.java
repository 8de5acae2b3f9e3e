// Stand-in for com.google.android.gms.tasks.Task (its implementation zzw): completion state under a
// lock and the queue of completion listeners.
package app.task;

import java.util.ArrayDeque;

public class Task {
    public final Object lock = new Object();
    public boolean complete;
    public Exception exception;
    public final Listeners listeners = new Listeners();

    public Task() {
    }

    /** Stand-in for gms.tasks zzr: the registered listeners, run once on flush. */
    public static final class Listeners {
        public final ArrayDeque<ListenerRegistration> queue = new ArrayDeque<>();

        public void flush(final Task task) {
            ListenerRegistration registration;
            while (true) {
                synchronized (queue) {
                    registration = queue.poll();
                }
                if (registration == null) {
                    return;
                }
                final CompletionListener listener = registration.listener;
                registration.executor.execute(() -> listener.onComplete(task));
            }
        }
    }
}
