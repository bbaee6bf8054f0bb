/*
 * Immutable description of one plugin, read by PluginLoader and PluginManager to build and look up
 * instances.
 */
package galnofen.android.impl.plugin;

import java.util.List;

import galnofen.android.impl.plugin.interfaces.Plugin;

public class PluginMetadata {

    /**
     * Needs a public no-argument constructor, because PluginLoader creates instances through
     * getConstructor().
     */
    private final Class<? extends Plugin> pluginClass;
    private final List<Class<?>> interfaces;
    private final String pluginVersion;
    /**
     * Key PluginLoader uses to find the plugin's envars, including its "enabled" flag.
     */
    private final String envarsNamespace;
    /**
     * Key for PluginManager's cache and for lookup through discovery.
     */
    private final String pluginName;
    /**
     * Must be true for the plugin to load under a Child age rating.
     */
    private final boolean isChildSafe;
    /**
     * Checked only under a Child age rating: each name must resolve through Class.forName, and
     * null means no check.
     */
    private final List<String> requiredChildSafeClasses;

    public Class<? extends Plugin> getPluginClass() {
        return pluginClass;
    }

    public List<Class<?>> getInterfaces() {
        return interfaces;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public String getEnvarsNamespace() {
        return envarsNamespace;
    }

    public String getPluginName() {
        return pluginName;
    }

    public boolean isChildSafe() {
        return isChildSafe;
    }

    public List<String> getRequiredChildSafeClasses() {
        return requiredChildSafeClasses;
    }

    public PluginMetadata(final Class<? extends Plugin> pluginClass,
            final List<Class<?>> interfaces,
            final String pluginVersion,
            final String envarsNamespace,
            final String pluginName,
            final boolean isChildSafe,
            final List<String> requiredChildSafeClasses) {

        this.pluginClass = pluginClass;
        this.interfaces = interfaces;
        this.pluginVersion = pluginVersion;
        this.envarsNamespace = envarsNamespace;
        this.pluginName = pluginName;
        this.isChildSafe = isChildSafe;
        this.requiredChildSafeClasses = requiredChildSafeClasses;
    }

}
