// Stand-in for com.google.android.gms.common.internal.Preconditions.checkNotNull.
package app.common;

public final class Checks {
    private Checks() {
    }

    public static Object notNull(Object reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
