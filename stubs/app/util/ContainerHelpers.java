// Stand-in for androidx.collection.ContainerHelpers.binarySearch.
package app.util;

public final class ContainerHelpers {
    private ContainerHelpers() {
    }

    /** Index of value in the first size entries of the sorted array, or ~insertionPoint. */
    public static int binarySearch(int[] array, int size, int value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int midVal = array[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }
}
