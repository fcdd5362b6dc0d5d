// Stand-in for the platform's StringUtils (util): null-safe tests, comparison and splitting of text.
package kd.bos.util;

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

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean equals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }

    /** The pieces of a text between any of the separator characters; empty pieces left out when asked. */
    public static String[] split(String text, boolean removeEmpty, char[] separators) {
        if (text == null) {
            return null;
        }
        List<String> pieces = new ArrayList<>();
        StringBuilder piece = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (new String(separators).indexOf(c) >= 0) {
                if (!removeEmpty || piece.length() > 0) {
                    pieces.add(piece.toString());
                }
                piece.setLength(0);
            } else {
                piece.append(c);
            }
        }
        if (!removeEmpty || piece.length() > 0) {
            pieces.add(piece.toString());
        }
        return pieces.toArray(new String[0]);
    }
}
