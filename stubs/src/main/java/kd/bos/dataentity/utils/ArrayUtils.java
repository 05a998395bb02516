package kd.bos.dataentity.utils;

import java.util.Arrays;

/**
 * Host stand-in: array helpers.
 */
public class ArrayUtils {
    private ArrayUtils() {
    }

    /** A copy of the array, of the same component type, with the element added at the end. */
    public static <T> T[] add(T[] array, T element) {
        T[] copy = Arrays.copyOf(array, array.length + 1);
        copy[array.length] = element;
        return copy;
    }
}
