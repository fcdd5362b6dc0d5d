// Stand-in for the platform's SessionManager: one CSRF token per global session, made on first use.
package kd.bos.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {

    private static final Map<String, String> CSRF_TOKENS = new ConcurrentHashMap<>();

    public static String getCSRFTokenValue(String globalSessionId) {
        return CSRF_TOKENS.computeIfAbsent(String.valueOf(globalSessionId), id -> UUID.randomUUID().toString());
    }
}
