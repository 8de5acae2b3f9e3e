// Stand-in for kotlinx.coroutines.internal.Symbol: a named marker object. Built by
// DeviceIdProvider's static initialiser.
package kotlinx.coroutines.internal;

public final class Symbol {
    public Symbol(String symbol) {
    }
}
