/*
 * Runs the same recovery from every origin: each entry point forwards to handleInvoke.
 * handleInvoke ignores the params and calls VirtualGoodModule.consumePackages. A GalnofenException
 * from the module is logged at debug level and not rethrown, so whoever invoked the method never
 * sees that failure.
 */
package galnofen.android.impl.method.handlers;

import galnofen.android.GalnofenException;
import galnofen.android.impl.method.MethodHandler;
import galnofen.android.impl.modules.VirtualGoodModule;
import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

/**
 * Method "iapRecover": has the app store consume the consumable virtual goods that are still owned,
 * e.g. after a consumption interrupted by the end of the app.
 */
public class IapRecoverMethodHandler implements MethodHandler {

    private static final Logger LOGGER = new Logger(IapRecoverMethodHandler.class);

    private final VirtualGoodModule virtualGoodModule;

    public IapRecoverMethodHandler(VirtualGoodModule virtualGoodModule) {
        this.virtualGoodModule = virtualGoodModule;
    }

    @Override
    public String getMethod() {
        return "iapRecover";
    }

    @Override
    public void handleWebInvoke(JSONObject params, String webViewId) {
        this.handleInvoke(params);
    }

    @Override
    public void handlePushInvoke(JSONObject params) {
        this.handleInvoke(params);
    }

    @Override
    public void handleServerInvoke(JSONObject params) {
        this.handleInvoke(params);
    }

    @Override
    public void handleEventInvoke(String eventName, JSONObject params) {
        this.handleInvoke(params);
    }

    @Override
    public void handleInvoke(JSONObject params) {
        try {
            virtualGoodModule.consumePackages();
        } catch (GalnofenException e) {
            // Only GalnofenException is caught here. Any other runtime exception from
            // consumePackages propagates to the caller.
            LOGGER.d(e);
        }
    }

}
