/*
 * Handles the HMI "dismiss" method by asking the listeners on the calling web view's channel to
 * close it. The channel is found from the web view id that MethodRouter.routeHmi passes in, and
 * the callback is looked up in the CallbackCenter on each call. The other origins do nothing.
 */
package galnofen.android.impl.method.handlers;

import galnofen.android.Callback;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.callback.Channel;
import galnofen.android.impl.method.MethodHandler;

import org.json.JSONObject;

public class DismissMethodHandler implements MethodHandler {

    private GalnofenServices galnofenServices;

    public DismissMethodHandler(GalnofenServices galnofenServices) {
        this.galnofenServices = galnofenServices;
    }

    @Override
    public String getMethod() {
        return "dismiss";
    }

    @Override
    public void handleWebInvoke(JSONObject params, String webViewId) {
        CallbackCenter callbackCenter = this.galnofenServices.getCallbackCenter();

        Channel channel = callbackCenter.getChannel(webViewId);
        // The lookup is tied to the channel of the invoking web view, so the request goes to
        // whatever listens under that id.
        DismissMethodHandlerCallback callback = callbackCenter.getCallback(DismissMethodHandlerCallback.class, channel);
        callback.onRequestDismiss();
    }

    @Override
    public void handlePushInvoke(JSONObject params) {

    }

    @Override
    public void handleServerInvoke(JSONObject params) {

    }

    @Override
    public void handleEventInvoke(String event, JSONObject eventData) {

    }

    @Override
    public void handleInvoke(JSONObject params) {

    }

    /**
     * Implemented by the listener on a web view's channel that closes the content when the page
     * asks.
     */
    public interface DismissMethodHandlerCallback extends Callback {
        public void onRequestDismiss();
    }
}
