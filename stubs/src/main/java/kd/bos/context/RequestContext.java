// Stand-in for the platform's RequestContext: the user, tenant and account of the request, one per thread; a
// thread without its own sees the one that the host runner set last.
package kd.bos.context;

import java.io.Serializable;

import kd.bos.lang.Lang;

public class RequestContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private static volatile RequestContext shared;

    private String userId = "0";
    private String tenantId = "tenant";
    private String accountId = "account";
    private String traceId = "";
    private String globalSessionId = "";
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        return context != null ? context : shared;
    }

    /**
     * A context created here is also set as the shared one that threads without their own see,
     * where the platform binds it only to the calling thread.
     */
    public static RequestContext getOrCreate() {
        RequestContext context = get();
        if (context == null) {
            context = new RequestContext();
            set(context);
        }
        return context;
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
        shared = context;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
