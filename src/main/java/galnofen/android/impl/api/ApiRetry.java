/*
 * Tracks a request's retry count, remaining attempts and the delay before its next attempt, and
 * converts that state to and from JSON.
 */
package galnofen.android.impl.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRetry {
    private static final String KEY_API_RETRY_TOTAL = "total";
    private static final String KEY_API_RETRY_ATTEMPT_REMAINING = "remaining";
    private static final String KEY_API_RETRY_NEXTATTEMPT = "delay";
    private static final String KEY_API_RETRY_NEXTATTEMPT_FORCE = "forceDelay";
    private static final int retryInterval = 3;
    private static final int maxRetryInterval = 24;

    private static final int maxLoops = 5;
    private static final int maxNoOfRetryPerLoop = 4;

    private int totalNoOfRetry;
    private int attemptsRemaining;
    private int forceNextAttemptInSeconds = -1;
    private int nextAttemptInSeconds = 3;

    public ApiRetry(int totalNoOfRetry, int attemptsRemaining, int forceNextAttemptInSeconds) {
        this.totalNoOfRetry = totalNoOfRetry;
        this.attemptsRemaining = attemptsRemaining;
        this.forceNextAttemptInSeconds = forceNextAttemptInSeconds;
    }

    /**
     * Starts from the defaults (0 total, 3 remaining, no forced delay) and overrides only the keys
     * present. forceDelay is read in, but toJson writes only the resulting delay.
     */
    public ApiRetry(JSONObject json) {
        this();
        if (json.has(KEY_API_RETRY_TOTAL)) {
            this.totalNoOfRetry = json.optInt(KEY_API_RETRY_TOTAL);
        }
        if (json.has(KEY_API_RETRY_ATTEMPT_REMAINING)) {
            this.attemptsRemaining = json.optInt(KEY_API_RETRY_ATTEMPT_REMAINING);
        }
        if (json.has(KEY_API_RETRY_NEXTATTEMPT_FORCE)) {
            this.forceNextAttemptInSeconds = json.optInt(KEY_API_RETRY_NEXTATTEMPT_FORCE);
        }
    }

    public ApiRetry() {
        this(0, 3, -1);
    }

    /**
     * Counts one attempt; remaining is not floored, so it can drop below zero.
     */
    public void step() {
        this.attemptsRemaining--;
        this.totalNoOfRetry++;
    }

    /**
     * A non-negative forced value is returned as is. Otherwise the delay grows by 3 s per retry
     * within a loop of 4 and by 3 s per loop, repeats after 5 loops (20 retries), and is clamped
     * to 3–24 s. For example, total 0 gives index -1 and a sum of 0, clamped to 3; total 6 gives
     * loop 1, retry 1, 3+3+3 = 9; total 20 gives loop 4, retry 3, 3+9+12 = 24; total 21 wraps back
     * to 3.
     */
    public int getNextAttemptInSeconds() {
        int secondsToWait = this.forceNextAttemptInSeconds;
        if (secondsToWait < 0) {
            int retryIndex = totalNoOfRetry - 1;
            int loopNo = (retryIndex / maxNoOfRetryPerLoop) % maxLoops;

            int retryNo = retryIndex % maxNoOfRetryPerLoop;

            secondsToWait = retryInterval + retryNo * retryInterval + loopNo * retryInterval;

            secondsToWait = Math.max(retryInterval, Math.min(maxRetryInterval, secondsToWait));
        }

        return secondsToWait;
    }

    public void setForceNextAttemptInSeconds(int forceNextAttemptInSeconds) {
        this.forceNextAttemptInSeconds = forceNextAttemptInSeconds;
    }

    public int getAttemptsRemaining() {
        return attemptsRemaining;
    }

    public void setAttemptsRemaining(int attemptsRemaining) {
        this.attemptsRemaining = attemptsRemaining;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put(KEY_API_RETRY_TOTAL, totalNoOfRetry)
                .put(KEY_API_RETRY_ATTEMPT_REMAINING, attemptsRemaining)
                .put(KEY_API_RETRY_NEXTATTEMPT, getNextAttemptInSeconds());
    }

}
