/*
 * Picks the app's Configuration. A passed-in object wins; otherwise a fixed default class is
 * instantiated by name, then a class named in the manifest meta-data, and construction fails if
 * neither yields one. Each fallback loads through the application class loader and calls the
 * no-argument constructor. A failure there is logged and becomes null so the next source is tried.
 */
package galnofen.android.impl.configuration;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import galnofen.android.Configuration;
import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.util.Logger;

/**
 * ConfigurationLoader for Galnofen
 * Priority :
 * 1> Configuration Object passed in
 * 2> Default Configuration class
 * 3> AndroidManifest configuration class
 */
public class ConfigurationLoader {

    private static final String STRING_DEFAULT_APP_CONFIG =
        "galnofen.android.DefaultAppConfig";
    private static final String STRING_MANIFEST_CONFIG_CLASS =
        "galnofen.android.config.class";

    private static final Logger LOGGER = new Logger(ConfigurationLoader.class, "LOADER");
    private Configuration configuration;

    public ConfigurationLoader(Configuration config, Context context) throws GalnofenException {
        if (config != null) {
            configuration = config;
        } else {
            configuration = loadDefaultConfiguration(context);
            // The manifest is consulted only when the default class gave nothing.
            if (configuration == null) {
                configuration = loadManifestConfiguration(context);
            }
            // Null here means every source failed, so no loader ever leaves the field null.
            if (configuration == null) {
                throw ExceptionManager.newException(
                        GalnofenException.class,
                        "App config not found.");
            }
        }
    }

    private static Configuration loadDefaultConfiguration(Context context) {
        Configuration configuration = null;
        try {
            configuration = loadConfiguration(STRING_DEFAULT_APP_CONFIG, context);
        } catch (Exception e) {
            LOGGER.i(
                    "Cannot not config from default class",
                    e);
        }
        return configuration;
    }

    private static Configuration loadManifestConfiguration(Context context) {
        Configuration configuration = null;
        try {
            // GET_META_DATA is required for metaData to be filled; a missing bundle or key fails,
            // is caught, and yields null.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);
            configuration = loadConfiguration(
                    appInfo.metaData.getString(STRING_MANIFEST_CONFIG_CLASS),
                    context);
        } catch (Exception e) {
            LOGGER.i(
                    "Cannot not config from AndroidManifest.xml ",
                    e);
        }
        return configuration;
    }

    private static Configuration loadConfiguration(String className, Context context)
            throws Exception {
        Configuration config = null;
        // Unchecked cast; a class that is not a Configuration fails when the new instance is
        // assigned, with ClassCastException, caught by the two loaders.
        Class<Configuration> clz = (Class<Configuration>)
                context.getApplicationContext().getClassLoader().loadClass(className);
        // Needs an accessible no-argument constructor; its exceptions propagate to the caller's
        // catch.
        config = clz.newInstance();
        if (config == null
                || !(config instanceof Configuration)) {
            config = null;
        }
        return config;
    }

    /**
     * Non-null for any successfully constructed loader.
     */
    public Configuration getConfiguration() {
        return this.configuration;
    }
}
