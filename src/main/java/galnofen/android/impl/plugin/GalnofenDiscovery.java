/*
 * Finds plugin and module classes of the app and keeps each in a map keyed by simple class name.
 * scan() first tries a fixed list of module names, then reads the app's dex files, adding
 * instant-run dex files on debuggable builds. It loads each class under the plugins or modules
 * package and keeps annotated plugins and Module implementations. findPluginClass() adds a missing
 * plugin on demand by name. Errors are logged, not thrown.
 */
package galnofen.android.impl.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import dalvik.system.DexFile;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.dx.MultiDexUtils;
import galnofen.android.impl.plugin.interfaces.Plugin;
import galnofen.android.impl.util.Logger;

public class GalnofenDiscovery
{
	/**
	 * Plugin classes keyed by simple name, such as FooPlugin; a later class with the same simple
	 * name replaces the earlier one.
	 */
	private final HashMap<String, Class<? extends Plugin>> pluginClasses = new HashMap<String, Class<? extends Plugin>>();
	private final HashMap<String, Class<? extends galnofen.android.impl.module.Module>> moduleClasses = new HashMap<String, Class<? extends galnofen.android.impl.module.Module>>();

	private final Logger log = new Logger(GalnofenDiscovery.class);
	private final Context context;

	private final String PLUGINS_BASE_PACKAGENAME = "galnofen.android.impl.plugins";
	private final String MODULES_BASE_PACKAGENAME = "galnofen.android.impl.modules";
	/**
	 * Simple names tried by findModuleClasses, each looked up inside the modules package.
	 */
	private final String[] MODULE_NAMES = {"AppEventModule", "MessagingModule", "TakeoverModule",
			"VirtualGoodModule", "VirtualItemModule", "VirtualItemMessagingModule", "MemberModule", "BannerAdModule"};


	/**
	 * Only stores the context; the maps stay empty until scan() or findPluginClass() runs.
	 */
	public GalnofenDiscovery(final Context context) {
		this.context = context;
	}

	public void scan()
	{
		findModuleClasses();
		try {

			List<String> sourcePaths = MultiDexUtils.getSourcePaths(context);

			ClassLoader classLoader = context.getClassLoader();


			log.v("Found %d dex files", sourcePaths.size());
			context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// Only debuggable apps also look for extra dex files in the instant-run folder under
			// the files directory.
			if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				try {
					File instantRunFilePath = new File(context.getFilesDir(), "instant-run/dex");
					FilenameFilter filter = new FilenameFilter() {
						public boolean accept(File dir, String name) {
							return name.endsWith(".dex");
						}
					};

					// listFiles gives null when the folder is missing; the exception this causes
					// is caught below and only logged, so the scan goes on.
					for (File dex : instantRunFilePath.listFiles(filter)) {
						sourcePaths.add(dex.getAbsoluteFile().toString());
					}
				}
				catch (Exception e) {
					log.v("instant-run folder not found", e);
				}
			}

			for (String srcPath : sourcePaths) {
				DexFile dexFile;
				// A .zip source is opened through loadDex with a .tmp output file beside it; any
				// other path is opened as a dex file directly.
				if (srcPath.endsWith(".zip"))
					dexFile = DexFile.loadDex(srcPath, srcPath + ".tmp", 0);
				else
					dexFile = new DexFile(srcPath);


				Enumeration<String> entries = dexFile.entries();
				try {
					while (entries.hasMoreElements()) {
						try {
							String entry = entries.nextElement();
							if (entry.startsWith(PLUGINS_BASE_PACKAGENAME)) {
								// Every class under the plugins package is loaded, but only those
								// carrying the Plugin annotation are kept.
								Class<? extends Plugin> pluginClass = (Class<? extends Plugin>) classLoader.loadClass(entry);
								// is Plugin
								galnofen.android.impl.plugin.anotations.Plugin pluginAnnotation =
										pluginClass.getAnnotation(galnofen.android.impl.plugin.anotations.Plugin.class);
								if (pluginAnnotation != null) {
									pluginClasses.put(pluginClass.getSimpleName(), pluginClass);
								}
							} else if (entry.startsWith(MODULES_BASE_PACKAGENAME)) {
								Class<galnofen.android.impl.module.Module> moduleClassInterface =
										galnofen.android.impl.module.Module.class;
								Class<? extends galnofen.android.impl.module.Module> moduleClass =
										(Class<? extends galnofen.android.impl.module.Module>) classLoader.loadClass(entry);
								// Only classes implementing Module are kept, so other classes in
								// that package are skipped.
								if (moduleClassInterface.isAssignableFrom(moduleClass)) {
									moduleClasses.put(moduleClass.getSimpleName(), moduleClass);
								}
							}
						} catch (Throwable t) {
							// Catching Throwable, linkage errors included, skips just this entry
							// instead of ending the scan.
							log.d(t);
						}
					}
				} catch (Exception e) { throw ExceptionManager.newException(GalnofenException.class, e); }
				finally { dexFile.close(); }
			}
		}
		catch (Exception ex)
		{
			// A failure outside a single entry stops the rest of the scan; the maps keep whatever
			// was added before it.
			log.w("Error when scanning plugins %s", ex);
		}
	}

	/**
	 * Adds the module classes of the build, found by their known names, as the
	 * dex scan finds nothing where the classes are not in dex files.
	 */
	private void findModuleClasses() {
		for (String name : MODULE_NAMES) {
			try {
				Class<?> moduleClass = Class.forName(MODULES_BASE_PACKAGENAME + "." + name);
				if (galnofen.android.impl.module.Module.class.isAssignableFrom(moduleClass)) {
					// Keyed by the listed name, which is also the simple name, so the later dex
					// scan writes the same key rather than adding a second one.
					moduleClasses.put(name, (Class<? extends galnofen.android.impl.module.Module>) moduleClass);
				}
			} catch (ClassNotFoundException e) {
				log.v("module not in the build: %s", name);
			}
		}
	}

	/**
	 * Returns the plugin class of the given simple name: a scanned one, else the
	 * annotated class of that name in the plugins package, or null.
	 */
	public Class<? extends Plugin> findPluginClass(String simpleName) {
		if (!pluginClasses.containsKey(simpleName)) {
			try {
				// Example: FooPlugin is looked up as galnofen.android.impl.plugins.FooPlugin; a
				// class that is absent or fails the checks is not cached, so each call tries
				// again.
				Class<?> pluginClass = Class.forName(PLUGINS_BASE_PACKAGENAME + "." + simpleName);
				if (Plugin.class.isAssignableFrom(pluginClass)
						&& pluginClass.getAnnotation(galnofen.android.impl.plugin.anotations.Plugin.class) != null) {
					pluginClasses.put(simpleName, (Class<? extends Plugin>) pluginClass);
				}
			} catch (ClassNotFoundException e) {
				log.v("plugin not in the build: %s", simpleName);
			}
		}
		return pluginClasses.get(simpleName);
	}

	public HashMap<String, Class<? extends Plugin>> getPluginClasses()
	{
		// Returns the map itself, not a copy, so callers see later additions from findPluginClass.
		return pluginClasses;
	}

	public HashMap<String, Class<? extends galnofen.android.impl.module.Module>> getModuleClasses() {
		return moduleClasses;
	}
}
