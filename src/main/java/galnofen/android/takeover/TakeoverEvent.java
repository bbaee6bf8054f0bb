package galnofen.android.takeover;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import galnofen.android.GalnofenException;

import org.json.JSONObject;

/**
 * One try of a takeover request: the app event that asked for it, its cargo,
 * the activity it is shown from and what happened to it.
 */
public class TakeoverEvent {

    private final String event;
    private final JSONObject cargo;
    private final ArrayList<GalnofenException> exceptions = new ArrayList<GalnofenException>();
    private WeakReference<Activity> activityRef = new WeakReference<Activity>(null);
    private Boolean spinnerEnabled;
    private boolean first;
    private boolean last;
    private boolean completed = true;

    public TakeoverEvent(String event, JSONObject cargo) {
        this.event = event;
        this.cargo = cargo;
    }

    /**
     * @return the app event that asked for the takeover, or null
     */
    public String getEvent() {
        return event;
    }

    public JSONObject getCargo() {
        return cargo;
    }

    public Activity getActivity() {
        return activityRef.get();
    }

    public void setActivity(Activity activity) {
        this.activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * @return whether a spinner is shown while the takeover loads, or null to keep the request's setting
     */
    public Boolean getSpinnerEnabled() {
        return spinnerEnabled;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    /**
     * @return true for the last try of the request
     */
    public boolean isLast() {
        return last;
    }

    public void addException(GalnofenException exception) {
        exceptions.add(exception);
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * @return false when the user left the takeover before its end (a video not watched to the end)
     */
    public boolean isCompleted() {
        return completed;
    }
}
