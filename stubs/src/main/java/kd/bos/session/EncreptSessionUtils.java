// Stand-in for the platform's EncreptSessionUtils: local file urls carry no session, so a url stays as it is.
package kd.bos.session;

public class EncreptSessionUtils {

    public static String encryptHttpUrlSession(String url) {
        return url;
    }
}
