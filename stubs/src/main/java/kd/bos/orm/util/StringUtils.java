package kd.bos.orm.util;

/**
 * Host stand-in: text check of the query layer.
 */
public class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
