/*
 * Exposes a SubscribableHmiCallback's unsubscribe to web pages under the method name "remove"
 * followed by the class name. Only web view calls do anything; the other invocation kinds are
 * empty.
 */
package galnofen.android.impl.method.handlers;

import galnofen.android.Callback;
import galnofen.android.impl.method.MethodHandler;

import org.json.JSONObject;

public class SubscribableHmiCallbackUnSubscribeMethodHandler<T extends Callback> implements MethodHandler{
    private final String method;
    private final SubscribableHmiCallback<T> subscribableHmiCallback;

    public SubscribableHmiCallbackUnSubscribeMethodHandler(String className, SubscribableHmiCallback<T> subscribableHmiCallback) {
        // For a className of "Foo" this handler answers the method "removeFoo", pairing with
        // "addFoo" from the subscribe handler.
        this.method = "remove" + className;
        this.subscribableHmiCallback = subscribableHmiCallback;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public void handleWebInvoke(JSONObject params, String webViewId) {
        // The params are ignored; the calling web view's id alone selects the subscription to
        // drop, and an id with none is a no-op.
        this.subscribableHmiCallback.unsubscribe(webViewId);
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
