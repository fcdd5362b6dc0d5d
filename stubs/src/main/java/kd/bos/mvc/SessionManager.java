// Stand-in for the platform's SessionManager: the open form pages of the session by page id, and a CSRF token per
// global session.
package kd.bos.mvc;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();
    private static final Map<String, String> CSRF_TOKENS = new ConcurrentHashMap<>();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The token of a global session, made on first use. */
    public static String getCSRFTokenValue(String globalSessionId) {
        return CSRF_TOKENS.computeIfAbsent(String.valueOf(globalSessionId), id -> UUID.randomUUID().toString());
    }

    public void addView(IFormView view) {
        views.put(view.getFormShowParameter().getPageId(), view);
    }

    public void removeView(String pageId) {
        views.remove(pageId);
    }

    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    /** The same page; the caller registers no plugin listeners on it. */
    public IFormView getViewNoPlugin(String pageId) {
        return views.get(pageId);
    }

    /** The cache of an open page, or an empty cache for a page that is not open. */
    public IPageCache getPageCache(String pageId) {
        IFormView view = views.get(pageId);
        return view == null ? new PageCache(pageId) : view.getPageCache();
    }
}
