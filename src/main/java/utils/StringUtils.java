/*
 * Blank checks that accept null: null, an empty string or only whitespace (by String.trim) counts
 * as blank.
 */
package utils;

public class StringUtils {
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }
}
