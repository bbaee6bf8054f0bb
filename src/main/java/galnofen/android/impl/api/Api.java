/*
 * Sends one POST request to the server, reads the reply, which may be gzip-compressed, into an
 * ApiResponse and notifies registered listeners of success or failure. execute builds the
 * connection from the ApiRequest's headers, payload and URI. Any failure goes through fallback,
 * which re-runs execute while the request's URI selector has another entry and otherwise calls
 * failCallback. Listener callbacks run on the Handler when one is set, else on the calling thread,
 * and failures are kept in a short history that is handed to listeners.
 */
package galnofen.android.impl.api;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ApiException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.task.Task;
import galnofen.android.impl.util.Logger;

/**
 * Api class represents an api call to the galnofen server.
 */

public class Api extends Task {
    public static final String AGENT_VERSION = "5.8.0";
    public static final String VERSION = "10";
    public static final String PRODUCTION_SERVER = "https://alpha-mfc.galnofen.io/v" + VERSION + "/";
    public static final String DEBUG_SERVER = "http://sdk-test.example/api/v" + VERSION + "/";
    public static final String FALLBACK_PRODUCTION_SERVER = "https://api.galnofen.io/v" + VERSION + "/";

    /**
     * Cap on the exceptions history; failCallback drops the oldest entry before adding a fourth.
     */
    public static final int MAX_ERROR_HISTORY_SIZE = 3;
    public static final String CHARSET_STRING = "UTF-8";
    public static final Charset CHARSET = Charset.forName(CHARSET_STRING);

    public static final int CONN_TIMEOUT = 5000;

    private static Logger log = new Logger(Api.class, "API");
    /**
     * Built once when the class loads. A non-empty debugUrl metadata value replaces both
     * production servers with that single URI; a null or empty value, or any exception while
     * reading it, yields the production server followed by the fallback server.
     */
    private static final List<URI> defaultUrlList = new ArrayList<URI>() {{
        try {
            String debugUrl = GalnofenInternal.getInstance().getGalnofenContext().getMetadata().getString("galnofen.android.api.debugUrl");
            if (debugUrl == null || debugUrl.equals("")) {
                add(URI.create(PRODUCTION_SERVER));
                add(URI.create(FALLBACK_PRODUCTION_SERVER));
            } else {
                add(URI.create(debugUrl));
            }
        } catch (Exception e) {
            add(URI.create(PRODUCTION_SERVER));
            add(URI.create(FALLBACK_PRODUCTION_SERVER));
        }
    }};

    /**
     * Returns the shared static list itself, so changes made by a caller affect every later
     * reader.
     */
    public static List<URI> getDefaultUrls() {
        return defaultUrlList;
    }

    private HashMap<String, Object> objectTags;
    private GalnofenContext galnofenContext;

    private ApiRequest apiRequest;
    private ApiResponse apiResponse;

    private ArrayList<ApiListener> listeners;
    private ApiSessionManager apiSessionManager;

    private Handler handler;
    /**
     * Holds at most MAX_ERROR_HISTORY_SIZE failures, oldest first; a later success does not clear
     * it.
     */
    private ArrayList<GalnofenException> exceptions = new ArrayList<GalnofenException>(MAX_ERROR_HISTORY_SIZE);

    public Api(final GalnofenContext context) {
        listeners = new ArrayList<ApiListener>();
        objectTags = new HashMap<String, Object>();

        galnofenContext = context;
    }

    @Override
    public String getName() {
        // Reads the field directly instead of calling getApiRequest, so calling this before a
        // request is set throws NullPointerException.
        return "api:" + apiRequest.getApiPayload().getApiId();
    }

    public void addListener(final ApiListener listener) {
        if (listener != null) {
            // contains uses equals, so adding the same listener twice keeps one entry and produces
            // one callback.
            if (!listeners.contains(listener))
                listeners.add(listener);
        } else {
            log.d("Listeners cannot be null");
        }
    }

    public Api withListeners(final ApiListener... listeners) {
        for (ApiListener listener : listeners) {
            addListener(listener);
        }
        return this;
    }

    public void setApiResponse(final ApiResponse apiResponse) {
        this.apiResponse = apiResponse;
    }

    public Api setApiRequest(final ApiRequest apiRequest) {
        this.apiRequest = apiRequest;
        return this;
    }

    public Api withTag(final String key, final Object obj) {
        this.objectTags.put(key, obj);
        return this;
    }

    public Object getTag(final String key) {
        return this.objectTags.containsKey(key) ? objectTags.get(key) : null;
    }

    void setHandler(final Handler handler) {
        this.handler = handler;
    }

    Handler getHandler() {
        return handler;
    }

    public GalnofenContext getGalnofenContext() {
        return galnofenContext;
    }

    public ApiResponse getApiResponse() {
        return apiResponse;
    }

    public ApiRequest getApiRequest() {
        // Created lazily so this never returns null; the empty request is stored and reused by
        // later calls.
        if (apiRequest == null) {
            apiRequest = new ApiRequest();
        }
        return apiRequest;
    }

    public ApiSessionManager getApiSessionManager() {
        return apiSessionManager;
    }

    public void setApiSessionManager(ApiSessionManager apiSessionManager) {
        this.apiSessionManager = apiSessionManager;
    }

    /**
     * Peeks at the first two bytes and pushes them back so the returned stream still starts at the
     * beginning. The bytes are combined little-endian: 0x1f then 0x8b give 0x1f | 0x8b00 = 0x8b1f,
     * the gzip magic, so a GZIPInputStream is returned; anything else, including an empty stream
     * where the array stays zero, returns the plain stream.
     */
    public static InputStream decompressStream(InputStream inputStream) throws IOException {
        PushbackInputStream pushbackInputStream = new PushbackInputStream(inputStream, 2);
        byte[] signature = new byte[2];
        int read = pushbackInputStream.read(signature);
        if (read > 0) {
            pushbackInputStream.unread(signature, 0, read);
        }
        return ((signature[0] & 0xff) | ((signature[1] << 8) & 0xff00)) ==
                GZIPInputStream.GZIP_MAGIC ? new GZIPInputStream(pushbackInputStream) : pushbackInputStream;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void execute() {
        InputStream zippedResponse = null;
        BufferedReader responseReader = null;
        try {
            ApiRequest apiRequest = getApiRequest();
            // Must run before the headers, payload and URI are read from the request below.
            apiRequest.prepareHttpApiRequest();
            apiResponse = new ApiResponse();
            HashMap<String, String> headers = apiRequest.getHeaders();
            String postPayload = apiRequest.getPayload();
            byte[] postPayloadBytes;

            // On releases older than FROYO, keep-alive is switched off for the whole process and
            // the charset is looked up by name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                System.setProperty("http.keepAlive", "false");
                postPayloadBytes = postPayload.getBytes(CHARSET_STRING);
            } else
                postPayloadBytes = postPayload.getBytes(CHARSET);
            URI uri = apiRequest.getUri();

            URL url = new URL(uri.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            log.v("REQUEST: %s %s %s", apiRequest.getApiPayload().getApiMethod(), uri, postPayload);
            String responseStatusMessage = null;

            // Stays 0 if the connection fails before a code is read; 0 then falls to the default
            // case below and is treated as an error.
            int responseStatus = 0;
            StringBuilder responsePayloadStringBuilder = new StringBuilder();
            try {
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(CONN_TIMEOUT);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setFixedLengthStreamingMode(postPayloadBytes.length);


                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
                try {
                    // A write failure is only logged; the request still goes on to read a
                    // response.
                    writer.write(postPayload);
                } catch (Exception writeError) {
                    log.w("Unable to write to http connection", writeError);
                } finally {
                    if (writer != null)
                        writer.close();
                }

                connection.connect();
                // The status is read before the body, so it is kept even when getInputStream then
                // throws, as HttpURLConnection does for codes of 400 and above.
                responseStatus = connection.getResponseCode();
                responseStatusMessage = connection.getResponseMessage();

                zippedResponse = decompressStream(connection.getInputStream());
                responseReader = new BufferedReader(new InputStreamReader(zippedResponse));
                String line;
                try {
                    // readLine drops line terminators, so a multi-line body is joined into one
                    // string with no separators.
                    while ((line = responseReader.readLine()) != null) {
                        responsePayloadStringBuilder.append(line);
                    }
                } catch (Exception readError) {
                    log.w("Unable to read from http connection", readError);
                } finally {
                    if (zippedResponse != null)
                        zippedResponse.close();
                    if (responseReader != null)
                        responseReader.close();
                }
            } catch (Exception exceptionRequest) {
                log.w("http connection error", exceptionRequest);
            } finally {
                connection.disconnect();
            }

            apiResponse.setStatusCode(responseStatus);

            String payloadString = responsePayloadStringBuilder.toString();
            log.v("RESPONSE: %s %s %s", apiRequest.getApiPayload().getApiMethod(), uri, payloadString);
            apiResponse.processResults(payloadString);

            // An error object in the response payload counts as failure even when the HTTP status
            // is a success code.
            if (apiResponse.getApiPayload() != null && apiResponse.getApiPayload().getApiError() != null) {
                throw ExceptionManager.newException(ApiException.class, "Api Failed. System error.");
            }

            // Codes 200, 201, 202, 301 and 302 count as success; every other code, including 0
            // from a failed connection, becomes an ApiException.
            switch (apiResponse.getStatusCode()) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_ACCEPTED:
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    successCallback(apiResponse);
                    return;
                default:
                    log.d("API ERROR %s \n", responseStatusMessage);
                    throw ExceptionManager.newException(ApiException.class, " api error with status code " + responseStatusMessage);
            }
        } catch (Throwable e) {
            fallback(ExceptionManager.newException(GalnofenException.class, e));
            log.d(e);
            return;
        }
    }

    public void successCallback(final ApiResponse response) {
        final Api api = Api.this;
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                // Each listener's exception is logged so the remaining listeners still run;
                // listeners stay registered after a success.
                for (ApiListener listener : listeners) {
                    try {
                        listener.apiSuccess(api);
                    } catch (Exception e) {
                        log.d(e);
                    }
                }
            }
        };
        // With a Handler the callback is queued on that Handler's thread; without one it runs
        // synchronously on the thread that called execute.
        if (handler != null) {
            handler.post(callback);
        } else {
            callback.run();
        }
    }

    public void fallback(GalnofenException e) {
        // Re-runs execute while the URI selector reports another entry, so retries recurse once
        // per remaining URI; with no selector or none left, the failure is reported. Only the last
        // attempt's exception reaches failCallback, earlier ones are only logged.
        if (apiRequest.getUriSelector() != null && apiRequest.getUriSelector().hasNext()) {
            execute();
        } else {
            failCallback(e);
        }
    }

    public void failCallback(GalnofenException e) {
        // Keeps the history at three entries: with three already stored, the oldest is removed
        // before the new one is appended.
        if (exceptions.size() >= MAX_ERROR_HISTORY_SIZE) {
            exceptions.remove(0);
        }
        exceptions.add(e);
        final Api api = Api.this;
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                for (Iterator<ApiListener> it = listeners.iterator(); it.hasNext(); ) {
                    ApiListener listener = it.next();
                    // Each listener is removed before it is notified, so a listener hears about a
                    // failure only once and must be added again to follow later calls.
                    it.remove();
                    try {
                        listener.apiFailed(api, exceptions);
                    } catch (Exception ex) {
                        log.d(ex);
                    }
                }
            }
        };
        if (handler != null)
            handler.post(callback);
        else
            callback.run();
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    @Override
    public String toString() {
        return getApiRequest() != null ? getApiRequest().toString() : "Api Request not Found!";
    }

    /**
     * Returns the live history list that failCallback modifies.
     */
    public ArrayList<GalnofenException> getExceptions() {
        return exceptions;
    }

}
