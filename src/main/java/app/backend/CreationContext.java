/*
 * Bundles a Context with two TimeSource values; BackendFactory builds it, and BackendRegistry
 * copies its fields into each new BackendContext.
 */
package app.backend;

import android.content.Context;

import app.time.TimeSource;

public final class CreationContext {
    public final Context context;
    public final TimeSource wallClock;
    public final TimeSource monotonicClock;

    public CreationContext(Context context, TimeSource wallClock, TimeSource monotonicClock) {
        this.context = context;
        this.wallClock = wallClock;
        this.monotonicClock = monotonicClock;
    }
}
