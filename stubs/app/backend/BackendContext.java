// Stand-in for com.google.android.datatransport.runtime.backends.CreationContext with its backend
// name.
package app.backend;

import android.content.Context;

import app.time.TimeSource;

public final class BackendContext {
    public BackendContext(Context context, TimeSource wallClock, TimeSource monotonicClock, String backendName) {
    }
}
