/*
 * Loads the content for one takeover and reports each outcome through the takeover request's
 * callback. load() picks a path from the configuration: a native GET or POST in a new WebView,
 * opening the URL in an external browser, or an API request whose reply arrives later in
 * onApiResponse or onApiFailed. A built view waits in contentView until onContentViewReady hands
 * it to the takeover response and, if the host asks for the built-in view, starts GalnofenActivity
 * with it. The constructor registers the handler with the CallbackCenter, and the dismiss, failure
 * and external-browser paths deregister it. Shared services are held weakly, so every use goes
 * through get(), which may return null.
 */
package galnofen.android.impl.plugins.webview;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import galnofen.android.GalnofenActivity;
import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.downloadmanager.DownloadManager;
import galnofen.android.impl.method.MethodHandlerRegistry;
import galnofen.android.impl.plugins.WebviewPlugin;
import galnofen.android.impl.ui.GalnofenActivityMetadata;
import galnofen.android.impl.ui.GalnofenContentViewCallback;
import galnofen.android.impl.ui.GalnofenWebImageView;
import galnofen.android.impl.ui.GalnofenWebViewConfiguration;
import galnofen.android.impl.ui.webView.HmiWebView;
import galnofen.android.impl.util.LinkHandler;
import galnofen.android.impl.util.Logger;
import galnofen.android.takeover.TakeoverException;
import galnofen.android.takeover.TakeoverOpenInExternalBrowserException;
import galnofen.android.takeover.TakeoverShowNotCalledException;
import galnofen.android.takeover.TakeoverWebviewApiFailedException;
import galnofen.android.takeover.TakeoverWebviewApiResourcesMissingException;
import galnofen.android.takeover.TakeoverWebviewUnknownMethodException;
import galnofen.android.takeover.impl.TakeoverRequest;

import org.json.JSONObject;

public class WebViewHandler implements WebviewPlugin.WebViewApiHandlerCallback, GalnofenActivity.GalnofenActivityCallback, GalnofenContentViewCallback {

    /**
     * Shared by all instances; used here only for debug messages about the loaded URL, payload and
     * failures.
     */
    private static final Logger                                                 LOGGER      = new Logger(WebViewHandler.class);

    /**
     * Supplies the event, response, callback, channel and id; every success, dismiss and failure
     * of this takeover is reported through its callback.
     */
    private final TakeoverRequest                                               takeoverRequest;

    /**
     * Weak, so this handler does not keep the API manager alive; load() checks get() for null
     * before executing.
     */
    private final WeakReference<ApiManager>                                     apiManagerRef;

    private final WeakReference<MethodHandlerRegistry>                          methodHandlerRegistryRef;

    private final WeakReference<CallbackCenter>                                 callbackCenterRef;

    private final WeakReference<DownloadManager>                                downloadManagerRef;

    /**
     * Mutated during loading: wrap-content is turned off for web views, style is merged from API
     * replies, and method invocation may be switched on.
     */
    private final GalnofenWebViewConfiguration                                   galnofenWebViewConfiguration;

    /**
     * Holds the built view between creation and onContentViewReady. It is written from UI-thread
     * runnables and from onApiResponse, and set back to null once handed over or on an API-reply
     * error.
     */
    private View                                                                contentView;

    /**
     * Cached from the request; used as the id for created views, API params and most callback
     * removals.
     */
    private final String                                                        takeoverId;

    public WebViewHandler(TakeoverRequest takeoverRequest, GalnofenWebViewConfiguration galnofenWebViewConfiguration,
            CallbackCenter callbackCenter, ApiManager apiManager, MethodHandlerRegistry methodHandlerRegistry, DownloadManager downloadManager) {
        this.takeoverRequest = takeoverRequest;
        this.downloadManagerRef = new WeakReference<DownloadManager>(downloadManager);
        this.takeoverId = takeoverRequest.getTakeoverId();
        this.galnofenWebViewConfiguration = galnofenWebViewConfiguration;
        this.callbackCenterRef = new WeakReference<CallbackCenter>(callbackCenter);
        this.apiManagerRef = new WeakReference<ApiManager>(apiManager);
        this.methodHandlerRegistryRef = new WeakReference<MethodHandlerRegistry>(methodHandlerRegistry);
        // Registers under the request's channel before any load starts, so content-view and
        // activity events can reach this handler.
        if (this.callbackCenterRef.get() != null) {
            this.callbackCenterRef.get().addCallback(this, this.takeoverRequest.getChannel());
        }

    }

    /**
     * Must be called once after construction. Native methods build their view on the UI thread.
     * The API method returns at once and continues in onApiResponse or onApiFailed.
     */
    public void load() {
        if (this.galnofenWebViewConfiguration.shouldUseNativeHttpMethod()) {
            if ("GET".equals(this.galnofenWebViewConfiguration.getMethod())) {
                if (this.galnofenWebViewConfiguration.isOpenInExternalBrowser()) {
                    // onLoadTakeover is reported first so the host can decide, via
                    // isShowBuiltInView, whether the URL may be opened externally.
                    this.takeoverRequest.getCallback().onLoadTakeover(this.takeoverRequest.getTakeoverEvent(),
                            this.takeoverRequest.getTakeoverResponse());
                    if (this.takeoverRequest.getTakeoverResponse().isShowBuiltInView()) {
                        this.takeoverRequest.getCallback().onDismissTakeover(this.takeoverRequest.getTakeoverEvent());
                        try {
                            // The history flag is inverted, so a configuration without activity
                            // history passes true here. The link handler gets no wrapped handler
                            // (null).
                            final LinkHandler handler = new LinkHandler.ExternalLinkHandler(null, this.takeoverRequest.getTakeoverEvent().getActivity(), this.takeoverId,
                                    !this.galnofenWebViewConfiguration.hasActivityHistory(), this.callbackCenterRef);
                            handler.handle(this.galnofenWebViewConfiguration.getUrl(), null);
                        } catch (Exception e) {
                            // Errors while opening the link are recorded on the event and reported
                            // directly instead of through fail(). Deregistration still happens
                            // below.
                            final GalnofenException exception = ExceptionManager.newException(TakeoverException.class, e);
                            this.takeoverRequest.getTakeoverEvent().addException(exception);
                            this.takeoverRequest.getCallback().onFailTakeover(this.takeoverRequest.getTakeoverEvent(), exception);
                        }
                    } else {
                        fail(ExceptionManager.newException(TakeoverOpenInExternalBrowserException.class));
                    }
                    // Reached in both branches: the external path shows no GalnofenActivity, so no
                    // later dismiss will remove the callback.
                    if (this.callbackCenterRef.get() != null) {
                        this.callbackCenterRef.get().removeCallback(this, this.takeoverRequest.getChannel());
                    }
                } else {
                    // Web views always fill their container instead of wrapping content.
                    this.galnofenWebViewConfiguration.getGalnofenViewStyle().setShouldWrapContent(false);

                    // GET uses the URL with extra params and the interpolated headers. The POST
                    // branch uses the plain URL and sends the interpolated payload as the body.
                    final String url = this.galnofenWebViewConfiguration.getUrlWithExtraParams();

                    // The WebView is created and loaded on the UI thread. contentView is assigned
                    // only when this runnable runs, not when load() returns.
                    this.takeoverRequest.getTakeoverEvent().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WebView webView = newWebView(WebViewHandler.this.takeoverRequest.getTakeoverEvent().getActivity(), WebViewHandler.this.takeoverId,
                                    WebViewHandler.this.galnofenWebViewConfiguration, WebViewHandler.this.methodHandlerRegistryRef.get(),
                                    WebViewHandler.this.callbackCenterRef);
                            webView.loadUrl(url, WebViewHandler.this.galnofenWebViewConfiguration.getHttpHeaderInterpolated());
                            LOGGER.d("GET url: " + url + "with http header: " + WebViewHandler.this.galnofenWebViewConfiguration.getHttpHeaderInterpolated());
                            WebViewHandler.this.contentView = webView;
                        }
                    });

                }

            } else if ("POST".equals(this.galnofenWebViewConfiguration.getMethod())) {
                this.galnofenWebViewConfiguration.getGalnofenViewStyle().setShouldWrapContent(false);

                final String url = this.galnofenWebViewConfiguration.getUrl();

                this.takeoverRequest.getTakeoverEvent().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WebView webView = newWebView(WebViewHandler.this.takeoverRequest.getTakeoverEvent().getActivity(), WebViewHandler.this.takeoverId,
                                WebViewHandler.this.galnofenWebViewConfiguration, WebViewHandler.this.methodHandlerRegistryRef.get(),
                                WebViewHandler.this.callbackCenterRef);
                        // getBytes() encodes the payload with the platform default charset.
                        webView.postUrl(url, WebViewHandler.this.galnofenWebViewConfiguration.getHttpPayloadInterpolated().getBytes());
                        LOGGER.d("POST url: " + url + "with http payload: " + WebViewHandler.this.galnofenWebViewConfiguration.getHttpPayloadInterpolated());
                        WebViewHandler.this.contentView = webView;
                    }
                });
            }

        } else if (this.galnofenWebViewConfiguration.shouldUseApiMethod()) {
            // Success and failure of this request come back later through onApiResponse and
            // onApiFailed.
            if (this.apiManagerRef.get() != null) {
                try {
                    // For an event named "open" with no cargo, this builds
                    // {"ev":"open","params":{}}. Without an event name, no "event" key is sent at
                    // all.
                    final JSONObject event = new JSONObject();
                    if (this.takeoverRequest.getTakeoverEvent().getEvent() != null) {
                        event.put("ev", this.takeoverRequest.getTakeoverEvent().getEvent());
                        if (this.takeoverRequest.getTakeoverEvent().getCargo() != null) {
                            event.put("params", this.takeoverRequest.getTakeoverEvent().getCargo());
                        } else {
                            event.put("params", new JSONObject());
                        }
                        // JSONObject.put returns the same object, so both keys are chained onto
                        // the configuration's API params before execute is called.
                        this.apiManagerRef.get().execute(this.galnofenWebViewConfiguration.getMethod(),
                                this.galnofenWebViewConfiguration.getApiParams().put("takeoverId", this.takeoverId).put("event", event));
                    } else {
                        this.apiManagerRef.get().execute(this.galnofenWebViewConfiguration.getMethod(),
                                this.galnofenWebViewConfiguration.getApiParams().put("takeoverId", this.takeoverId));
                    }
                } catch (Exception e) {
                    fail(ExceptionManager.newException(TakeoverException.class, e));
                }
            } else {
                fail(ExceptionManager.newException(TakeoverException.class, "No api manager"));
            }
        } else {
            // Neither a native nor an API method is configured. The failure is logged, recorded on
            // the event and reported without going through fail().
            final TakeoverException e = ExceptionManager.newException(TakeoverWebviewUnknownMethodException.class);
            LOGGER.d(e);
            this.takeoverRequest.getTakeoverEvent().addException(e);
            this.takeoverRequest.getCallback().onFailTakeover(this.takeoverRequest.getTakeoverEvent(), e);
        }
    }

    @Override
    public void onApiResponse(Api api, ApiPayload apiPayload) {
        try {
            String viewType = apiPayload.getApiParams().getParamAsString("viewType");
            // A missing enableHmi defaults to false. The flag can only switch method invocation
            // on, never off.
            boolean enableHmi = apiPayload.getApiParams().getParamTraverse("enableHmi").asBoolean(false);
            if (!this.galnofenWebViewConfiguration.isUseMethodInvocation() && enableHmi) {
                this.galnofenWebViewConfiguration.setUseMethodInvocation(true);
            }
            String url = apiPayload.getApiParams().getParamAsString("url");
            JSONObject styleConf = apiPayload.getApiParams().getParamAsJson("style");
            // Style is merged before the URL check, so a reply without a URL still changes the
            // configuration's style.
            this.galnofenWebViewConfiguration.getGalnofenViewStyle().mergeConfig(styleConf);
            if (url == null) {
                // Thrown inside the try, so it is caught below and reported through fail() wrapped
                // in a TakeoverException.
                throw ExceptionManager.newException(TakeoverWebviewApiResourcesMissingException.class);
            }
            // Only the exact viewType "image" builds an image view. Any other value, including a
            // missing one, falls through to a WebView.
            if ("image".equals(viewType)) {
                String link = apiPayload.getApiParams().getParamAsString("link");
                JSONObject cargo = apiPayload.getApiParams().getParamAsJson("cargo");
                String checksum = apiPayload.getApiParams().getParamAsString("checksum");
                String fileName = apiPayload.getApiParams().getParamAsString("fileName");
                // Taps are routed through an HmiLinkHandler that wraps an external link handler
                // with the history flag fixed at false.
                GalnofenWebImageView imageView = newImageView(this.takeoverRequest.getTakeoverEvent().getActivity(), this.callbackCenterRef, this.downloadManagerRef,
                        this.takeoverId, fileName, url, checksum, cargo, new LinkHandler.HmiLinkHandler(
                                new LinkHandler.ExternalLinkHandler(null, this.takeoverRequest.getTakeoverEvent().getActivity(), this.takeoverId, false,
                                        this.callbackCenterRef), false, true, this.takeoverId, this.methodHandlerRegistryRef.get()),
                        link);

                this.contentView = imageView;
                LOGGER.d("Load Image: url:" + url);
                // Called on the current thread, unlike the WebView branch, and contentView is set
                // before loading begins.
                imageView.loadImage();
            } else {
                this.galnofenWebViewConfiguration.getGalnofenViewStyle().setShouldWrapContent(false);

                this.takeoverRequest.getTakeoverEvent().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WebView webView = newWebView(WebViewHandler.this.takeoverRequest.getTakeoverEvent().getActivity(), WebViewHandler.this.takeoverId,
                                WebViewHandler.this.galnofenWebViewConfiguration, WebViewHandler.this.methodHandlerRegistryRef.get(),
                                WebViewHandler.this.callbackCenterRef);
                        WebViewHandler.this.contentView = webView;

                        LOGGER.d("GET url: " + url);
                        // Loaded without the configured HTTP headers, unlike the native GET path.
                        webView.loadUrl(url);
                    }
                });
            }
        } catch (Exception e) {
            // Drops any view assigned before the error so onContentViewReady cannot hand over a
            // half-built view.
            this.contentView = null;
            fail(ExceptionManager.newException(TakeoverException.class, e));
        }
    }

    @Override
    public void onApiFailed(Api api, ApiPayload apiPayload) {
        // Carries no detail from the payload; the host only sees a wrapped
        // TakeoverWebviewApiFailedException.
        fail(ExceptionManager.newException(TakeoverWebviewApiFailedException.class));
    }

    @Override
    public void onContentViewReady() {
        // Reads and clears the field first, so the view is handed over only once.
        final View view = this.contentView;
        this.contentView = null;
        // The view is attached only for the duration of onLoadTakeover and cleared afterwards, so
        // the response does not keep a reference to it.
        this.takeoverRequest.getTakeoverResponse().setCustomView(view);
        this.takeoverRequest.getCallback().onLoadTakeover(this.takeoverRequest.getTakeoverEvent(), this.takeoverRequest.getTakeoverResponse());
        this.takeoverRequest.getTakeoverResponse().setCustomView(null);
        // The host sets isShowBuiltInView during onLoadTakeover. If it does not, the view is
        // discarded and the takeover fails with TakeoverShowNotCalledException.
        if (this.takeoverRequest.getTakeoverResponse().isShowBuiltInView()) {
            GalnofenActivityMetadata metadata = new GalnofenActivityMetadata(this.galnofenWebViewConfiguration.getGalnofenViewStyle(), view, this.callbackCenterRef);

            Activity activity = this.takeoverRequest.getTakeoverEvent().getActivity();
            GalnofenActivity.start(metadata, this.takeoverId, activity);
        } else {
            final TakeoverException e = ExceptionManager.newException(TakeoverShowNotCalledException.class);
            this.takeoverRequest.getTakeoverEvent().addException(e);
            this.takeoverRequest.getCallback().onFailTakeover(this.takeoverRequest.getTakeoverEvent(), e);
            if (this.callbackCenterRef.get() != null) {
                // The key for removal is looked up from the CallbackCenter by takeover id, not
                // taken from the request.
                this.callbackCenterRef.get().removeCallback(this, this.callbackCenterRef.get().getChannel(this.takeoverId));
            }
        }
    }

    @Override
    public void onContentViewFail(GalnofenException e) {
        fail(e);

    }

    private void fail(GalnofenException e) {
        // The given exception is always wrapped in a new TakeoverException, even when it already
        // is one. It is not added to the event's exception list.
        this.takeoverRequest.getCallback().onFailTakeover(this.takeoverRequest.getTakeoverEvent(), ExceptionManager.newException(TakeoverException.class, e));
        if (this.callbackCenterRef.get() != null) {
            // Removal is keyed by takeoverId; the callback must be present in the CallbackCenter
            // for that key to end the registration.
            this.callbackCenterRef.get().removeCallback(this, this.takeoverId);
        }
    }

    /**
     * Builds the image view for API replies with viewType "image"; loading starts only when
     * loadImage() is called.
     */
    public static GalnofenWebImageView newImageView(Activity activity, WeakReference<CallbackCenter> callbackCenterRef,
            WeakReference<DownloadManager> downloadManagerRef, String id, String fileName, String url, String checksum, JSONObject cargo, LinkHandler linkHandler,
            String link) {

        final GalnofenWebImageView galnofenWebImageView = new GalnofenWebImageView(activity, callbackCenterRef, downloadManagerRef, id, fileName, url, checksum, cargo,
                linkHandler, link);
        // Keeps the image's aspect ratio. CENTER_INSIDE scales a large image down to fit and
        // leaves a small one at its own size.
        galnofenWebImageView.setAdjustViewBounds(true);
        galnofenWebImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return galnofenWebImageView;
    }

    /**
     * Builds the WebView used by all web paths. The CallbackCenter passed in is whatever get()
     * returns at that moment, which may be null.
     */
    public static HmiWebView newWebView(Activity activity, String takeoverId, GalnofenWebViewConfiguration galnofenWebViewConfiguration,
            MethodHandlerRegistry methodHandlerRegistry, WeakReference<CallbackCenter> callbackCenterRef) {
        return new HmiWebView(activity, callbackCenterRef.get(), takeoverId, methodHandlerRegistry, galnofenWebViewConfiguration.isUseMethodInvocation(),
                galnofenWebViewConfiguration.getGalnofenViewStyle().isScrollable());
    }

    @Override
    public void onGalnofenActivityDismiss(boolean isBackPressed) {
        // Reported for both back-press and other dismissals; isBackPressed is not used.
        this.takeoverRequest.getCallback().onDismissTakeover(this.takeoverRequest.getTakeoverEvent());
        if (this.callbackCenterRef.get() != null) {
            this.callbackCenterRef.get().removeCallback(this, this.takeoverId);
        }
    }

    @Override
    public void onGalnofenActivityFail(GalnofenException e) {
        // Activity failures follow the same wrap-and-deregister path as content-view failures.
        fail(e);
    }

}
