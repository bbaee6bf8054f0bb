/*
 * Loads a takeover for an app event by passing the event name, the "cargo" object from the params
 * and the current activity to TakeoverModule. Of the entry points, only the app-event path acts on
 * the call.
 */
package galnofen.android.impl.method;

import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.modules.TakeoverModule;

import org.json.JSONObject;

/**
 * The <code>loadTakeover</code> action of an app event: loads the takeover the
 * envars mediate for the event.
 */
public class LoadTakeoverMethodHandler implements MethodHandler {

    private final TakeoverModule takeoverModule;
    private final GalnofenServices galnofenServices;

    public LoadTakeoverMethodHandler(TakeoverModule takeoverModule, GalnofenServices galnofenServices) {
        this.takeoverModule = takeoverModule;
        this.galnofenServices = galnofenServices;
    }

    @Override
    public String getMethod() {
        return "loadTakeover";
    }

    @Override
    public void handleWebInvoke(JSONObject params, String webViewId) {

    }

    @Override
    public void handlePushInvoke(JSONObject params) {

    }

    @Override
    public void handleServerInvoke(JSONObject params) {

    }

    @Override
    public void handleEventInvoke(String eventName, JSONObject params) {
        // Params must not be null here. MethodRouter.routeEmi passes an empty object in place of
        // null, so on that path a missing "cargo" just gives the module a null cargo.
        this.takeoverModule.loadTakeover(eventName, params.optJSONObject("cargo"),
                this.galnofenServices.getActivityLifecycleHandler().getCurrentActivity());
    }

    @Override
    public void handleInvoke(JSONObject params) {

    }
}
