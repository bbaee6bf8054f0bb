/*
 * Builds one plugin instance from its metadata by reflection and gives it the shared context and
 * metadata. It then applies the child age-rating rule and the plugin's envars "enabled" flag,
 * calls init, and registers the plugin on the system channel if it is a Callback. PluginManager
 * calls run on its own thread and then reads pluginLoaded and getPlugin. Every failure is caught
 * and logged inside load, so the caller only sees pluginLoaded return false.
 */
package galnofen.android.impl.plugin;

import java.lang.reflect.Constructor;

import galnofen.android.AgeRatingException;
import galnofen.android.Callback;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.PluginException;
import galnofen.android.impl.plugin.interfaces.Plugin;
import galnofen.android.impl.plugin.interfaces.SystemPlugin;
import galnofen.android.impl.services.Envars;
import galnofen.android.impl.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginLoader<T extends Plugin> implements Runnable {

    private static Logger log = new Logger(PluginLoader.class);
    private final PluginMetadata metadata;
    private final PluginContext context;
    private T plugin;
    /**
     * Set only after init and callback registration succeed; it stays false for a disabled,
     * refused or failed plugin.
     */
    private boolean isDone;
    private boolean childSafeRequired;

    public PluginLoader(PluginMetadata metadata, PluginContext context, boolean childSafeRequired) {
        this.metadata = metadata;
        this.context = context;
        this.childSafeRequired = childSafeRequired;
    }

    private void load() {
        try {
            // getConstructor finds only a public no-argument constructor; without one the
            // exception is logged as a warning below.
            Constructor<? extends Plugin> constructor = metadata.getPluginClass().getConstructor();
            Object instance = constructor.newInstance();
            if (Plugin.class.isInstance(instance)) {
                Plugin plugin = (Plugin) instance;
                // Set before isPluginEnabled runs, because that method reads the namespace through
                // plugin.getMetadata().
                plugin.setPluginContext(context);
                plugin.setMetadata(metadata);

                boolean passedChildVerification = true;

                if (childSafeRequired) {
                    if (metadata.isChildSafe()) {
                        if (metadata.getRequiredChildSafeClasses() != null) {
                            // A null list skips the class check; the first name Class.forName
                            // cannot resolve fails verification and ends the loop.
                            for (String className : metadata.getRequiredChildSafeClasses()) {
                                try {
                                    Class.forName(className);

                                } catch (ClassNotFoundException ex) {
                                    passedChildVerification = false;
                                    break;
                                }
                            }
                        }
                    } else {
                        passedChildVerification = false;
                    }
                }

                if (!passedChildVerification) {
                    // Caught just below and logged at debug level rather than as a warning.
                    throw ExceptionManager.newException(AgeRatingException.class, metadata.getPluginName()
                            + " cannot be loaded. Required age rating is not met.");
                } else if (isPluginEnabled(plugin)) {
                    plugin.init();
                    if (plugin instanceof Callback) {
                        context.getGalnofenServices().getCallbackCenter().addCallback((Callback) plugin,
                                context.getGalnofenServices().getCallbackCenter().getChannelManager().getSystemChannel());
                    }
                    this.plugin = (T) plugin;
                    isDone = true;
                }
            } else {
                throw ExceptionManager.newException(PluginException.class, "Plugin is not a subclass of interface " + Plugin.class.getName());
            }
        } catch (AgeRatingException e) {
            log.d("Error during instantiating plugins", e);
        } catch (Throwable ex) {
            log.w("Error during instantiating plugins", ex);
        }
    }

    public boolean pluginLoaded() {
        return isDone;
    }

    public T getPlugin() {
        return plugin;
    }

    @Override
    public void run() {
        this.load();

    }

    /**
     * Enabled only if envars exist under the namespace or the plugin is a SystemPlugin, and then
     * "enabled" decides, defaulting to true. Example: a plain plugin with no entry is disabled,
     * while a SystemPlugin with no entry and no "enabled" key in its defaults is enabled.
     */
    public boolean isPluginEnabled(Plugin plugin) {
        Envars envars = context.getEnvars();
        boolean hasEnvars = envars.hasEnvarsWithName(plugin.getMetadata().getEnvarsNamespace());
        if (plugin instanceof SystemPlugin) {
            hasEnvars = true;
        }
        return hasEnvars ? getPluginEnvars(plugin).optBoolean("enabled", true) : false;
    }

    private JSONObject getPluginEnvars(Plugin plugin) {
        Envars envars = context.getEnvars();
        JSONObject pluginEnvars = envars.getJson(plugin.getMetadata().getEnvarsNamespace());
        // Falls back to the SystemPlugin's defaults only when no JSON is stored; a JSONException
        // from them leaves null.
        if (!envars.hasJson(plugin.getMetadata().getEnvarsNamespace())
                && plugin instanceof SystemPlugin) {
            pluginEnvars = null;
            try {
                pluginEnvars = ((SystemPlugin) plugin).getDefaultEnvars();
            } catch (JSONException e) {
            }
        }
        // An empty object replaces null, so optBoolean returns its default instead of failing.
        if (pluginEnvars == null) {
            pluginEnvars = new JSONObject();
        }
        return pluginEnvars;
    }
}
