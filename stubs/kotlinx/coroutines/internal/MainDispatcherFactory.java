// Stand-in for kotlinx.coroutines.internal.MainDispatcherFactory (a type only here).
package kotlinx.coroutines.internal;

public interface MainDispatcherFactory {
}
