/*
 * Hands out one backend per name. Each backend is created lazily by a factory looked up by that
 * name, then cached in a map. A new backend receives a BackendContext built from the shared
 * CreationContext plus the requested name.
 */
package app.backend;

import android.content.Context;

import app.state.FormatterBuilder;

import com.google.android.datatransport.cct.CctBackendFactory;

import java.util.HashMap;

public final class BackendRegistry {
    public final FormatterBuilder factories;
    public final HashMap backends;
    public final CreationContext creationContext;


    /**
     * Synchronized, so callers asking for the same name share one instance. When no factory
     * exists, null is returned and nothing is cached, so a later call looks the name up again.
     */
    public final synchronized Backend getBackend(String str) {
        if (this.backends.containsKey(str)) {
            return (Backend) this.backends.get(str);
        }
        CctBackendFactory factory = this.factories.getBackendFactory(str);
        if (factory == null) {
            return null;
        }
        CreationContext context = this.creationContext;
        Backend create = factory.create(new BackendContext(context.context,
            context.wallClock,
            context.monotonicClock,
            str));
        this.backends.put(str, create);
        return create;
    }

    public BackendRegistry(Context context, CreationContext creationContext) {
        FormatterBuilder holder = new FormatterBuilder(10, context);
        this.backends = new HashMap();
        this.factories = holder;
        this.creationContext = creationContext;
    }

}
