// Stand-in for kotlinx.coroutines.Job (its getCancellationException).
package coroutines;

import java.util.concurrent.CancellationException;

public interface JobState {
    CancellationException getCancellationException();
}
