/*
 * Singleton marker for the structural equality policy; toString returns its class name.
 */
package app.state;

public final class StructuralEqualityPolicy {

    public static final StructuralEqualityPolicy INSTANCE = new StructuralEqualityPolicy();

    @Override
    public java.lang.String toString() {
        return "StructuralEqualityPolicy";
    }
}
