// Stand-in for the platform's ResManager: gives the default text of a resource, its {0}, {1}... (or %1$s, %2$s...)
// filled with its arguments.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0 || text == null) {
            return text;
        }
        String filled = java.text.MessageFormat.format(text, args);
        for (int i = args.length; i > 0; i--) {
            filled = filled.replace("%" + i + "$s", String.valueOf(args[i - 1]));
        }
        return filled;
    }
}
