// Stand-in for the platform's HRObjectUtils: null/empty tests for any value and null-safe equality.
package kd.hr.hbp.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public final class HRObjectUtils {

    private HRObjectUtils() {
    }

    /**
     * Whether a value is null, or an empty text, collection, map or array. Numbers (0 too) and other objects are
     * not empty.
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        return false;
    }

    /** Null-safe equality by equals(). */
    public static boolean equals(Object left, Object right) {
        return Objects.equals(left, right);
    }
}
