/*
 * Builds and runs a request to report a named app event with string parameters for an activity.
 * Callers chain addParameter or setParameters and setCallback, then call execute. execute
 * validates the request, checks readiness and authorization, and passes the validated name, the
 * parameters and the callback to the app event module. Any failure is logged rather than thrown,
 * and execute always returns null.
 */
package galnofen.android.appevent;

import android.app.Activity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import galnofen.android.impl.Command;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.modules.AppEventModule;
import galnofen.android.impl.util.KeyValidation;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.GalnofenUtil;

public class ReportAppEventCommand extends Command<ReportAppEventCommand, ReportAppEventCallback, Void> {

    private static final Logger LOGGER = new Logger(ReportAppEventCommand.class);

    private final String eventName;
    private HashMap<String, String> parameters = new HashMap<String, String>();
    private final Activity activity;

    ReportAppEventCommand(GalnofenInternal galnofenInternal, String eventName, Activity activity) {
        super(galnofenInternal, ReportAppEventCallback.class);
        this.eventName = eventName;
        this.activity = activity;
    }

    public String getEventName() {
        return eventName;
    }

    /**
     * A repeated key overwrites its earlier value.
     */
    public ReportAppEventCommand addParameter(String key, String value) {
        parameters.put(key, value);
        return this;
    }

    /**
     * Copies the given map and drops any earlier parameters, so later changes to the argument do
     * not reach the command.
     */
    public ReportAppEventCommand setParameters(HashMap<String, String> parameters) {
        this.parameters = new HashMap<String, String>();
        this.parameters.putAll(parameters);
        return this;
    }

    /**
     * Read-only view of the current map, so later addParameter calls show through it. A view taken
     * before setParameters still wraps the old map.
     */
    public Map<String, String> getParameters() {
        return Collections.unmodifiableMap(parameters);
    }

    @Override
    public ReportAppEventCommand setCallback(ReportAppEventCallback callback) {
        super.setCallback(callback);
        return this;
    }

    @Override
    public ReportAppEventCallback getCallback() {
        return super.getCallback();
    }

    @Override
    public Void execute() {
        LOGGER.d("Executing reportEvent: name=" + eventName + ", parameters=" + parameters);
        // executed() runs only after both checks pass. Any exception skips the report and is
        // logged as a warning.
        try {
            validate();
            GalnofenUtil.assertGalnofenReadyAndAuthorized();
            executed();
            AppEventModule.getModule().report(KeyValidation.validateReservedKey(eventName), parameters, activity, callback, callbackContext, invokeAllCallbacks);
        } catch (Exception e) {
            LOGGER.w(e);
        }
        return null;
    }
}
