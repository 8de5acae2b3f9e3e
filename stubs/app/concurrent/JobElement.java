// Stand-in for kotlinx.coroutines.JobImpl(parent), a Job element of a coroutine context.
package app.concurrent;

import app.context.ContextElementBase;
import app.core.UninitializedValue;

public class JobElement extends ContextElementBase {
    public JobElement(Object parent) {
        super(UninitializedValue.JOB_KEY);
    }
}
