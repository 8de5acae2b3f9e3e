/*
 * Singleton marker for the referential equality policy; toString returns its class name.
 */
package app.state;

public final class ReferentialEqualityPolicy {

    public static final ReferentialEqualityPolicy INSTANCE = new ReferentialEqualityPolicy();

    @Override
    public java.lang.String toString() {
        return "ReferentialEqualityPolicy";
    }
}
