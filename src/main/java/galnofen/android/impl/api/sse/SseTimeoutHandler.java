package galnofen.android.impl.api.sse;

/**
 * 
 * Use to handle timeout, including contain logic on when the sse connection should connect.
 * 
 * 
 */
public interface SseTimeoutHandler {

    /**
     * @param connection
     *            : {@link SseConnection}
     * @param delay
     *            : retry delay in milliseconds
     */
    public void onTimeout(SseConnection connection, long delay);
}
