// Stand-in for the platform's KDException: the unchecked exception with an ErrorCode; its message is the
// code's message filled with the arguments ({0}, {1}...), and a Throwable among the arguments is its cause.
package kd.bos.exception;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(message(errorCode, args), cause(args));
        this.errorCode = errorCode;
    }

    private static String message(ErrorCode errorCode, Object[] args) {
        String text = errorCode == null ? null : errorCode.getMessage();
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text.replace("'", "''"), args);
    }

    private static Throwable cause(Object[] args) {
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof Throwable) {
                    return (Throwable) arg;
                }
            }
        }
        return null;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /** The stack trace of this exception (and its causes) as text. */
    public String getStackTraceMessage() {
        StringWriter text = new StringWriter();
        printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
