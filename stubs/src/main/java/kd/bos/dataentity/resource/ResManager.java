// Stand-in for the platform's ResManager: gives the default text of a resource, its {0}, {1}... filled with its
// arguments.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0 || text == null) {
            return text;
        }
        return java.text.MessageFormat.format(text, args);
    }
}
