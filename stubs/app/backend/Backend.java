// Stand-in for com.google.android.datatransport.runtime.backends.TransportBackend (no members are
// called).
package app.backend;

public interface Backend {
}
