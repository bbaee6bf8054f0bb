/*
 * Loads plugins by name and caches each enabled one that loads successfully, keyed by name.
 * Metadata comes from PluginDiscovery, and each load runs a PluginLoader synchronously on the
 * calling thread, with the child-safe rule taken from the current age rating. init discovers
 * plugins, preloads system plugins and then preload plugins, and always ends by notifying
 * PluginMangerLifeCycleCallback on the system channel. Envars loads, envars updates and opt-out
 * changes all re-run init.
 */
package galnofen.android.impl.plugin;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import galnofen.android.AgeRating;
import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.OptOutChangeCallback;
import galnofen.android.impl.PluginException;
import galnofen.android.impl.callback.Channel;
import galnofen.android.impl.module.ModuleManager;
import galnofen.android.impl.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.impl.plugin.interfaces.Plugin;
import galnofen.android.impl.util.Logger;

public class PluginManager implements
		EnvarsLifecycleCallback,
		OptOutChangeCallback {

	private static Logger LOGGER = new Logger(PluginManager.class, "PLUGIN");

	private PluginContext pluginContext;
	private PluginDiscovery pluginDiscovery;
	private HashMap<String, Plugin> pluginCache = new HashMap<String, Plugin>();

	public PluginManager(
			GalnofenContext galnofenContext,
			GalnofenServices services,
			PluginDiscovery pluginDiscovery,
			ModuleManager moduleManager) throws GalnofenException {

		pluginContext = new PluginContext(galnofenContext, services, moduleManager);
		this.pluginDiscovery = pluginDiscovery;
	}

	public synchronized void init() {
		try {
			pluginDiscovery.discover();
			preloadPlugins();
		} catch (GalnofenException e) {
			LOGGER.d(e);
		} finally {
			Channel systemCh = pluginContext.getGalnofenServices().getCallbackCenter()
					.getChannelManager().getSystemChannel();
			PluginMangerLifeCycleCallback callback = pluginContext.getGalnofenServices()
					.getCallbackCenter().getCallback(PluginMangerLifeCycleCallback.class,
					systemCh);
			callback.onPluginManagerUpdate();
		}
	}

	public <T extends Plugin> LinkedList<T> getPlugins(Class<? extends T> type)
			throws GalnofenException {

		// Each match goes through the cached getPlugin; failed, missing or disabled plugins are
		// logged and skipped, so the list can be empty.
		LinkedList<PluginMetadata> metas = pluginDiscovery.getPluginsByInterface(type);
		LinkedList<T> plugins = new LinkedList<T>();
		for (PluginMetadata meta : metas) {
			try {
				T plugin = getPlugin(meta.getPluginName());
				if (plugin != null && plugin.isEnabled()) {
					plugins.add(plugin);
				}
			} catch (Exception e) {
				LOGGER.d(e);
			}
		}

		return plugins;
	}

	public <T extends Plugin> T getPlugin(String name) throws PluginException {
		try {
			// Cached names return at once with no isEnabled re-check, so re-running init never
			// reloads them; failed or disabled loads are not cached and are retried on every call.
			if (!pluginCache.containsKey(name)) {
				T plugin = (T) this.pluginCache.get(name);
				if (plugin == null) {
					PluginMetadata meta = pluginDiscovery.getMetadataByName(name);
					if (meta == null) {
						throw ExceptionManager.newException(PluginException.class,
								"Failed " + name + " "); //no such plugin
					}
					plugin = getPlugin(meta);
					if (plugin == null) {
						throw ExceptionManager.newException(PluginException.class,
								"Failed : " + name + " "); //fail during loading
					} else if (!plugin.isEnabled()) {
						throw ExceptionManager.newException(PluginException.class,
								"Failed. Plugin is disabled : " + name + " ");
					} else {
						pluginCache.put(name, plugin);
						LOGGER.d("plugin loaded: %s", name);
					}
				}
			}

			return (T) pluginCache.get(name);
		} catch (Exception e) {
			LOGGER.d(e);
			throw ExceptionManager.newException(PluginException.class,
					"Failed " + name + " ");
		}

	}

	protected <T extends Plugin> T getPlugin(PluginMetadata pluginMetadata) {
		GalnofenContext context = pluginContext.getGalnofenContext();
		boolean childSafeRequired;
		// Only AgeRating.Child turns on the child-safe checks in PluginLoader.
		if (context.getCurrentAgeRating() == AgeRating.Child) {
			childSafeRequired = true;
		} else {
			childSafeRequired = false;
		}
		PluginLoader<T> loader = new PluginLoader<T>(pluginMetadata, pluginContext, childSafeRequired);
		loader.run();

		// Null covers an age-rating refusal, a disabled plugin and any construction or init error.
		return loader.pluginLoaded() ? loader.getPlugin() : null;
	}

	public PluginContext getPluginContext() {
		return pluginContext;
	}

	/**
	 * System plugins load before preload plugins; a name in both lists loads once because of the
	 * cache, and one failure does not stop the rest.
	 */
	public void preloadPlugins() {
		for (PluginMetadata meta : pluginDiscovery.getSystemPlugins()) {
			try {
				this.getPlugin(meta.getPluginName());
			} catch (final GalnofenException e) {
				LOGGER.d(e);
			}
		}

		for (PluginMetadata meta : pluginDiscovery.getPreloadPlugins()) {
			try {
				this.getPlugin(meta.getPluginName());
			} catch (final GalnofenException e) {
				LOGGER.d(e);
			}
		}
	}

	/**
	 * Checks isEnabled at call time, so a cached plugin that is now disabled is left out.
	 */
	public LinkedList<Plugin> getAllActivePlugin() {

		LinkedList<Plugin> activePlugins = new LinkedList<Plugin>();
		for (Iterator<Plugin> iterator = pluginCache.values().iterator(); iterator.hasNext(); ) {
			Plugin plugin = iterator.next();
			if (plugin.isEnabled()) {
				activePlugins.add(plugin);
			}
		}
		return activePlugins;
	}

	@Override
	public synchronized void onEnvarsUpdate() {
		initOnUIThread();
	}

	@Override
	public synchronized void onEnvarsLoad() {
		initOnUIThread();
	}

	@Override
	public void onOptOutChange() {
		initOnUIThread();
	}

	private void initOnUIThread() {
		// On the main thread init runs at once; from any other thread it is posted to the plugin
		// context's callback handler.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			init();
		} else {
			final Handler handler = pluginContext.getCallbackHandler();
			handler.post(new Runnable() {

				@Override
				public void run() {
					init();
				}

			});
		}
	}
}
