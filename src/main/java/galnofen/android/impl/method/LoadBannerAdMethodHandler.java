/*
 * Turns every origin of the loadBannerAd method into one call on BannerAdModule. The web, push and
 * server paths go through handleInvoke, which calls handleEventInvoke with a null event name, so
 * only app events give the module an event name. The banner goes into the activity that the
 * lifecycle handler reports as current when the call arrives.
 */
package galnofen.android.impl.method;

import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.modules.BannerAdModule;

import org.json.JSONObject;

/**
 * The method "loadBannerAd": loads a banner over the mediation in its params, in the current activity.
 */
public class LoadBannerAdMethodHandler implements MethodHandler {

    private final BannerAdModule bannerAdModule;
    private final GalnofenServices services;

    public LoadBannerAdMethodHandler(BannerAdModule bannerAdModule, GalnofenServices services) {
        this.bannerAdModule = bannerAdModule;
        this.services = services;
    }

    @Override
    public String getMethod() {
        return "loadBannerAd";
    }

    @Override
    public void handleWebInvoke(JSONObject params, String webViewId) {
        handleInvoke(params);
    }

    @Override
    public void handlePushInvoke(JSONObject params) {
        handleInvoke(params);
    }

    @Override
    public void handleServerInvoke(JSONObject params) {
        handleInvoke(params);
    }

    @Override
    public void handleEventInvoke(String eventName, JSONObject params) {
        // If params is null or has no "mediation" object, the module gets a null mediation. It
        // then tries no plugin and reports a loading failure.
        bannerAdModule.loadBannerAd(eventName, params != null ? params.optJSONObject("mediation") : null,
                services.getActivityLifecycleHandler().getCurrentActivity());
    }

    @Override
    public void handleInvoke(JSONObject params) {
        handleEventInvoke(null, params);
    }
}
