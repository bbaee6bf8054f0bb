/*
 * Schedules one resubmission of an API request to the throttle, after the delay that the payload's
 * retry state gives at construction time.
 */
package galnofen.android.impl.api;

import galnofen.android.impl.task.Countdown;
import galnofen.android.impl.task.Task;

public class ApiRetryTask extends Task {

    private final ApiRequest apiRequest;
    private final ApiRequestThrottle apiRequestThrottle;
    private final long ts = System.currentTimeMillis();

    public ApiRetryTask(ApiRequest apiRequest, ApiRequestThrottle apiRequestThrottle) {
        // The delay is read once here; later changes to the retry state do not alter this task's
        // countdown.
        super(new Countdown(apiRequest.getApiPayload().getRetry().getNextAttemptInSeconds()));
        this.apiRequest = apiRequest;
        this.apiRequestThrottle = apiRequestThrottle;
    }

    @Override
    public String getName() {
        // Appends the creation time, so tasks for the same request id get different names.
        return "apiRetry:" + apiRequest.getApiPayload().getApiId() + ts;
    }

    @Override
    protected void execute() {
        apiRequestThrottle.submit(apiRequest);
    }

    @Override
    public String toString() {
        return (apiRequest != null) ? apiRequest.toString() : "No Api Request for ApiRetry";
    }

}
