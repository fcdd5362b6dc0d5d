// Stand-in for the platform's HRStringUtils: null-safe string tests and comparison.
package kd.hr.hbp.common.util;

public final class HRStringUtils {

    private HRStringUtils() {
    }

    /** Whether a value is null or its text is empty. */
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /** Whether a text is null, empty or only whitespace. */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** Equality of two texts; two nulls are equal. */
    public static boolean equals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }
}
