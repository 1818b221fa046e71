/*
 * Binary search over the first size entries of an ascending int or long array. Each returns the
 * index of a match, or the bitwise complement of the insertion point when the value is absent.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;

public abstract class ArraySearch {

    public static final int[] EMPTY_INTS = new int[0];

    public static final Object[] EMPTY_OBJECTS = new Object[0];

    public static final int binarySearchInt(int size, int value, int[] array) {

        Intrinsics.checkNotNullParameter(array, "array");
        int high = size - 1;
        int low = 0;
        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even when low + high overflows int.
            int mid = (low + high) >>> 1;
            int midValue = array[mid];
            if (midValue < value) {
                low = mid + 1;
            } else {
                if (midValue <= value) {
                    return mid;
                }
                high = mid - 1;
            }
        }
        // For example [2, 5, 9] with size 3 and value 6 ends with low 2 and returns ~2 = -3; a
        // caller gets the insertion index 2 back with ~. With duplicates, any matching index may
        // be returned.
        return ~low;
    }

    /**
     * Same steps as binarySearchInt for long values; note the different parameter order.
     */
    public static final int binarySearchLong(long[] array, int size, long value) {

        Intrinsics.checkNotNullParameter(array, "array");
        int high = size - 1;
        int low = 0;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            long midValue = array[mid];
            if (midValue < value) {
                low = mid + 1;
            } else {
                if (midValue <= value) {
                    return mid;
                }
                high = mid - 1;
            }
        }
        return ~low;
    }

}
