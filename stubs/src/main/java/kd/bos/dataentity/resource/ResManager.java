// Stand-in for the platform's ResManager: gives the default text of a resource, its {0}, {1}... (or %1$s, %2$s...)
// filled with its arguments.
package kd.bos.dataentity.resource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ResManager {

    private static final Pattern INDEXED = Pattern.compile("%(\\d+)\\$s");

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0 || text == null) {
            return text;
        }
        if (text.contains("$s")) {
            Matcher m = INDEXED.matcher(text);
            StringBuilder out = new StringBuilder();
            while (m.find()) {
                int i = Integer.parseInt(m.group(1)) - 1;
                m.appendReplacement(out, Matcher.quoteReplacement(i < args.length ? String.valueOf(args[i]) : m.group()));
            }
            return m.appendTail(out).toString();
        }
        return java.text.MessageFormat.format(text, args);
    }
}
