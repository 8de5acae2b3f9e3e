/*
 * Singleton marker for the never-equal policy; toString returns its class name.
 */
package app.state;

public final class NeverEqualPolicy {

    public static final NeverEqualPolicy INSTANCE = new NeverEqualPolicy();

    @Override
    public java.lang.String toString() {
        return "NeverEqualPolicy";
    }
}
