package galnofen.android.impl.plugin;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.PluginException;
import galnofen.android.impl.optout.ChildSafe;
import galnofen.android.impl.plugin.interfaces.Plugin;
import galnofen.android.impl.plugin.interfaces.SystemPlugin;
import galnofen.android.impl.services.Envars;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is responsible for finding available plugins.
 */
public class PluginDiscovery
{

	private static final Logger log = new Logger(PluginDiscovery.class);

	/**
	 * Replaced by the discovery's own map on each scan.
	 */
	private HashMap<String, Class<? extends Plugin>> allPlugins = new HashMap<String, Class<? extends Plugin>>();
	/**
	 * Keyed by plugin name, which is the part after the colon in the envars key, or the whole key.
	 */
	private final HashMap<String, PluginMetadata> pluginRegistry = new HashMap<String, PluginMetadata>();
	/**
	 * Keyed by the full interface name. Each list holds plugins in registration order.
	 */
	private final HashMap<String, LinkedList<PluginMetadata>> interfaceRegistry =
			new HashMap<String, LinkedList<PluginMetadata>>();

	/**
	 * Both lists are in registration order.
	 */
	private final LinkedList<PluginMetadata> preloadPlugins = new LinkedList<PluginMetadata>();
	private final LinkedList<PluginMetadata> systemPlugins = new LinkedList<PluginMetadata>();

	private final Envars envars;
	private final GalnofenContext context;
	private final GalnofenDiscovery galnofenDiscovery;

	public PluginDiscovery(final GalnofenContext context, final Envars envars, final GalnofenDiscovery galnofenDiscovery) throws GalnofenException {
		if (envars == null && galnofenDiscovery==null)
			ExceptionManager.newException(PluginException.class, "Illegal Operation, plugin context or galnofenDiscovery is null");
		this.envars = envars;
		this.context = context;
		this.galnofenDiscovery = galnofenDiscovery;
	}

	public LinkedList<PluginMetadata> getPluginsByInterface(final Class<?> cls)
	{
		// An unknown interface gets a new empty list. Registered lists are returned as the same
		// instances held here.
		LinkedList<PluginMetadata> plugins = interfaceRegistry.get(cls.getName());
		if(plugins == null) {
			plugins = new LinkedList<PluginMetadata>();
		}
		return plugins;
	}

	public PluginMetadata getMetadataByName(final String name)
	{
		return pluginRegistry.get(name);
	}

	public LinkedList<PluginMetadata> getPreloadPlugins()
	{
		return preloadPlugins;
	}


	public void discover() throws GalnofenException
	{
		log.d("#DISCOVERY START");
		// Keys under galnofen.plugins are merged over the top-level keys, and then "galnofen" is
		// dropped. Each remaining key names a plugin. Example:
		// {"galnofen":{"plugins":{"push":{}}},"ads":{}} yields the keys push and ads.
		JSONObject envars = this.envars.getEnvars();

		// get core plugins from galnofen.plugins envars
		final JSONObject galnofenNamespaceEnvars = envars.optJSONObject("galnofen");
		JSONObject galnofenSystem = new JSONObject();
		if (galnofenNamespaceEnvars != null && galnofenNamespaceEnvars.has("plugins")) {
			galnofenSystem = galnofenNamespaceEnvars.optJSONObject("plugins");
		}

		// merge envars
		JSONObject flattenedEnvars = new JSONObject();
		flattenedEnvars = JsonHelper.mergeJSONObject(flattenedEnvars, envars);
		// system envars override any naming collision
		flattenedEnvars = JsonHelper.mergeJSONObject(flattenedEnvars, galnofenSystem);

		// at the end, remove the galnofen namespace envars
		flattenedEnvars.remove("galnofen");

		

		/**
		 * Parse through the envars and find all potential plugins.
		 */
		scanPluginClasses();
		JSONArray ids = flattenedEnvars.names();
		if (ids != null)
		{
			// A failing key is logged and skipped, so the remaining keys are still tried.
			for (int i = 0; i < ids.length(); i++)
			{
				try
				{
					String key = ids.optString(i, "");
					discoverAndRegisterPluginMetadata(key);
				}
				catch (Exception ex)
				{
					log.d(ex);
				}
			}
		}

		/**
		 * Force all System plugins to be registered, even if they are not listed in the envars.
		 */
		final ArrayList<Class<? extends Plugin>> pluginClasses = new ArrayList<Class<? extends Plugin>>(galnofenDiscovery.getPluginClasses().values());
		// Envars keys run first, so an envars entry that claims the derived name wins over the
		// forced registration.
		for (final Class<? extends Plugin> pluginClass : pluginClasses) {
			if (SystemPlugin.class.isAssignableFrom(pluginClass)) {
				try {
					// Text before the first "Plugin", lowercased. For example, "AnalyticsPlugin"
					// gives "analytics".
					final String systemPluginName = pluginClass.getSimpleName().split("Plugin")[0].toLowerCase();
					discoverAndRegisterPluginMetadata(systemPluginName);
				}
				catch (Exception ex) {
					log.d(ex);
				}
			}
		}

		log.d("#DISCOVERY END");
	}

	/**
	 * Method for scanning plugin classes.
	 */
	protected void scanPluginClasses()
	{
		allAvailablePlugins();
	}

	/*Method for return allPlugins, private method*/
	private HashMap<String, Class<? extends Plugin>> allAvailablePlugins() {
		allPlugins = galnofenDiscovery.getPluginClasses();
		return allPlugins;
	}

	/**
	 * Method for return the list of class's interface, private method
	 * @param pluginClass 	java class containing the interface
	 * @return interfaceList
	 */
	private LinkedList<Class<?>> getClassInterface(Class<? extends Plugin> pluginClass) {
		LinkedList<Class<?>> interfaceList = new LinkedList<Class<?>>();
		for (Class<?> i : pluginClass.getInterfaces()) {
			interfaceList.add(i);
		}
		return interfaceList;
	}

	/**
	 * Finds and registers the plugin metadata for the given envars key,
	 * of the form plugin or plugin:name, into pluginRegistry.
	 *
	 * The metadata is also added to interfaceRegistry under each interface
	 * the plugin class implements.
	 *
	 * @param key envars key in the form plugin or plugin:name
	 * @return Metadata registered for the plugin name, or null
	 * @throws GalnofenException
	 */
	private PluginMetadata discoverAndRegisterPluginMetadata(final String key) throws GalnofenException
	{
		/**
		 * The part before the colon gives the plugin class, the optional part
		 * after it the plugin name.
		 */
		final String keyArr[] = key.split(":");
		// "push:main" gives class PushPlugin and name main. "push" gives PushPlugin and name push.
		// Parts after a second colon are ignored. An empty key throws on charAt, and the caller
		// logs it.
		String pluginClassName = null;
		String pluginName = null;
		if (keyArr.length > 1)
		{
			pluginClassName = keyArr[0];
			pluginName = keyArr[1];
		}
		else
		{
			pluginClassName = keyArr[0];
			pluginName = keyArr[0];
		}
		//UPPER 1st char
		pluginClassName = Character.toUpperCase( pluginClassName.charAt(0) ) + pluginClassName.substring( 1 ) + "Plugin";
		/**
		 * Check if the plugin has already been found and registered.
		 * If the name is already registered then only the first will be used.
		 */
		if (!pluginRegistry.containsKey(pluginName)) {
			/**
			 * Check if this is a valid plugin by searching for the
			 * plugin annotation in the plugin class objects.
			 */
			final Class<? extends Plugin> pluginClass = galnofenDiscovery.findPluginClass(pluginClassName);
			// A class absent from the build registers nothing, and null is returned.
			if(pluginClass != null)
			{
				// getInterfaces lists only interfaces declared directly on the class, not ones
				// inherited through a superclass.
				final LinkedList<Class<?>> pluginInterfaceList = getClassInterface(pluginClass);
				/**
				 * Inspect the annotations to get plugin version and
				 * plugin dependencies
				 */
				final galnofen.android.impl.plugin.anotations.Plugin annotation =
						pluginClass.getAnnotation(galnofen.android.impl.plugin.anotations.Plugin.class);
				
				if(annotation == null)
				{
					throw ExceptionManager.newException(PluginException.class,
							String.format("Cannot find annotation galnofen.android.core.plugin.anotations.Plugin for plugin %s",
									pluginName));
				}
				else
				{
					String pluginVersion = annotation.version();

					/**
					 * This checks if the plugin has a dependency and if that
					 * dependency can be loaded from the APK.
					 */
					final String dependency = annotation.ensureExist();
					// The dependency is loaded from the APK with a fresh class loader. Failure
					// throws PluginException, and nothing is registered.
					if(dependency != null && !dependency.equals(""))
					{
						try
						{
							Context ctx  = context.getContext();
							final ApplicationInfo appinfo = ctx.getPackageManager().getApplicationInfo(
									ctx.getPackageName() ,0);
							final String source = appinfo.sourceDir;
							final ClassLoader parent = new PathClassLoader(source,Thread.currentThread()
									.getContextClassLoader());
							/* This loader will now scan the APK to find the classes too */
							final DexClassLoader clsLoader = new DexClassLoader(
									source, 
									new ContextWrapper(ctx).getCacheDir().getAbsolutePath(),
									null, 
									parent);
							clsLoader.loadClass(dependency);
						}
						catch (Exception ex)
						{
							throw ExceptionManager.wrapException(PluginException.class,
									"Plugin dependencies not resolved,  " + dependency + " not found.", ex);
						}
					}
					
					/**
					 * Check OS version
					 */
					final int minimumOSVersion = annotation.minimumOSVersion();
					final int maximumOSVersion = annotation.maximumOSVersion();
					// The minimum is inclusive and the maximum exclusive: min 21 with max 30
					// accepts SDK 21 to 29.
					if(minimumOSVersion > Build.VERSION.SDK_INT || Build.VERSION.SDK_INT >= maximumOSVersion){
						throw ExceptionManager.newException(PluginException.class,
								"Plugin is not supported under this System version: " + Build.VERSION.SDK_INT);
					}
					/**
					 * Check child safety restriction
					 */
					final ChildSafe childSafe = pluginClass.getAnnotation(ChildSafe.class);
					// Any ChildSafe annotation forces opt-out, even one with an empty class list.
					final boolean forceOptOut = childSafe != null;
					final List<String> childSafeClasses =
							forceOptOut && childSafe.childSafeClasses().length != 0 ?
									Arrays.asList(childSafe.childSafeClasses()) :
									null;

					/**
					 * All information is in place for constructing the metadata.
					 */
					PluginMetadata pluginMetadata = new PluginMetadata(pluginClass,
							pluginInterfaceList,
							pluginVersion,
							key,
							pluginName,
							forceOptOut,
							childSafeClasses);
					// Reached only after every check passes, so a rejected key leaves the name
					// free for a later key.
					pluginRegistry.put(pluginName, pluginMetadata);
					if (SystemPlugin.class.isAssignableFrom(pluginClass)) {
						log.d("new system plugin metadata registered: %s", pluginName);
					} else {
						log.d("new plugin metadata registered: %s", pluginName);
					}

					/**
					 * Add plugin metadata to the interface registry so that
					 * interfaces map to plugins.
					 */
					for(Class<?> clazzInterface : pluginInterfaceList){
						LinkedList<PluginMetadata> interfacePlugin = interfaceRegistry.get(clazzInterface.getName());
						/**
						 * Create the interface list in the registry if it does not already exist.
						 */
						if(interfacePlugin == null){
							interfacePlugin = new LinkedList<PluginMetadata>();
							interfaceRegistry.put(clazzInterface.getName(), interfacePlugin);
						}
						/**
						 * Add the plugin to the interface list, if it is not already in there
						 */
						if(!interfacePlugin.contains(pluginMetadata)) interfacePlugin.add(pluginMetadata);
					}

					if (SystemPlugin.class.isAssignableFrom(pluginClass))
					{
						systemPlugins.add(pluginMetadata);
					}
					if (annotation.preload())
					{
						preloadPlugins.add(pluginMetadata);
					}
					
				}
			}					

		}

		// When the name was already taken, this returns the earlier registration, even if it came
		// from a different key.
		return pluginRegistry.get(pluginName);

	}

	public LinkedList<PluginMetadata> getSystemPlugins()
	{
		return systemPlugins;
	}
}
