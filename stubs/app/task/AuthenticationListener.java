// Stand-in for com.google.android.gms.tasks.Task (its implementation zzw), also called
// app.task.TaskResult: completion state under a lock and the queue of completion listeners.
package app.task;

import java.util.ArrayDeque;

public class AuthenticationListener {
    public final Object lock = new Object();
    public boolean complete;
    public Exception exception;
    public final Listeners listeners = new Listeners();

    public AuthenticationListener() {
    }

    /** Stand-in for gms.tasks zzr: the registered listeners, run once on flush. */
    public static final class Listeners {
        public final ArrayDeque<ListenerRegistration> queue = new ArrayDeque<>();

        public void flush(final AuthenticationListener task) {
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
