// Stand-in for kotlinx.coroutines.ThreadLocalEventLoop: the current thread's event loop.
package coroutines;

public final class TaskLoops {
    private static final ThreadLocal<TaskLoop> loops = ThreadLocal.withInitial(TaskLoop::new);

    private TaskLoops() {
    }

    public static TaskLoop current() {
        return loops.get();
    }
}
