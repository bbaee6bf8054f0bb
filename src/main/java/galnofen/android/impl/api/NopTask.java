/*
 * A recurring task that calls ApiManager.flush on every tick, so calls the throttle holds are let
 * out.
 */
package galnofen.android.impl.api;

import galnofen.android.impl.task.RecurringCountdown;
import galnofen.android.impl.task.Task;

/**
 * Recurring task that sends the calls the throttle still holds.
 */
public class NopTask extends Task {

    /**
     * Period handed to RecurringCountdown, in seconds.
     */
    private static final int INTERVAL_SECONDS = 10;

    private final ApiManager apiManager;

    public NopTask(ApiManager apiManager) {
        super(new RecurringCountdown(INTERVAL_SECONDS));
        this.apiManager = apiManager;
    }

    @Override
    public String getName() {
        return "api:noptimer";
    }

    @Override
    protected void execute() {
        apiManager.flush();
    }
}
