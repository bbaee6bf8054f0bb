/*
 * Stand-in for the Flurry SDK's FlurryAgent (com.flurry.android), which no registry serves with the members the
 * Flurry plugin calls: only those, with the analytics kept in memory instead of sent (sessions, events, timed
 * events) so that tests can read them; payments, the user id and location reporting are taken and dropped.
 */
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    public static class Builder {

        private FlurryAgentListener listener;

        /**
         * These four options ignore their argument, unlike the Flurry SDK builder, which applies
         * them to logging, log level, session continuation time and crash capture.
         */
        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withLogLevel(int level) {
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Only records the key and listener; the Flurry SDK sets up its agent here.
         */
        public void build(Context context, String apiKey) {
            FlurryAgent.apiKey = apiKey;
            FlurryAgent.listener = listener;
        }
    }

    /** A logged event; a timed event is open until endTimedEvent. */
    public static final class Event {
        public final String name;
        public final Map<String, String> params;
        public final boolean timed;
        public boolean ended;

        Event(String name, Map<String, String> params, boolean timed) {
            this.name = name;
            this.params = params;
            this.timed = timed;
        }
    }

    private static String apiKey;
    private static FlurryAgentListener listener;
    private static boolean logEvents = true;
    private static int startedContexts;
    private static int sessionCount;
    private static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<Event>());

    private FlurryAgent() {
    }

    public static void setLogEvents(boolean logEvents) {
        FlurryAgent.logEvents = logEvents;
    }

    public static void setUserId(String userId) {
    }

    public static void setReportLocation(boolean reportLocation) {
    }

    /** A session runs while at least one started context has not ended it. */
    public static void onStartSession(Context context) {
        if (apiKey == null) {
            return;
        }
        startedContexts++;
        if (startedContexts == 1) {
            sessionCount++;
            final FlurryAgentListener sessionListener = listener;
            if (sessionListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        sessionListener.onSessionStarted();
                    }
                });
            }
        }
    }

    public static void onEndSession(Context context) {
        // The session ends as soon as the count reaches zero, unlike the Flurry SDK, which keeps
        // it open for the continue-session interval so that a quick restart resumes it.
        if (startedContexts > 0) {
            startedContexts--;
        }
    }

    public static boolean isSessionActive() {
        return startedContexts > 0;
    }

    public static void logEvent(String eventId, boolean timed) {
        logEvent(eventId, null, timed);
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        if (logEvents) {
            EVENTS.add(new Event(eventId, parameters == null ? new HashMap<String, String>()
                    : new HashMap<String, String>(parameters), timed));
        }
    }

    public static void endTimedEvent(String eventId) {
        endTimedEvent(eventId, null);
    }

    public static void endTimedEvent(String eventId, Map<String, String> parameters) {
        synchronized (EVENTS) {
            for (int i = EVENTS.size() - 1; i >= 0; i--) {
                Event event = EVENTS.get(i);
                if (event.timed && !event.ended && event.name.equals(eventId)) {
                    event.ended = true;
                    if (parameters != null) {
                        event.params.putAll(parameters);
                    }
                    return;
                }
            }
        }
    }

    public static void logPayment(String productName, String productId, int quantity, double price, String currency,
                                  String transactionId, Map<String, String> params) {
    }

    /* ---------------- for tests: what was recorded ---------------- */

    public static List<Event> getLoggedEvents() {
        return EVENTS;
    }

    public static int getSessionCount() {
        return sessionCount;
    }
}
