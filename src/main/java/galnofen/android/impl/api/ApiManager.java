/*
 * Sends calls to the server and routes the answers. execute asks the registered handler to build a
 * request, prepare attaches the route's urls and the credential, and the throttle later calls back
 * executeApiRequest. That method stamps the header, network status and session, then runs an Api
 * task. Api reports back through apiSuccess or apiFailed. Each result then goes to its method's
 * handler, while errors go through handleFailure, which may deny access or resubmit a retry. The
 * session and cookies taken from responses are kept here and reused by later calls.
 */
package galnofen.android.impl.api;

import android.os.Handler;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import galnofen.android.AccessDeniedException;
import galnofen.android.DenyAccessCallback;
import galnofen.android.GalnofenException;
import galnofen.android.impl.ApiException;
import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.api.security.HTTPBasicApiCredential;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.task.TaskRunner;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.vars.ModvarsManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the Galnofen server. A call is built by the handler registered for
 * its method, waits in the throttle until it may be sent, runs as an {@link Api}
 * task, and each result of the response goes to the handler of the result's method.
 */
public class ApiManager implements ApiRequestThrottleListener, ApiListener {

    private static final Logger LOGGER = new Logger(ApiManager.class, "API");
    private static final String ERROR_UNAUTHORIZED_ACCESS = "UNAUTHORIZED_ACCESS";

    private final GalnofenContext galnofenContext;
    private final ApiHandlerRegistry apiHandlerRegistry;
    private final ModvarsManager modvarsManager;
    private final TaskRunner taskRunner;
    private final CallbackCenter callbackCenter;
    private final Handler handler;
    /**
     * Replaced whenever a response carries a session; executeApiRequest sends it only while it
     * holds keys.
     */
    private final ApiSessionManager apiSessionManager = new ApiSessionManager();
    private final Cookies cookies = new Cookies();
    private final ApiRoute apiRoute = ApiRoute.getDefault();
    private final ApiRequestThrottle apiRequestThrottle;

    public ApiManager(GalnofenContext galnofenContext, ApiHandlerRegistry apiHandlerRegistry, ModvarsManager modvarsManager,
                      TaskRunner taskRunner, CallbackCenter callbackCenter, Handler handler) {
        this.galnofenContext = galnofenContext;
        this.apiHandlerRegistry = apiHandlerRegistry;
        this.modvarsManager = modvarsManager;
        this.taskRunner = taskRunner;
        this.callbackCenter = callbackCenter;
        this.handler = handler;
        // The recurring flush task is given to the throttle and started at once; if scheduling
        // fails, the failure is only logged.
        NopTask nop = new NopTask(this);
        this.apiRequestThrottle = new ApiRequestThrottle(this, galnofenContext, nop);
        callbackCenter.addCallbackToSystemChannel(apiRequestThrottle);
        try {
            taskRunner.run(nop);
        } catch (GalnofenException e) {
            LOGGER.e(e);
        }
    }

    /**
     * Lets the throttle send calls.
     */
    public void start() {
        apiRequestThrottle.start();
    }

    /**
     * Queues a call of the method; its answer goes to the method's handler.
     *
     * @param params the call's params, or null
     */
    public void execute(String apiMethod, JSONObject params) throws ApiException {
        ApiRequest apiRequest = apiHandlerRegistry.getApiHandler(apiMethod).createRequest(params);
        submit(apiRequest);
    }

    private void submit(ApiRequest apiRequest) {
        prepare(apiRequest);
        apiRequestThrottle.submit(apiRequest);
    }

    /**
     * Sets the server urls of the call's route and the app's credential.
     */
    private void prepare(ApiRequest apiRequest) {
        ApiPayload payload = apiRequest.getApiPayload();
        // A route without a urls array yields an empty list. With two urls, the selector returns
        // the first and then the second, each unchanged, because the path "/" is reduced to an
        // empty string.
        JSONArray urls = JsonHelper.traverse(apiRoute.getApiRouteConfig(payload.getApiMethod(), payload.getApiParams()), "urls").asJSONArray(new JSONArray());
        ArrayList<URI> uris = new ArrayList<URI>();
        for (int i = 0; i < urls.length(); i++) {
            uris.add(URI.create(urls.optString(i)));
        }
        apiRequest.setUriSelector(new ApiURISelector(uris, "/", false));
        apiRequest.setCredential(new HTTPBasicApiCredential(galnofenContext));
    }

    /**
     * Called by the recurring NopTask every ten seconds to let the throttle send what it holds.
     */
    void flush() {
        apiRequestThrottle.run();
    }

    @Override
    public void executeApiRequest(ApiRequest apiRequest) {
        ApiPayload payload = apiRequest.getApiPayload();
        ApiHeader header = new ApiHeader();
        // Header values are gathered when the throttle releases the call, not when it was queued,
        // so they reflect the state at send time.
        header.setModvars(modvarsManager.getAll());
        payload.setApiHeader(header);
        payload.setNetworkStatus(galnofenContext.getNetworkStatus());
        // length counts keys, so the initial empty session is left out of the payload.
        if (apiSessionManager.getApiSession().getSession().length() > 0) {
            payload.setApiSession(apiSessionManager.getApiSession());
        }
        Api api = new Api(galnofenContext).setApiRequest(apiRequest).withListeners(this);
        api.setHandler(handler);
        api.setApiSessionManager(apiSessionManager);
        try {
            taskRunner.run(api);
        } catch (GalnofenException e) {
            LOGGER.e(e);
        }
    }

    @Override
    public void failApiRequest(ApiRequest apiRequest) {
        try {
            apiHandlerRegistry.getApiHandler(apiRequest.getApiPayload().getApiMethod()).handleFailure(null, apiRequest.getApiPayload());
        } catch (ApiException e) {
            LOGGER.w(e);
        }
    }

    @Override
    public void apiSuccess(Api api) {
        // The throttle learns the outcome before any handler runs.
        apiRequestThrottle.onApiSuccess(api.getApiRequest(), api.getApiResponse());
        handleApiResponse(api, api.getApiResponse());
    }

    @Override
    public void apiFailed(Api api, List<GalnofenException> exceptions) {
        apiRequestThrottle.onApiFail(api.getApiRequest());
        handleFailure(api, api.getApiRequest().getApiPayload());
    }

    /**
     * Hands each result of a response (of a call or pushed by the server) to
     * the handler of its method.
     */
    public void handleApiResponse(ApiResponse response) {
        // Entry point for responses not tied to a call, such as server pushes; their handlers
        // receive a null Api.
        handleApiResponse(null, response);
    }

    private void handleApiResponse(Api api, ApiResponse response) {
        ApiPayload core = response.getApiPayload();
        if (core != null && core.getApiSession() != null) {
            apiSessionManager.setApiSession(core.getApiSession());
        }
        // Cookies are replaced as a whole, never merged, whenever the header carries a cookies
        // object.
        if (core != null && core.getApiHeader() != null && core.getApiHeader().toJson().optJSONObject("cookies") != null) {
            cookies.setCookies(core.getApiHeader().toJson().optJSONObject("cookies"));
        }
        // An error result goes to the failure path instead of the response handler. If one handler
        // throws, the exception is logged and the remaining results are still handled.
        for (ApiPayload result : response.getResults()) {
            if (result.getApiError() != null) {
                handleFailure(api, result);
                continue;
            }
            try {
                apiHandlerRegistry.getApiHandler(result.getApiMethod()).handleResponse(api, result);
            } catch (Exception e) {
                LOGGER.w(e);
            }
        }
    }

    private void handleFailure(Api api, ApiPayload payload) {
        try {
            ApiHandler apiHandler = apiHandlerRegistry.getApiHandler(payload.getApiMethod());
            ApiError apiError = payload.getApiError();
            // An UNAUTHORIZED_ACCESS error denies access and then still falls through to the
            // handler's failure; it is never retried.
            if (apiError != null && ERROR_UNAUTHORIZED_ACCESS.equals(apiError.getType())) {
                denyAccess(apiError.getException(AccessDeniedException.class));
            } else if (apiError == null || payload.shouldRetry()) {
                ApiRequest retry = apiHandler.handleRetry(payload);
                if (retry != null) {
                    LOGGER.d("retrying %s", payload.getApiMethod());
                    submitRetry(retry);
                    return;
                }
            }
            apiHandler.handleFailure(api, payload);
        } catch (Exception e) {
            LOGGER.w(e);
        }
    }

    private void submitRetry(ApiRequest retry) {
        // The retry is routed again, so its urls and credential are rebuilt rather than taken from
        // the failed attempt.
        prepare(retry);
        try {
            taskRunner.run(new ApiRetryTask(retry, apiRequestThrottle));
        } catch (GalnofenException e) {
            LOGGER.e(e);
        }
    }

    private void denyAccess(AccessDeniedException exception) {
        AccessDeniedHandler accessDeniedHandler = galnofenContext.getAccessDeniedHandler();
        // Acts only while the application is still authorized: it stores the exception and
        // notifies the deny-access callback.
        if (accessDeniedHandler.isApplicationAuthorized()) {
            accessDeniedHandler.setException(exception);
            callbackCenter.getCallback(DenyAccessCallback.class).onDenyAccess(exception);
        }
    }

    public ApiSessionManager getApiSessionManager() {
        return apiSessionManager;
    }

    public ApiHandlerRegistry getApiHandlerRegistry() {
        return apiHandlerRegistry;
    }

    public Cookies getCookies() {
        return cookies;
    }
}
