/*
 * Builds a ReportAppEventCommand for an event name and activity, bound to the GalnofenInternal
 * singleton; nothing is reported until execute is called on the returned command.
 */
package galnofen.android.appevent;

import android.app.Activity;

import galnofen.android.impl.GalnofenInternal;

/**
 * Reports the application's events: <code>AppEvents.report("name", activity).execute()</code>.
 */
public final class AppEvents {

    private AppEvents() {
    }

    public static ReportAppEventCommand report(String eventName, Activity activity) {
        return new ReportAppEventCommand(GalnofenInternal.getInstance(), eventName, activity);
    }
}
