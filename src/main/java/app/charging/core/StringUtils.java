package app.charging.core;

/**
 * The project's small string helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean equals(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /** Null for null, else the value's toString. */
    public static String toStringOrNull(Object value) {
        return value == null ? null : value.toString();
    }

    /** True for null or an empty string. */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** True for a string with at least one character. */
    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /** Null for an empty string, else the value itself. */
    public static String emptyToNull(String value) {
        return isEmpty(value) ? null : value;
    }
}
