/*
 * Holds one shared reference to each runtime service, from the Android Handler, API, storage and
 * callback services to the plugin, module, task and discovery components, so code handed this
 * single object can reach any of them. It has no logic of its own: whoever assembles the services
 * fills each field through its setter, and readers get it back through the matching getter. Apart
 * from the Timer, every field stays null until its setter runs, so the assembling code must set a
 * service before anything reads it. Getters return the stored reference itself, so all readers
 * share the same instances.
 */
package galnofen.android.impl;

import android.os.Handler;

import java.util.Stack;
import java.util.Timer;

import galnofen.android.impl.api.ApiHandlerRegistry;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.app.AbstractAppStore;
import galnofen.android.impl.app.AppPersistentStore;
import galnofen.android.impl.app.AppRegulator;
import galnofen.android.impl.cache.ObjectCache;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.callback.storage.CommandStorage;
import galnofen.android.impl.downloadmanager.DownloadManager;
import galnofen.android.impl.method.MethodHandlerRegistry;
import galnofen.android.impl.module.ModuleManager;
import galnofen.android.impl.plugin.GalnofenDiscovery;
import galnofen.android.impl.plugin.PluginDiscovery;
import galnofen.android.impl.plugin.PluginManager;
import galnofen.android.impl.serializer.SerializerManager;
import galnofen.android.impl.services.AppTracker;
import galnofen.android.impl.services.CheckList;
import galnofen.android.impl.services.DeviceIdentifierConfig;
import galnofen.android.impl.services.Envars;
import galnofen.android.impl.services.NetworkStatusHandler;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.task.TaskRunner;
import galnofen.android.impl.vars.ModvarsManager;

/**
 * Setters accept any value, null included, and replace the earlier reference with no check or
 * notification. A later call therefore swaps the service for every later reader, but not for code
 * that already holds the old one.
 */
public class GalnofenServices {

	/**
	 * The Android Handler is supplied from outside and never created here, so its thread and
	 * Looper depend on where the caller built it.
	 */
	private Handler handler;
	private ApiManager apiManager;
	private Store store;
	/**
	 * Jobs are kept in a Stack, so whatever pops them gets the most recently pushed job first. The
	 * holder never creates the stack, so it is null until setPostBootJobStack runs.
	 */
	private Stack<Runnable> postBootJobStack;

	/**
	 * This is the only service built here. A java.util.Timer starts its own non-daemon worker
	 * thread as soon as the holder is constructed, and with no setter this one Timer lasts as long
	 * as the holder.
	 */
	private Timer timer = new Timer();

	private CheckList checkList;
	private CallbackCenter callbackCenter;
	private ObjectCache objectCache;
	private Envars envars;
	private NetworkStatusHandler networkStatusHandler;
	private DeviceIdentifierConfig deviceIdentifierConfig;
	private ApiHandlerRegistry apiHandlerRegistry;
	private MethodHandlerRegistry methodHandlerRegistry;
	private ActivityLifecycleHandler activityLifecycleHandler;
	private ScreenStatusHandler screenStatusHandler;
	private DownloadManager downloadManager;
	private AppTracker appTracker;
	private ModvarsManager modvarsManager;
	private PluginManager pluginManager;
	private ModuleManager moduleManager;
	private TaskRunner taskrunner;
	/**
	 * OptOut needs a Store, CallbackCenter, ModvarsManager and GalnofenContext at construction, so
	 * it can only be built and set after those services exist.
	 */
	private OptOut optOut;
	private SerializerManager serializerManager;
	/**
	 * The field is declared with the abstract store type, so any subclass may be set here and
	 * callers see only the abstract API.
	 */
	private AbstractAppStore appStore;
	private AppRegulator appRegulator;
	private AppPersistentStore appPersistentStore;
	private CommandStorage commandStorage;
	private GalnofenDiscovery discovery;
	private PluginDiscovery pluginDiscovery;

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public ApiManager getApiManager() {
		return apiManager;
	}

	public void setApiManager(ApiManager apiManager) {
		this.apiManager = apiManager;
	}

	public Store getStore() {
		return store;
	}

	public void setStore(Store store) {
		this.store = store;
	}

	/**
	 * Tasks scheduled on this Timer run one after another on its single thread, so a slow task
	 * delays every task queued behind it.
	 */
	public Timer getTimer() {
		return timer;
	}

	public CheckList getCheckList() {
		return checkList;
	}

	public void setCheckList(CheckList checkList) {
		this.checkList = checkList;
	}

	public ObjectCache getObjectCache() {
		return objectCache;
	}

	public void setObjectCache(ObjectCache objectCache) {
		this.objectCache = objectCache;
	}

	public Envars getEnvars() {
		return envars;
	}

	public void setEnvars(Envars envars) {
		this.envars = envars;
	}

	public NetworkStatusHandler getNetworkStatusHandler() {
		return networkStatusHandler;
	}

	public void setNetworkStatusHandler(
			NetworkStatusHandler networkStatusHandler) {
		this.networkStatusHandler = networkStatusHandler;
	}

	public DeviceIdentifierConfig getDeviceIdentifierConfig() {
		return deviceIdentifierConfig;
	}

	public void setDeviceIdentifierConfig(
			DeviceIdentifierConfig deviceIdentifierConfig) {
		this.deviceIdentifierConfig = deviceIdentifierConfig;
	}

	public CallbackCenter getCallbackCenter() {
		return callbackCenter;
	}

	public void setCallbackCenter(CallbackCenter callbackCenter) {
		this.callbackCenter = callbackCenter;
	}

	public ApiHandlerRegistry getApiHandlerRegistry() {
		return apiHandlerRegistry;
	}

	public void setApiHandlerRegistry(ApiHandlerRegistry apiHandlerRegistry) {
		this.apiHandlerRegistry = apiHandlerRegistry;
	}

	public MethodHandlerRegistry getMethodHandlerRegistry() {
		return methodHandlerRegistry;
	}

	public void setMethodHandlerRegistry(
			MethodHandlerRegistry methodHandlerRegistry) {
		this.methodHandlerRegistry = methodHandlerRegistry;
	}

	public ActivityLifecycleHandler getActivityLifecycleHandler() {
		return activityLifecycleHandler;
	}

	public void setActivityLifecycleHandler(
			ActivityLifecycleHandler activityLifecycleHandler) {
		this.activityLifecycleHandler = activityLifecycleHandler;
	}

	public ScreenStatusHandler getScreenStatusHandler() {
		return screenStatusHandler;
	}

	public void setScreenStatusHandler(
			ScreenStatusHandler screenStatusHandler) {
		this.screenStatusHandler = screenStatusHandler;
	}

	public void setDownloadManager(DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
	}

	public DownloadManager getDownloadManager() {
		return downloadManager;
	}

	public AppTracker getAppTracker() {
		return appTracker;
	}

	public void setAppTracker(AppTracker appTracker) {
		this.appTracker = appTracker;
	}

	public ModvarsManager getModvarsManager() {
		return modvarsManager;
	}

	public void setModvarsManager(ModvarsManager modvarsManager) {
		this.modvarsManager = modvarsManager;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public void setPluginManager(PluginManager pluginManager) {
		this.pluginManager = pluginManager;
	}

	public ModuleManager getModuleManager() {
		return this.moduleManager;
	}

	public void setModuleManager(ModuleManager moduleManager) {
		this.moduleManager = moduleManager;
	}

	public TaskRunner getTaskrunner() {
		return taskrunner;
	}

	public void setTaskrunner(TaskRunner taskrunner) {
		this.taskrunner = taskrunner;
	}

	public OptOut getOptOut() {
		return optOut;
	}

	public void setOptOut(OptOut optOut) {
		this.optOut = optOut;
	}

	/**
	 * Returns the live stack, not a copy, so pushes and pops by any caller are seen by all the
	 * others.
	 */
	public Stack<Runnable> getPostBootJobStack() {
		return postBootJobStack;
	}

	/**
	 * Replaces the whole stack. Jobs left in the previous stack stay there and can no longer be
	 * reached through this holder.
	 */
	public void setPostBootJobStack(Stack<Runnable> postBootJobStack) {
		this.postBootJobStack = postBootJobStack;
	}

	public SerializerManager getSerializerManager() {
		return serializerManager;
	}

	public void setSerializerManager(SerializerManager serializerManager) {
		this.serializerManager = serializerManager;
	}

	public AbstractAppStore getAppStore() {
		return appStore;
	}

	public void setAppStore(AbstractAppStore appStore) {
		this.appStore = appStore;
	}

	public AppRegulator getAppRegulator() {
		return appRegulator;
	}

	public void setAppRegulator(AppRegulator appRegulator) {
		this.appRegulator = appRegulator;
	}

	public AppPersistentStore getAppPersistentStore() {
		return appPersistentStore;
	}

	public void setAppPersistentStore(AppPersistentStore appPersistentStore) {
		this.appPersistentStore = appPersistentStore;
	}

	public CommandStorage getCommandStorage() {
		return commandStorage;
	}

	public void setCommandStorage(CommandStorage commandStorage) {
		this.commandStorage = commandStorage;
	}

	public GalnofenDiscovery getDiscovery() {
		return discovery;
	}

	public void setDiscovery(GalnofenDiscovery discovery) {
		this.discovery = discovery;
	}

	public PluginDiscovery getPluginDiscovery() {
		return pluginDiscovery;
	}

	public void setPluginDiscovery(PluginDiscovery pluginDiscovery) {
		this.pluginDiscovery = pluginDiscovery;
	}

}
