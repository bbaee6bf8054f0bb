package galnofen.android.impl.plugin;

import android.os.Handler;

import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.module.ModuleManager;
import galnofen.android.impl.services.Envars;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.util.Logger;

/**
 * Gives plugins the shared context, services and module manager.
 */
public class PluginContext
{

	private static Logger log = new Logger(PluginContext.class);
	private GalnofenContext galnofenContext;
	private GalnofenServices galnofenServices;
	private ModuleManager moduleManager;
	
	public PluginContext(GalnofenContext galnofenContext, GalnofenServices galnofenService, ModuleManager moduleManager)
	{
		this.galnofenContext = galnofenContext;
		this.galnofenServices = galnofenService;
		this.moduleManager = moduleManager;
		
		// Only logs, and only when both are null. Construction goes on, and with services null
		// every forwarding getter below throws NullPointerException.
		if (this.galnofenContext == null && this.galnofenServices == null) {
			log.e("galnofen context or galnofen service not found!");
		}
	}

	public ModuleManager getModuleManager() {  return moduleManager; }


	public GalnofenContext getGalnofenContext()
	{
		return galnofenContext;
	}

	/**
	 * Forward function which returns {@link GalnofenServices}.
	 *
	 * @return galnofen services
	 */
	public GalnofenServices getGalnofenServices()
	{
		return galnofenServices;
	}

	/**
	 * Forward function which returns {@link Handler}.
	 *
	 * @return galnofen services' Handler
	 */
	public Handler getCallbackHandler()
	{
		// Each getter reads from the services on every call, so nothing is cached here.
		return galnofenServices.getHandler();
	}

	/**
	 * Forward function which returns {@link Store}.
	 *
	 * @return galnofen services' Store
	 */
	public Store getStore()
	{
		return galnofenServices.getStore();
	}

	/**
	 * Forward function which returns {@link Envars}.
	 *
	 * @return galnofen services' Envars
	 */
	public Envars getEnvars()
	{
		return galnofenServices.getEnvars();
	}

	public ApiManager getApiManager()
	{
		return galnofenServices.getApiManager();
	}

}
