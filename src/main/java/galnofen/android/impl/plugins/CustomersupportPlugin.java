/*
 * Routes customer-support takeover requests to the web-view page handling inherited from
 * WebviewPlugin, and accepts only the "userfeedback" feature. setDefaultValues fills in that
 * feature when a request has none, so loadTakeover and isAvailable can compare it directly. Any
 * other feature is reported back through the request's event and callback as unsupported. The
 * default envars name the "getUserFeedbackPage" method, and the web-view configuration is the
 * inherited one made scrollable with method invocation turned on.
 */
package galnofen.android.impl.plugins;

import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.optout.ChildSafe;
import galnofen.android.impl.plugin.anotations.Plugin;
import galnofen.android.impl.plugin.interfaces.SystemPlugin;
import galnofen.android.impl.ui.GalnofenWebViewConfiguration;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.TakeoverException;
import galnofen.android.takeover.TakeoverFeatureNotSupportedException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;

import org.json.JSONException;
import org.json.JSONObject;

@ChildSafe
@Plugin(preload = true, version = "5.8.0")
public class CustomersupportPlugin extends WebviewPlugin implements TakeoverPlugin, galnofen.android.impl.plugin.interfaces.Plugin, SystemPlugin {

    @Override
    public TakeoverRequest setDefaultValues(TakeoverRequest takeoverRequest) {
        // Only a missing feature is replaced; a caller-supplied feature is kept, even one this
        // plugin cannot serve, and loadTakeover later rejects it.
        if (takeoverRequest.getFeature() == null) {
            takeoverRequest.setFeature("userfeedback");
        }

        return takeoverRequest;
    }

    @Override
    public void loadTakeover(TakeoverRequest takeoverRequest) {

        // The feature must be non-null here, which setDefaultValues ensures for requests that went
        // through it; otherwise equals throws NullPointerException.
        if (takeoverRequest.getFeature().equals("userfeedback")) {
            super.loadTakeover(takeoverRequest);
        } else {
            // The same exception is recorded on the event and passed to onFailTakeover, so the
            // event carries the failure as well as the callback.
            TakeoverException e = ExceptionManager.newException(TakeoverFeatureNotSupportedException.class, takeoverRequest.getFeature());
            takeoverRequest.getTakeoverEvent().addException(e);
            takeoverRequest.getCallback().onFailTakeover(takeoverRequest.getTakeoverEvent(), e);
        }
    }

    @Override
    public boolean isAvailable(TakeoverRequest takeoverRequest) {
        return takeoverRequest.getFeature().equals("userfeedback") ? super.isAvailable(takeoverRequest) : false;
    }

    @Override
    public JSONObject getDefaultEnvars() throws JSONException {
        return new JSONObject().put("method", "getUserFeedbackPage");
    }

    @Override
    public GalnofenWebViewConfiguration getGalnofenWebviewConfiguration() {
        GalnofenWebViewConfiguration config = super.getGalnofenWebviewConfiguration();
        config.getGalnofenViewStyle().setScrollable(true);
        config.setUseMethodInvocation(true);
        return config;
    }

    @Override
    public TakeoverAvailability getAvailability(TakeoverRequest takeoverRequest) {
        final int availability;

        // Gives 1 only when the device is online and the plugin is enabled, and 0 otherwise;
        // unlike isAvailable, the requested feature is not checked here.
        if (getGalnofenContext().isOnline() && isEnabled()) {
            availability = 1;
        } else {
            availability = 0;
        }

        return new TakeoverAvailability(availability, true);
    }
}
