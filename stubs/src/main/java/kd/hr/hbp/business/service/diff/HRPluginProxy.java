// Stand-in for the platform's HRPluginProxy: an extension point; none are registered, so it runs the default one.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.extplugin.PluginFilter;

public class HRPluginProxy<T> {

    private final T defaultImpl;

    public HRPluginProxy(T defaultImpl, Class<T> interfaceClass, String pluginKey, PluginFilter filter) {
        this.defaultImpl = defaultImpl;
    }

    /** Runs the call on the replacing extensions, or (none being registered) on the default implementation. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>(1);
        results.add(call.apply(defaultImpl));
        return results;
    }

    /** Runs the call on the default implementation, then on the extensions (none are registered). */
    public void callAfter(Function<T, ?> call) {
        call.apply(defaultImpl);
    }
}
