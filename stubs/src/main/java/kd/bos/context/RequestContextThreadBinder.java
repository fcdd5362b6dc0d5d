// Stand-in for the platform's RequestContextThreadBinder: binds a request context to the current thread.
package kd.bos.context;

public final class RequestContextThreadBinder {

    private RequestContextThreadBinder() {
    }

    public static void bind(RequestContext context) {
        RequestContext.set(context);
    }
}
