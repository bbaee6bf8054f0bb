/*
 * Schedules a reconnect on the shared handler after a delay capped at 10 seconds, but only if the
 * connection is still in CONN_TIMEOUT when this is called. When the timer fires, the connection is
 * restarted only if shouldRetry is still set.
 */
package galnofen.android.impl.api.sse;

import android.os.Handler;

import galnofen.android.impl.util.Logger;

public class SseDefaultTimeoutHandler implements SseTimeoutHandler {
    private static Logger log = Logger.getLogger(SseDefaultTimeoutHandler.class, "SSE");

    private final Handler handler;
    private final long maxDelayInMillis = 10000;
    /**
     * Used only for logging; it resets when more than 10 seconds have passed since the previous
     * scheduled retry.
     */
    private int count = 0;
    private long lastRetry = System.currentTimeMillis();

    public SseDefaultTimeoutHandler(Handler handler) {
        this.handler = handler;
    }

    public void onTimeout(final SseConnection connection, long delayInMillis) {

        if (connection.getConnectionState() == SseConnection.ConnectionState.CONN_TIMEOUT) {
            long current = System.currentTimeMillis();
            if (current - lastRetry > 10000) {
                count = 0;
            }
            // A zero or negative delay becomes 1 ms so the reconnect still goes through the
            // handler queue.
            delayInMillis = delayInMillis > 0 ? delayInMillis : 1;
            count++;
            lastRetry = current;
            log.d("Reconnecting in: %d no: %d", delayInMillis, count);
            handler.postDelayed(new Runnable() {

                public void run() {
                    try {
                        if (connection.shouldRetry()) {
                            log.d("Start Reconnecting");
                            // start is used because by now onDisconnect has marked the connection
                            // closed; start checks only that no reader thread is alive.
                            connection.start();
                        } else {
                            log.d("Stop Reconnecting");
                        }
                    } catch (Exception e) {
                        log.e("Error Reconnecting", e);
                    }
                }
            }, Math.min(delayInMillis, maxDelayInMillis));
        }

    }
}
