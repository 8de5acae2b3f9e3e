// Stand-in for kotlinx.coroutines.SupervisorJobImpl(parent): a Job whose children fail alone.
package app.concurrent;

public final class SupervisorJobElement extends JobElement {
    public SupervisorJobElement(Object parent) {
        super(parent);
    }
}
