// Stand-in for the platform's CommonUtil (full text): the stack trace of an exception as text.
package kd.bos.fulltext.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class CommonUtil {

    private CommonUtil() {
    }

    public static String getStackTrace(Exception exception) {
        StringWriter text = new StringWriter();
        exception.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
