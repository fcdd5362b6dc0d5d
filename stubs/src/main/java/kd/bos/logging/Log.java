// Stand-in for the platform's Log: writes to standard error, with "{}" placeholders filled from the arguments.
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        write("INFO", message, args);
    }

    public void warn(String message, Object... args) {
        write("WARN", message, args);
    }

    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }

    public void error(Throwable error) {
        write("ERROR", String.valueOf(error), new Object[] {error});
    }

    /**
     * Debug messages are always dropped here, unlike the platform's Log, which writes them when
     * debug level is enabled.
     */
    public void debug(String message, Object... args) {
    }

    private void write(String level, String message, Object[] args) {
        StringBuilder text = new StringBuilder();
        String pattern = String.valueOf(message);
        int from = 0;
        int used = 0;
        int at;
        while (args != null && used < args.length && (at = pattern.indexOf("{}", from)) >= 0) {
            text.append(pattern, from, at).append(args[used++]);
            from = at + 2;
        }
        text.append(pattern.substring(from));
        Throwable error = null;
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            error = (Throwable) args[args.length - 1];
            if (used < args.length) {
                text.append(' ').append(error);
            }
        }
        System.err.println(level + " [" + name + "] " + text);
        if (error != null && "ERROR".equals(level) && Boolean.getBoolean("host.trace")) {
            error.printStackTrace();
        }
    }
}
