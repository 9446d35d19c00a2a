package a.b.k;

/**
 * The project's small string helper, kept under the short name its callers use.
 */
public final class v {

    private v() {
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean a(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /** Null for null, else the value's toString. */
    public static String b(Object value) {
        return value == null ? null : value.toString();
    }

    /** True for null or an empty string. */
    public static boolean d(String value) {
        return value == null || value.isEmpty();
    }

    /** True for a string with at least one character. */
    public static boolean e(String value) {
        return !d(value);
    }

    /** Null for an empty string, else the value itself. */
    public static String f(String value) {
        return d(value) ? null : value;
    }
}
