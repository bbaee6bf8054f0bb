/*
 * Serves takeovers by loading web content configured from envars. init registers shared method
 * handlers once per process through static fields, so later instances skip registration.
 * loadTakeover builds a configuration, registers an api handler for the configured method when
 * asked, then passes the request to a WebViewHandler. Api responses for that method go to the
 * WebViewApiHandlerCallback on the channel named by the payload's takeoverId.
 */
package galnofen.android.impl.plugins;

import galnofen.android.Callback;
import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiHandler;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.api.handlers.BaseApiHandler;
import galnofen.android.impl.method.handlers.DismissMethodHandler;
import galnofen.android.impl.method.handlers.ReportAppEventHmiCallback;
import galnofen.android.impl.method.handlers.SetStyleMethodHandler;
import galnofen.android.impl.method.handlers.WebViewInputMethodHandler;
import galnofen.android.impl.optout.ChildSafe;
import galnofen.android.impl.plugin.BasePlugin;
import galnofen.android.impl.plugin.anotations.Plugin;
import galnofen.android.impl.plugins.webview.WebViewHandler;
import galnofen.android.impl.ui.GalnofenWebViewConfiguration;
import galnofen.android.impl.util.Logger;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;

@ChildSafe
@Plugin(version = "5.8.0")
public class WebviewPlugin extends BasePlugin implements TakeoverPlugin, galnofen.android.impl.plugin.interfaces.Plugin {
    protected static final String BASEURL_KEY = "baseUrl";

    private Logger LOGGER = new Logger(WebviewPlugin.class);

    /**
     * These are static, so each handler is created and registered once per process however many
     * plugin instances are initialised. A null field means not yet registered.
     */
    private static SetStyleMethodHandler setStyleMethodHandler;
    private static DismissMethodHandler dismissMethodHandler;
    private static WebViewInputMethodHandler webViewInputMethodHandler;
    private static ReportAppEventHmiCallback reportAppEventHmiCallback;

    @Override
    public void init() {
        if (setStyleMethodHandler == null) {
            setStyleMethodHandler = new SetStyleMethodHandler(getGalnofenServices());
            getGalnofenServices().getMethodHandlerRegistry().registerMethodHandler(setStyleMethodHandler);
        }
        if(dismissMethodHandler == null) {
            dismissMethodHandler = new DismissMethodHandler(getGalnofenServices());
            getGalnofenServices().getMethodHandlerRegistry().registerMethodHandler(dismissMethodHandler);
        }
        if (webViewInputMethodHandler == null) {
            webViewInputMethodHandler = new WebViewInputMethodHandler(getGalnofenServices().getActivityLifecycleHandler(), getCallbackCenter());
            getGalnofenServices().getMethodHandlerRegistry().registerMethodHandler(webViewInputMethodHandler);
        }
        if (reportAppEventHmiCallback == null) {
            reportAppEventHmiCallback = new ReportAppEventHmiCallback(getCallbackCenter());
            // The subscribe and unsubscribe handlers of the app-event callback are registered
            // together under one null check.
            getGalnofenServices().getMethodHandlerRegistry().registerMethodHandler(reportAppEventHmiCallback.getSubscribeMethodHandler());
            getGalnofenServices().getMethodHandlerRegistry().registerMethodHandler(reportAppEventHmiCallback.getUnSubscribeMethodHandler());
        }
    }

    @Override
    public void loadTakeover(TakeoverRequest takeoverRequest) {
        GalnofenWebViewConfiguration config = getGalnofenWebviewConfiguration();

        // A null method fails fast with IllegalArgumentException before any handler or view is
        // created. The exception goes to the caller, not to the request's callback.
        if (config.getMethod() == null) {
            throw new IllegalArgumentException("method can not be null");
        }

        // When the configuration asks for api use, a new handler capturing the method name is
        // registered on every load.
        if (config.shouldUseApiMethod()) {
            registerApiHandler(config.getMethod());
        }

        WebViewHandler webViewHandler = new WebViewHandler(takeoverRequest
                , config
                , getCallbackCenter()
                , getGalnofenServices().getApiManager()
                , getGalnofenServices().getMethodHandlerRegistry()
                , getGalnofenServices().getDownloadManager());
        webViewHandler.load();

    }

    private void registerApiHandler(final String apiMethod) {
        ApiHandler apiHandler = new BaseApiHandler() {
            @Override
            public String getApiMethod() {
                return apiMethod;
            }

            @Override
            public void handleResponse(Api api, ApiPayload apiPayload) {
                // The takeoverId request param picks the callback channel, so the response reaches
                // the webview that made the call.
                String takeoverId = apiPayload.getApiParams().getParamAsString("takeoverId");
                getCallbackCenter().getCallback(WebViewApiHandlerCallback.class, getCallbackCenter().getChannel(takeoverId)).onApiResponse(api, apiPayload);
            }

            @Override
            public void handleFailure(Api api, ApiPayload apiPayload) {
                String takeoverId = apiPayload.getApiParams().getParamAsString("takeoverId");
                getCallbackCenter().getCallback(WebViewApiHandlerCallback.class, getCallbackCenter().getChannel(takeoverId)).onApiFailed(api, apiPayload);
            }
        };
        getGalnofenServices().getApiHandlerRegistry().registerApiHandler(apiHandler);
    }

    @Override
    public boolean isAvailable(TakeoverRequest takeoverRequest) {
        // Only connectivity is checked here. getAvailability also requires the plugin to be
        // enabled and reports 1 or 0, with false as the second flag.
        return getGalnofenContext().isOnline();
    }

    @Override
    public TakeoverRequest setDefaultValues(TakeoverRequest takeoverRequest) {
        return takeoverRequest;
    }

    @Override
    public TakeoverAvailability getAvailability(TakeoverRequest takeoverRequest) {
        int available = getGalnofenContext().isOnline() && isEnabled() ? 1 : 0;
        return new TakeoverAvailability(available, false);
    }

    public GalnofenWebViewConfiguration getGalnofenWebviewConfiguration() {
        // Each call builds a new configuration from the current envars and applies the plugin's
        // interpolation to url strings, so envars updates take effect on the next load.
        GalnofenWebViewConfiguration galnofenWebViewConfiguration = new GalnofenWebViewConfiguration(getEnvars());
        galnofenWebViewConfiguration.setUrlStringInterpolation(getInterpolation());
        return galnofenWebViewConfiguration;
    }

    /**
     * callback interface for api handler
     */
    public interface WebViewApiHandlerCallback extends Callback {
        void onApiResponse(Api api, ApiPayload apiPayload);

        void onApiFailed(Api api, ApiPayload apiPayload);
    }
}
