/*
 * Describes one outgoing HTTP API call: the ApiPayload to send, a credential that signs it, a URI
 * selector that yields target addresses, the request type the throttle uses, and HTTP headers.
 * prepareHttpApiRequest turns that state into the uri, payload string and headers that a sender
 * reads through the getters, so it has to run before those are used.
 */
package galnofen.android.impl.api;

import java.net.URI;
import java.util.HashMap;

import galnofen.android.impl.ApiException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.api.security.ApiCredential;

public class ApiRequest {

    /**
     * Read by ApiRequestThrottle: Init requests are held back only when there is no bandwidth,
     * Discardable ones are failed under server throttling, and Default ones wait for screen, start
     * and bandwidth.
     */
    public enum ApiRequestType {
        Discardable,
        Init,
        Default
    }

    private final HashMap<String, String> headers = new HashMap<String, String>();

    private boolean isPersistent;
    private ApiCredential credential;
    private ApiPayload apiPayload;
    private ApiURISelector uriSelector;
    private URI uri;
    private ApiRequestType type = ApiRequestType.Default;
    private String payload;

    public ApiRequest() {
        this.apiPayload = new ApiPayload();
    }

    /**
     * A copy shares the same credential and payload objects and gets a cloned URI selector.
     * Headers, the persistent flag, uri and the payload string start empty.
     */
    public ApiRequest(ApiRequest apiRequest) {
        if (apiRequest != null) {
            credential = apiRequest.getCredential();
            apiPayload = apiRequest.getApiPayload();
            uriSelector = apiRequest.uriSelector.clone();
            type = apiRequest.type;
        }
    }

    public void setUriSelector(ApiURISelector uriSelector) {
        this.uriSelector = uriSelector;
    }

    public ApiCredential getCredential() {
        return credential;
    }

    public ApiURISelector getUriSelector() {
        return uriSelector;
    }

    public boolean isPersistent() {
        return isPersistent;
    }

    public void setPersistent(boolean isPersistent) {
        this.isPersistent = isPersistent;
    }

    public ApiPayload getApiPayload() {
        return apiPayload;
    }

    public void setApiPayload(ApiPayload apiPayload) {
        this.apiPayload = apiPayload;
    }

    public ApiRequestType getType() {
        return this.type;
    }

    public void setType(ApiRequestType type) {
        this.type = type;
    }

    public void setHeader(String key, String value) {
        this.headers.put(key, value);
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public String getPayload() {
        return payload;
    }

    public URI getUri() {
        return uri;
    }

    public void prepareHttpApiRequest() throws ApiException {

        // request setup
        if (credential != null) {
            // Signing runs first, before the URI is chosen and the payload is serialized.
            credential.signApiRequest(this);
        }

        if ((uriSelector == null) || (uriSelector.hasNext() == false)) {
            throw ExceptionManager.newException(ApiException.class, "Api url not found.");
        }

        // Each call advances the selector, so preparing again targets the next URI; once none are
        // left, the call throws.
        uri = uriSelector.next();

        try {
            if (apiPayload != null) {
                apiPayload.setApiVersion(Api.VERSION);
                payload = apiPayload.generateRequestPayload();
            } else {
                throw ExceptionManager.newException(ApiException.class, "Api payload not found.");
            }
            headers.put("Content-Type", "application/json");
            headers.put("Accept-Encoding", "gzip");
            headers.put("Accept", "application/json");
        } catch (Exception e) {
            throw ExceptionManager.newException(ApiException.class);
        }
    }

    @Override
    public String toString() {
        return String.format("Api request id:%s uri: %s, method:%s payload: %s", apiPayload.getApiId(), uriSelector, apiPayload.getApiMethod(), this.apiPayload);
    }

    public void setCredential(ApiCredential credential) {
        this.credential = credential;
    }

}
