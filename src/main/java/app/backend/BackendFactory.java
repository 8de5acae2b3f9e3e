/*
 * A Supplier that builds a new backend object on every get(). Kind 0 yields a CreationContext made
 * from a Context and two TimeSource values, and any other kind yields a DatabaseHelper. The three
 * suppliers are read again on each call rather than cached.
 */
package app.backend;

import android.content.Context;

import app.store.DatabaseHelper;
import app.time.TimeSource;

import java.util.function.Supplier;

public final class BackendFactory implements Supplier {
    public final int kind;
    public final Supplier contextSource;
    public final Supplier clockSource;
    public final Supplier configSource;

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return new CreationContext(
                    (Context) this.contextSource.get(),
                    (TimeSource) this.clockSource.get(),
                    (TimeSource) this.configSource.get()
                );
            // For kinds other than 0 the same suppliers are read as other types: clockSource must
            // supply a String and configSource an Integer, or the casts throw ClassCastException.
            default:
                Context context = (Context) this.contextSource.get();
                String str = (String) this.clockSource.get();
                return new DatabaseHelper(((Integer) this.configSource.get()).intValue(),
                    context,
                    str);
        }
    }

    public BackendFactory(Supplier contextSource, Supplier clockSource, Supplier configSource, int kind) {
        this.kind = kind;
        this.contextSource = contextSource;
        this.clockSource = clockSource;
        this.configSource = configSource;
    }
}
