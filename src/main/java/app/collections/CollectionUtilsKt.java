/*
 * Helpers for iterables and object arrays. One returns an iterable's size, or a fixed fallback
 * when no size is known. The other copies a range of one array into another. Its mask-driven
 * variant first swaps in a default destination offset, start or end, then delegates to the plain
 * copy.
 */
package app.collections;

import app.util.TypefaceCompatUtil;
import app.util.ChangeDetector;
import java.util.Collection;

public abstract class CollectionUtilsKt extends TypefaceCompatUtil {
    public static final int collectionSizeOrDefault(Iterable iterable) {
        ChangeDetector.checkNotNullParameter(iterable, "<this>");
        // Any Iterable that is not a Collection gets the fixed value 10, so the result is an exact
        // size only for collections.
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }

    public static final void copyRangeWithDefaults(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex) {
        ChangeDetector.checkNotNullParameter(source, "<this>");
        ChangeDetector.checkNotNullParameter(destination, "destination");
        // The copy length is endIndex - startIndex; start 2 and end 5 copy three elements into
        // destination[offset] through destination[offset + 2].
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    // Bits 2, 4 and 8 of the mask replace the offset, start and end with their defaults.
    public static void copyRangeWithDefaults$default(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex, int mask) {
        int start;
        if ((mask & 2) != 0) {
            destinationOffset = 0;
        }
        if ((mask & 4) != 0) {
            start = 0;
        } else {
            start = startIndex;
        }
        if ((mask & 8) != 0) {
            endIndex = source.length;
        }
        copyRangeWithDefaults(source, destination, destinationOffset, start, endIndex);
    }

    protected CollectionUtilsKt() {
        super(0);
    }
}
