/*
 * Runs one named SSE stream over HttpURLConnection on its own reader thread. connect starts the
 * thread, which builds a signed connectSse request, sends Last-Event-ID if known and copies each
 * chunk read to the shared handler thread for parsing by SseBuffer. When the stream ends or fails,
 * onTimeout hands the connection to the timeout handler to schedule a reconnect, and onDisconnect
 * flushes the buffer and marks it closed. disconnect clears the retry flag and closes the stream
 * to end the blocking read. The connection state goes through synchronized accessors because the
 * reader thread, the handler thread and callers all touch it.
 */
package galnofen.android.impl.api.sse;

import android.os.Build;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiHeader;
import galnofen.android.impl.api.ApiParams;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.api.ApiRequest;
import galnofen.android.impl.api.ApiSessionManager;
import galnofen.android.impl.api.ApiURISelector;
import galnofen.android.impl.api.security.HTTPBasicApiCredential;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.UUIDGenerator;
import galnofen.android.impl.vars.ModvarsManager;

public class SseConnection {

    private static final Logger LOGGER = Logger.getLogger(SseConnection.class, "SSE");
    private static final Charset utf8 = Charset.forName("UTF-8");

    private final String name;
    private final SseBuffer buffer;
    private final Handler bufferHandler;
    private final URI uri;
    private final ApiSessionManager apiSessionManager;
    private final ModvarsManager modvarsManager;
    private final GalnofenContext context;
    /**
     * May be null; onTimeout then schedules no reconnect.
     */
    private SseTimeoutHandler timeoutHandler;
    private InputStream inputStream;
    private ConnectionState connectionState = ConnectionState.CONN_CLOSE;
    /**
     * Set by connect and cleared by disconnect; the timeout handler checks it when its delayed
     * reconnect fires.
     */
    private boolean shouldRetry = true;

    /**
     * The current reader thread; start replaces it with a new thread on each attempt.
     */
    private Thread thread;

    public SseConnection(String name, ApiSessionManager apiSessionManager, ModvarsManager modvarsManager, GalnofenContext context, Handler bufferHandler, SseBuffer buffer, URI uri,
            SseTimeoutHandler timeoutHandler) {

        this.name = name;
        this.apiSessionManager = apiSessionManager;
        this.modvarsManager = modvarsManager;
        this.context = context;
        this.bufferHandler = bufferHandler;
        this.buffer = buffer;
        this.timeoutHandler = timeoutHandler;
        this.uri = uri;
        disableConnectionReuseIfNecessary();
    }

    /**
     * Built again on every attempt, so the current session and modvars are sent each time. The
     * single-URI selector targets this connection's uri, and signing adds the Authorization header
     * that is later copied onto the HTTP connection.
     */
    private ApiRequest createRequest() {
        ApiRequest request = new ApiRequest();
        ArrayList<URI> uris = new ArrayList<URI>();
        uris.add(uri);
        request.setUriSelector(new ApiURISelector(uris, "/", false));

        ApiPayload payload = new ApiPayload();
        payload.setApiVersion(Api.VERSION);
        payload.setApiId(UUIDGenerator.generateShortUUID());
        payload.setApiMethod("connectSse");
        payload.setApiHeader(new ApiHeader());
        payload.getApiHeader().setModvars(modvarsManager.getAll());

        payload.setApiParams(new ApiParams());
        request.setApiPayload(payload);

        payload.setApiSession(apiSessionManager.getApiSession());

        HTTPBasicApiCredential credential = new HTTPBasicApiCredential(context);
        credential.signApiRequest(request);

        return request;
    }

    public URI getUri() {
        return uri;
    }

    public boolean shouldRetry() {
        return shouldRetry;
    }

    /**
     * Does nothing while a reader thread is alive or the state is not closed, so repeated calls do
     * not open duplicate streams.
     */
    public synchronized void connect() {
        if ((connectionState == ConnectionState.CONN_CLOSE) && !isAlive()) {
            LOGGER.d("Connecting: " + this.name);
            shouldRetry = true;
            setConnectionState(ConnectionState.CONN_TRYING);
            this.start();
        }
    }

    /**
     * shouldRetry is cleared before closing, so the reconnect that the ending reader schedules
     * finds it false and stops.
     */
    public synchronized void disconnect() {
        shouldRetry = false;
        LOGGER.d("Disconnecting: " + this.name);

        if (isAlive()) {
            close();
        }
    }

    public void onConnect() {
        LOGGER.d("Connected: " + this.name);
        setConnectionState(ConnectionState.CONN_OPEN);
    }

    /**
     * Dispatches lines already collected by the buffer before the state becomes closed.
     */
    public void onDisconnect() {
        LOGGER.d("Disconnected: " + this.name);
        buffer.flush();
        setConnectionState(ConnectionState.CONN_CLOSE);
    }

    /**
     * Example: with the default retry of 3 the handler is asked to wait 3 * 1000 = 3000 ms. A
     * connection already closed is not rescheduled.
     */
    public void onTimeout() {
        LOGGER.d("Timeout: " + this.name);
        if (connectionState != ConnectionState.CONN_CLOSE) {
            setConnectionState(ConnectionState.CONN_TIMEOUT);
            if (timeoutHandler != null) {
                timeoutHandler.onTimeout(this, buffer.getRetry() * 1000);
            }
        }
    }

    /**
     * Disable HTTP keep-alive on devices before Froyo
     */
    private void disableConnectionReuseIfNecessary() {
        // Build.VERSION.SDK is a string, so it is parsed before comparing with the version code.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    public synchronized void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public synchronized ConnectionState getConnectionState() {
        return this.connectionState;
    }

    public synchronized void setInputStream(InputStream in) {
        this.inputStream = in;
    }

    public synchronized InputStream getInputStream() {
        return this.inputStream;
    }

    /**
     * Parsing runs on the handler thread in posting order, so the reader thread never touches
     * SseBuffer itself.
     */
    public void onReceivingBytes(final byte[] bytes) {

        // Captured now so a parse failure interrupts the thread that read these bytes, even if
        // start has since replaced the field.
        final Thread originalThread = thread;
        bufferHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    buffer.inject(bytes);
                } catch (Exception e) {
                    LOGGER.d("Buffer error :" + name, e);
                    originalThread.interrupt();
                    onDisconnect();
                }
            }
        });

    }

    /**
     * Checks only whether a reader is alive, not the state; the timeout handler calls this for
     * reconnects after onDisconnect has already marked the connection closed.
     */
    public synchronized void start() {
        if (!isAlive()) {
            thread = new Thread(getRunnable(), name + "-connection");
            thread.start();
        }
    }

    public Runnable getRunnable() {
        return new Runnable() {

            @Override
            public void run() {
                if (getConnectionState() == ConnectionState.CONN_OPEN && getConnectionState() == ConnectionState.CONN_TRYING) {
                    return;
                }

                try {
                    LOGGER.d("Establishing Connection: " + name);
                    setConnectionState(ConnectionState.CONN_TRYING);

                    ApiRequest apiRequest = createRequest();
                    apiRequest.prepareHttpApiRequest();

                    URL url = new URL(apiRequest.getUri().toString());
                    HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                    // Only the connect timeout is set, so read blocks until data arrives, the
                    // stream ends, or close is called.
                    urlConn.setConnectTimeout(3000);
                    urlConn.setRequestMethod("GET");

                    // Copies the headers of the signed request, including Authorization, onto the
                    // HTTP connection.
                    for (Iterator<Map.Entry<String, String>> iter = apiRequest.getHeaders().entrySet().iterator(); iter.hasNext();) {
                        Map.Entry<String, String> header = iter.next();
                        urlConn.setRequestProperty(header.getKey(), header.getValue());
                    }

                    // Lets the server resume after the last event id seen by the buffer, which
                    // lives across reconnects of this connection.
                    String lastid = buffer.getLastEventId();
                    if (lastid != null) {
                        urlConn.setRequestProperty("Last-Event-ID", lastid);
                    }

                    try {
                        InputStream inputStream = urlConn.getInputStream();
                        setInputStream(inputStream);

                        try {
                            onConnect();
                            byte[] buffer = new byte[1024]; // Adjust if you
                                                            // want
                            int bytesRead = inputStream.read(buffer);

                            // read returns -1 at end of stream, which ends the loop normally.
                            while (bytesRead >= 0) {
                                // A copy of exactly bytesRead bytes is needed because the read
                                // array is reused while the handler parses later; without it later
                                // reads could overwrite unparsed data.
                                byte[] tempBuff = new byte[bytesRead];
                                System.arraycopy(buffer, 0, tempBuff, 0, bytesRead);
                                onReceivingBytes(tempBuff);

                                bytesRead = inputStream.read(buffer);

                            }
                        } catch (Exception e) {
                            LOGGER.v(e.getMessage());
                        } finally {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                LOGGER.d("Nothing do to, unable to close inputstream: " + name, e);
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.v(e.getMessage());
                    } finally {
                        // Runs after every attempt that reached this point, including a normal end
                        // of stream and a failed open, while the state is still not closed, so the
                        // timeout handler sees CONN_TIMEOUT and schedules a reconnect. If request
                        // building fails earlier, this is skipped and no reconnect is scheduled.
                        onTimeout();
                    }
                } catch (Exception e) {
                    LOGGER.d("Connection Error: " + name, e);
                } finally {
                    // Runs last, after the reconnect has been scheduled; the state becomes closed
                    // until the delayed start runs a new reader.
                    onDisconnect();
                }
            }
        };
    }

    public boolean isAlive() {
        return thread == null ? false : thread.isAlive();
    }

    /**
     * Closing the stream makes the reader's blocking read throw, which ends its loop. It has an
     * effect only once the reader has stored its stream.
     */
    private void close() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                LOGGER.d(e);
            }
        }
    }

    enum ConnectionState {
        CONN_CLOSE, CONN_TIMEOUT, CONN_OPEN, CONN_TRYING
    }
}
