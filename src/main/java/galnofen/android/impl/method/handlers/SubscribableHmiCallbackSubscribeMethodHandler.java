/*
 * Exposes a SubscribableHmiCallback's subscribe to web pages under the method name "add" followed
 * by the class name. Only calls from a web view act: the web view's id becomes the subscription
 * key, and the params go to the subclass that builds the callback. Push, server, event and plain
 * invocations are ignored.
 */
package galnofen.android.impl.method.handlers;

import galnofen.android.Callback;
import galnofen.android.impl.method.MethodHandler;
import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

public class SubscribableHmiCallbackSubscribeMethodHandler<T extends Callback> implements MethodHandler{
    private final static Logger LOGGER = new Logger(SubscribableHmiCallbackSubscribeMethodHandler.class);

    private final String method;
    private final SubscribableHmiCallback<T> subscribableHmiCallback;

    public SubscribableHmiCallbackSubscribeMethodHandler(String className, SubscribableHmiCallback<T> subscribableHmiCallback) {
        // For a className of "Foo" this handler answers the method "addFoo".
        this.method = "add" + className;
        this.subscribableHmiCallback = subscribableHmiCallback;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public void handleWebInvoke(JSONObject params, String webViewId) {
        // Subscribing again from the same web view replaces that page's earlier callback rather
        // than adding a second one.
        this.subscribableHmiCallback.subscribe(webViewId, params);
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
}
