package app.enums;

/**
 * Helper for enums kept as ints: an enum value is stored as its ordinal plus one, so 0 stands for
 * null.
 */
public final class UnboxedEnums {
    private UnboxedEnums() {
    }

    public static int ordinal(int value) {
        // For example, a stored 3 gives ordinal 2. A stored 0 throws.
        if (value == 0) {
            throw new NullPointerException();
        }
        return value - 1;
    }

    public static boolean isSame(int a, int b) {
        // 0 equals only 0, so two null values count as the same.
        return a == b;
    }

    public static int hashOf(int value) {
        if (value == 0) {
            throw new NullPointerException();
        }
        return value - 1;
    }
}
