// Stand-in for the platform's HRPlugInProxyFactory: makes the extension-point proxy around a default implementation.
package kd.hr.hbp.business.service.diff;

import kd.bos.extplugin.PluginFilter;

public final class HRPlugInProxyFactory {

    private HRPlugInProxyFactory() {
    }

    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> interfaceClass, String pluginKey,
            PluginFilter filter) {
        return new HRPluginProxy<>(defaultImpl, interfaceClass, pluginKey, filter);
    }
}
