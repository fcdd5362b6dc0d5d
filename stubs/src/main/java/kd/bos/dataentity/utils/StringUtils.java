// Stand-in for the platform's StringUtils (dataentity): null-safe tests, comparison and splitting of text.
package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /** Whether a value is null or its text is only white space. */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean equals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }

    /** The pieces of a text between occurrences of the whole separator, empty pieces left out; null gives null. */
    public static String[] split(String text, String separator) {
        if (text == null) {
            return null;
        }
        List<String> pieces = new ArrayList<>();
        int start = 0;
        int at;
        while (!separator.isEmpty() && (at = text.indexOf(separator, start)) >= 0) {
            if (at > start) {
                pieces.add(text.substring(start, at));
            }
            start = at + separator.length();
        }
        if (start < text.length()) {
            pieces.add(text.substring(start));
        }
        return pieces.toArray(new String[0]);
    }
}
