/*
 * Brings up the SDK once per process through a single shared instance. boot creates a
 * GalnofenServices holder, and start fills it in a fixed order: store and identifiers, callback
 * center, task runner and ApiManager, envars, modvars producers, server-push connector, plugins
 * and app handling, then the modules found by discovery. Many objects are passed to several
 * others, so each one can only be handed to objects built after it. Only after start returns does
 * boot mark the SDK ready, let queued calls go out, refresh the envars and send the install
 * report.
 */
package galnofen.android.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import galnofen.android.Configuration;
import galnofen.android.impl.api.ApiHandlerRegistry;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.api.handlers.CustomApiHandler;
import galnofen.android.impl.api.sse.ConfigSseConnectorApiHandler;
import galnofen.android.impl.api.sse.SseConnector;
import galnofen.android.impl.app.AppPersistentStore;
import galnofen.android.impl.app.AppRegulator;
import galnofen.android.impl.app.AppSerializer;
import galnofen.android.impl.app.FindAppApiHandler;
import galnofen.android.impl.app.GoogleAppStore;
import galnofen.android.impl.cache.ObjectCache;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.callback.CallbackContainer;
import galnofen.android.impl.callback.ChannelManager;
import galnofen.android.impl.callback.storage.CommandStorage;
import galnofen.android.impl.concurrent.TaskThreadpoolExecutor;
import galnofen.android.impl.configuration.ConfigurationLoader;
import galnofen.android.impl.downloadmanager.DownloadManager;
import galnofen.android.impl.method.MethodHandlerRegistry;
import galnofen.android.impl.module.BaseModule;
import galnofen.android.impl.module.Module;
import galnofen.android.impl.module.ModuleManager;
import galnofen.android.impl.plugin.GalnofenDiscovery;
import galnofen.android.impl.plugin.PluginDiscovery;
import galnofen.android.impl.plugin.PluginManager;
import galnofen.android.impl.serializer.SerializerManager;
import galnofen.android.impl.services.AppTracker;
import galnofen.android.impl.services.AppTrackerCallbackHandler;
import galnofen.android.impl.services.CheckList;
import galnofen.android.impl.services.DeviceIdentifierConfig;
import galnofen.android.impl.services.Envars;
import galnofen.android.impl.services.NetworkStatusHandler;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.task.TaskRunner;
import galnofen.android.impl.task.Tasklist;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.vars.AgentModvarsProducer;
import galnofen.android.impl.vars.ApiSessionModvarsProducer;
import galnofen.android.impl.vars.AppModvarsProducer;
import galnofen.android.impl.vars.ConfigurationModvarsProducer;
import galnofen.android.impl.vars.CookiesModvarsProducer;
import galnofen.android.impl.vars.DeviceIdModvarsAggregator;
import galnofen.android.impl.vars.DeviceModvarsProducer;
import galnofen.android.impl.vars.ExtraApiHeadersModvarsProducer;
import galnofen.android.impl.vars.GoogleAdvertisingIDModvarsProducer;
import galnofen.android.impl.vars.InstallIdModvarsProducer;
import galnofen.android.impl.vars.LocaleModvarsProducer;
import galnofen.android.impl.vars.ModvarsManager;
import galnofen.android.impl.vars.OptOutModvarsProducer;

/**
 * The Galnofen SDK of the process: {@link #boot(Context, Configuration)} creates
 * and joins its services, loads the plugins the envars name and the modules
 * of the build, and starts the server calls.
 */
public class GalnofenInternal {

    private static final Logger LOGGER = new Logger(GalnofenInternal.class);
    /**
     * Created when the class loads; because the constructor is package-private, further instances
     * can only be made inside this package.
     */
    private static final GalnofenInternal INSTANCE = new GalnofenInternal();

    /**
     * boot writes this inside its lock, but isReady reads it without one, so volatile makes the
     * write visible to other threads.
     */
    private static volatile boolean ready;

    private GalnofenContext galnofenContext;
    private GalnofenServices galnofenServices;
    private InstallationTracker installationTracker;

    GalnofenInternal() {
    }

    public static GalnofenInternal getInstance() {
        return INSTANCE;
    }

    /**
     * @return true once Galnofen has started
     */
    public static boolean isReady() {
        return ready;
    }

    /**
     * Starts Galnofen, the first time only.
     *
     * @param configuration the configuration, or null for the application's
     *                      (galnofen.android.DefaultAppConfig)
     */
    public synchronized void boot(Context context, Configuration configuration) {
        // The holder doubles as the started flag. Any call after the first returns here, even
        // after a first attempt that threw, because the holder is assigned before start runs.
        if (galnofenServices != null) {
            return;
        }
        galnofenServices = new GalnofenServices();
        try {
            start(context, configuration);
            // Set before the throttle starts, the envars update and the install report, so isReady
            // can be true while those steps are still running or if one of them throws.
            ready = true;
            // Calls queued during start are let out only now, once every handler that start
            // registers is in place.
            galnofenServices.getApiManager().start();
            galnofenServices.getEnvars().updateEnvars();
            installationTracker.send();
        } catch (Exception e) {
            // Any failure is logged and swallowed. ready may stay false, and later boot calls
            // return at the guard above without retrying.
            LOGGER.e("Galnofen failed to start", e);
        }
    }

    private void start(Context context, Configuration configuration) throws Exception {
        GalnofenServices services = galnofenServices;
        // A null configuration goes to the loader unchanged, which per the boot contract falls
        // back to the application's default.
        Configuration config = new ConfigurationLoader(configuration, context).getConfiguration();
        galnofenContext = new GalnofenContext(context, config);
        // Main-thread handler, later given to ApiManager for the Api tasks it runs.
        services.setHandler(new Handler(Looper.getMainLooper()));

        Store store = new Store(galnofenContext);
        services.setStore(store);
        // The store must exist before the new-install check and the identifiers, which read and
        // write through it; on first run DeviceIdentifiers makes and saves the install id here.
        galnofenContext.checkNewInstall(store);
        galnofenContext.setDeviceIdentifiers(new DeviceIdentifiers(store));
        services.setCheckList(new CheckList(store));
        services.setCommandStorage(new CommandStorage());
        services.setSerializerManager(new SerializerManager());

        ObjectCache objectCache = new ObjectCache();
        services.setObjectCache(objectCache);
        CallbackContainer callbackContainer = new CallbackContainer();
        // The callback container is the same object the activity lifecycle handler gets below, so
        // both work on the same registered callbacks.
        CallbackCenter callbackCenter = new CallbackCenter(context, callbackContainer, new ChannelManager(), objectCache);
        services.setCallbackCenter(callbackCenter);
        services.setActivityLifecycleHandler(new ActivityLifecycleHandler(services, callbackContainer));
        services.setScreenStatusHandler(new ScreenStatusHandler(context, callbackCenter));
        callbackCenter.addCallbackToSystemChannel(galnofenContext.getAccessDeniedHandler());

        ModvarsManager modvarsManager = new ModvarsManager();
        services.setModvarsManager(modvarsManager);
        // Built before the ApiManager, whose constructor already schedules its recurring flush
        // task on this runner.
        TaskRunner taskRunner = new TaskRunner(new Tasklist(), new TaskThreadpoolExecutor(2, 4, 30, TimeUnit.SECONDS),
                Executors.newSingleThreadScheduledExecutor());
        services.setTaskrunner(taskRunner);
        ApiHandlerRegistry apiHandlerRegistry = new ApiHandlerRegistry();
        services.setApiHandlerRegistry(apiHandlerRegistry);
        services.setMethodHandlerRegistry(new MethodHandlerRegistry());
        // Receives the registry while it is still empty. execute looks handlers up at call time,
        // so handlers registered further down still reach it.
        ApiManager apiManager = new ApiManager(galnofenContext, apiHandlerRegistry, modvarsManager, taskRunner, callbackCenter, services.getHandler());
        services.setApiManager(apiManager);

        NetworkStatusHandler networkStatusHandler = new NetworkStatusHandler(context);
        services.setNetworkStatusHandler(networkStatusHandler);
        callbackCenter.addCallbackToSystemChannel(networkStatusHandler);

        ExtraApiHeadersModvarsProducer extraApiHeadersModvarsProducer = new ExtraApiHeadersModvarsProducer(context);
        // One Envars object plays three roles: a service backed by the store, the api handler for
        // its own calls, and a system-channel callback.
        Envars envars = new Envars(store, apiManager, galnofenContext, callbackCenter, extraApiHeadersModvarsProducer);
        services.setEnvars(envars);
        apiHandlerRegistry.registerApiHandler(envars);
        callbackCenter.addCallbackToSystemChannel(envars);
        // Device identifier settings taken from the envars; the advertising-id producer below
        // depends on them.
        DeviceIdentifierConfig deviceIdentifierConfig = new DeviceIdentifierConfig(envars);
        services.setDeviceIdentifierConfig(deviceIdentifierConfig);
        OptOut optOut = new OptOut(store, callbackCenter, modvarsManager, galnofenContext);
        services.setOptOut(optOut);

        // Each producer adds values to the modvars that executeApiRequest puts into the header of
        // every call at send time.
        modvarsManager.register(new AgentModvarsProducer());
        modvarsManager.register(new AppModvarsProducer(galnofenContext));
        modvarsManager.register(new ConfigurationModvarsProducer(config));
        modvarsManager.register(new DeviceModvarsProducer(galnofenContext));
        modvarsManager.register(new LocaleModvarsProducer());
        // Relies on the identifiers set right after the store was made; the install id string is
        // captured once here.
        modvarsManager.register(new InstallIdModvarsProducer(galnofenContext.getDeviceIdentifiers().getInstallId().getId()));
        modvarsManager.register(new GoogleAdvertisingIDModvarsProducer(deviceIdentifierConfig));
        modvarsManager.register(extraApiHeadersModvarsProducer);
        // Holds the same Cookies object that ApiManager updates when a response carries cookies,
        // so later headers send the newest ones.
        modvarsManager.register(new CookiesModvarsProducer(apiManager.getCookies()));
        modvarsManager.register(new ApiSessionModvarsProducer(apiManager));
        modvarsManager.register(new OptOutModvarsProducer(optOut));
        modvarsManager.register(new DeviceIdModvarsAggregator());

        AppTracker appTracker = new AppTracker(services.getCheckList());
        services.setAppTracker(appTracker);
        callbackCenter.addCallbackToSystemChannel(new AppTrackerCallbackHandler(appTracker, galnofenContext));

        // The server-push connector is reachable two ways: through an api handler for its config
        // calls and through the system channel.
        SseConnector sseConnector = new SseConnector(galnofenContext, apiManager, modvarsManager);
        apiHandlerRegistry.registerApiHandler(new ConfigSseConnectorApiHandler(sseConnector));
        callbackCenter.addCallbackToSystemChannel(sseConnector);

        services.setDownloadManager(new DownloadManager(context, callbackCenter));

        GalnofenDiscovery discovery = new GalnofenDiscovery(context);
        // Scanning must happen before PluginDiscovery is built and before the module classes are
        // read at the end of start.
        discovery.scan();
        services.setDiscovery(discovery);
        PluginDiscovery pluginDiscovery = new PluginDiscovery(galnofenContext, envars, discovery);
        services.setPluginDiscovery(pluginDiscovery);
        ModuleManager moduleManager = new ModuleManager();
        services.setModuleManager(moduleManager);
        // The plugin manager gets the whole services holder and the module manager that modules
        // are loaded into below.
        PluginManager pluginManager = new PluginManager(galnofenContext, services, pluginDiscovery, moduleManager);
        services.setPluginManager(pluginManager);
        callbackCenter.addCallbackToSystemChannel(pluginManager);

        GoogleAppStore appStore = new GoogleAppStore(pluginManager);
        services.setAppStore(appStore);
        // Registered before the persistent store and the find-app handler, which both take this
        // same serializer manager.
        services.getSerializerManager().register(new AppSerializer(appStore));
        AppPersistentStore appPersistentStore = new AppPersistentStore(services.getSerializerManager(), store);
        services.setAppPersistentStore(appPersistentStore);
        AppRegulator appRegulator = new AppRegulator(apiManager, objectCache, appPersistentStore);
        services.setAppRegulator(appRegulator);
        callbackCenter.addCallbackToSystemChannel(appRegulator);
        apiHandlerRegistry.registerApiHandler(new FindAppApiHandler(callbackCenter, objectCache, services.getSerializerManager()));
        // The answers to setInstallReferrer calls are only logged by CustomApiHandler.
        apiHandlerRegistry.registerApiHandler(new CustomApiHandler("setInstallReferrer", callbackCenter));
        // Kept in a field because boot sends its report after start returns.
        installationTracker = new InstallationTracker(context, store, apiManager);

        // The envars are initialised after every handler and callback above is registered, and
        // before any module loads.
        envars.init();
        for (Class<? extends Module> moduleClass : discovery.getModuleClasses().values()) {
            // Only module classes that extend BaseModule are loaded; other discovered Module types
            // are skipped without notice.
            if (BaseModule.class.isAssignableFrom(moduleClass)) {
                // Each module receives this instance, so it can reach the context and services
                // through the getters below.
                moduleManager.loadModule(moduleClass.asSubclass(BaseModule.class), this);
            }
        }
    }

    public GalnofenContext getGalnofenContext() {
        return galnofenContext;
    }

    public GalnofenServices getGalnofenServices() {
        return galnofenServices;
    }

    public InstallationTracker getInstallationTracker() {
        return installationTracker;
    }

    /**
     * @throws ModuleNotFoundException when the module is not loaded
     */
    public <T extends BaseModule> T getModule(Class<T> type) throws ModuleNotFoundException {
        // If boot has not run, or failed before the module manager existed, the lookup yields null
        // here and so throws the same exception as an unloaded module.
        T module = galnofenServices != null && galnofenServices.getModuleManager() != null
                ? galnofenServices.getModuleManager().getModule(type) : null;
        if (module == null) {
            throw ExceptionManager.newException(ModuleNotFoundException.class, type.getSimpleName());
        }
        return module;
    }
}
