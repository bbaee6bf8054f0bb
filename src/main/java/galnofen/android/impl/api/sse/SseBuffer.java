/*
 * Turns the raw bytes of one SSE stream into events. inject splits bytes into lines and counts
 * line terminators. A blank line ends an event, and flush then parses the collected lines into id,
 * data, event and retry fields. Event data is passed to the ApiManager as an API response, while
 * the id and retry are kept for the connection's reconnect logic. inject is driven from a single
 * handler thread, and the connection also calls flush when it disconnects.
 */
package galnofen.android.impl.api.sse;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.api.ApiResponse;
import galnofen.android.impl.util.Logger;

public class SseBuffer {

    private static final Logger LOGGER = Logger.getLogger(SseBuffer.class, "SSE");
    private static final Charset utf8 = Charset.forName("UTF-8");

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private final ArrayList<String> payloadLines = new ArrayList<String>();

    private ArrayList<String> history = new ArrayList<String>();

    /**
     * Remembers which terminator bytes came since the last content byte, so that a blank line (two
     * line ends in a row) can be detected.
     */
    private SseDelimiterState state = SseDelimiterState.other;

    private final ApiManager apiManager;

    private String lastEventId;

    /**
     * Treated as seconds: SseConnection multiplies it by 1000 before scheduling a reconnect.
     */
    private long retry;

    public SseBuffer(ApiManager apiManager) {
        this.apiManager = apiManager;
        // by default wait 3 sec to connect
        this.retry = 3;
    }

    public long getRetry() {
        return retry;
    }

    public void setRetry(long retry) {
        this.retry = retry;
    }

    public String getLastEventId() {
        return lastEventId;
    }

    public void setLastEventId(String lastEventId) {
        this.lastEventId = lastEventId;
    }

    /**
     * Example: "data: x\n\n" writes the content bytes, then the first '\n' stores the line "data:
     * x" and moves other→lf, and the second '\n' finds lf and calls flush. "\r\n\r\n" goes
     * other→cr→crlf→crlfcr and flushes on the last '\n'. Any content byte resets the state to
     * other, so only back-to-back terminators end an event.
     */
    public void inject(byte[] content) {
        for (byte b : content) {
            switch (b) {
                case 0x0A: // '\n'
                    flushLine();

                    switch (state) {
                        case other:
                            this.state = SseDelimiterState.lf;
                            break;
                        case cr:
                            this.state = SseDelimiterState.crlf;
                            break;
                        case lf:
                        case crlf:
                        case crlfcr:
                            flush();
                            this.state = SseDelimiterState.other;
                            break;
                    }
                    break;
                case 0x0D: // '\r'
                    flushLine();

                    switch (state) {
                        case other:
                        case lf:
                            this.state = SseDelimiterState.cr;
                            break;
                        case cr:
                        case crlfcr:
                            flush();
                            this.state = SseDelimiterState.other;
                            break;
                        case crlf:
                            this.state = SseDelimiterState.crlfcr;
                            break;
                    }
                    break;
                default:
                    buffer.write(b);
                    state = SseDelimiterState.other;
                    break;
            }
        }
    }

    /**
     * flush the line (and add this into payload lines if available)
     */
    private void flushLine() {
        // Empty lines are never stored, so the blank line that ends an event does not reach
        // SsePayload.
        if (buffer.size() > 0) {
            try {
                payloadLines.add(buffer.toString("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                LOGGER.e(e);
            }
            buffer.reset();
        }
    }

    /**
     * Lines are cleared whether or not the payload holds data, so each event starts from an empty
     * list. Bytes of an unfinished line stay in the byte buffer and are not part of this flush.
     */
    public void flush() {
        SsePayload payload = new SsePayload(payloadLines);
        payloadLines.clear();

        // Kept so the next connection attempt can send it as Last-Event-ID.
        if (payload.getIdentifier() != null) {
            lastEventId = payload.getIdentifier();
        }
        // Only a positive parsed retry replaces the current value; a missing or unparseable retry
        // line leaves it at 0, so the previous value stays.
        if (payload.getRetry() > 0) {
            retry = payload.getRetry();
        }

        if (payload.getData() != null) {
            // Failures in parsing or handling the data are logged so that a bad event does not end
            // the stream.
            try {
                ApiResponse response = new ApiResponse();
                response.processResults(payload.getData());
                apiManager.handleApiResponse(response);
            } catch (Exception e) {
                LOGGER.w("failed to handle sse", e);
            }
        }

    }

    /**
     * Holds only the last value of each field, so if an event has several "data" lines the later
     * ones overwrite the earlier ones.
     */
    private class SsePayload {
        private String identifier;
        private String data;
        private String event;
        private long retry;

        private String stripStringPrefix(String line, String prefix) {
            // The prefix, an optional colon and following whitespace are removed, then the rest is
            // trimmed, e.g. "retry: 5" becomes "5". The prefix is used inside a regular
            // expression.
            return line.replaceFirst("^" + prefix + ":?\\s*", "").trim();
        }

        public SsePayload(ArrayList<String> payloadLines) {
            for (String line : payloadLines) {
                LOGGER.d("LINE: " + line);
                // Matching is by prefix only, so any line starting with these letters is read as
                // that field.
                if (line.startsWith("id")) {
                    identifier = stripStringPrefix(line, "id");
                } else if (line.startsWith("data")) {
                    data = stripStringPrefix(line, "data");
                } else if (line.startsWith("event")) {
                    event = stripStringPrefix(line, "event");
                } else if (line.startsWith("retry")) {
                    try {
                        // A non-numeric value leaves retry at 0, which flush ignores.
                        retry = Long.parseLong(stripStringPrefix(line, "retry"));
                    } catch (Exception e) {
                        LOGGER.w("cannot parse retry param");
                    }
                }
            }
        }

        public String getIdentifier() {
            return identifier;
        }

        public String getEvent() {
            return event;
        }

        public String getData() {
            return data;
        }

        public long getRetry() {
            return retry;
        }
    }

    enum SseDelimiterState {
        other, cr, lf, crlf, crlfcr
    }
}
