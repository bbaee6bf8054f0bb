/*
 * Shared base for the in-app purchase api handlers: it keeps the services object given at
 * construction and resolves the purchase callback that each subclass forwards api responses and
 * failures to.
 */
package galnofen.android.virtualgood.impl.api;

import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.api.ApiHandler;
import galnofen.android.impl.api.handlers.BaseApiHandler;
import galnofen.android.virtualgood.impl.callback.IapApiCallback;

/**
 * <p>
 * Base Api Handler for In-App purchases.
 * </p>
 */
public abstract class BaseIapApiHandler extends BaseApiHandler implements ApiHandler {

    //=== Properties ===//
    /**
     * Galnofen services.
     */
    protected GalnofenServices galnofenServices;

    /**
     * Constructor.
     * @param galnofenServices the Galnofen services.
     */
    protected BaseIapApiHandler(GalnofenServices galnofenServices) {
        this.galnofenServices = galnofenServices;
    }

    /**
     * Looks the callback up anew on each call through the callback center, passing the system and
     * default channels from its channel manager.
     */
    protected IapApiCallback getIapApiCallback() {
        return galnofenServices.getCallbackCenter().getCallback(
                IapApiCallback.class,
                galnofenServices.getCallbackCenter().getChannelManager().getSystemChannel(),
                galnofenServices.getCallbackCenter().getChannelManager().getDefaultChannel());
    }
}
