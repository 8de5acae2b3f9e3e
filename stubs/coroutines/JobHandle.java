// Stand-in for kotlinx.coroutines.Job (its isActive).
package coroutines;

public interface JobHandle {
    boolean isActive();
}
