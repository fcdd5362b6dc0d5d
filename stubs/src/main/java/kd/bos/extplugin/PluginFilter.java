// Stand-in for the platform's PluginFilter: picks the extension plugins that a plugin proxy runs (callers pass null).
package kd.bos.extplugin;

public interface PluginFilter {
}
