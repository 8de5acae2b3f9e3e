/*
 * Holds an executor and a completion listener as one registration, together with a lock object
 * created per instance.
 */
package app.task;

import java.util.concurrent.Executor;

public final class ListenerRegistration implements Registration {
    public final Executor executor;

    public final CompletionListener listener;

    public final Object lock = new Object();

    public ListenerRegistration(Executor executor, CompletionListener listener) {
        this.executor = executor;
        this.listener = listener;
    }
}
