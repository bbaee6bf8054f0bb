/*
 * Keeps at most one callback per web view id and mirrors each one into the callback center's
 * system channel, so pages can subscribe to system-wide notifications of one kind and later drop
 * them. Subclasses build the callback from the page's params. The two handlers it creates map the
 * web calls "add" or "remove" plus the class name onto subscribe and unsubscribe.
 */
package galnofen.android.impl.method.handlers;

import java.util.HashMap;

import galnofen.android.Callback;
import galnofen.android.impl.callback.CallbackCenter;

import org.json.JSONObject;

public abstract class SubscribableHmiCallback<T extends Callback> {
    /**
     * Keyed by web view id; each entry is the callback currently added to the system channel for
     * that page.
     */
    private final HashMap<String, T> callbacks = new HashMap<String, T>();

    private final CallbackCenter callbackCenter;
    private final String className;

    protected SubscribableHmiCallback(CallbackCenter callbackCenter, String className) {
        this.callbackCenter = callbackCenter;
        this.className = className;
    }

    public void subscribe(String webviewId, JSONObject params) {
        //making sure there is no double registration
        this.unsubscribe(webviewId);

        T callback = getCallback(webviewId, params);
        callbacks.put(webviewId, callback);
        // Map and system channel stay in step: subscribing again replaces the old callback in
        // both, because unsubscribe above removed it first.
        callbackCenter.addCallbackToSystemChannel(callback);
    }

    public void unsubscribe(String webviewId) {
        // An id with no subscription is a no-op, so this is safe to call before any subscribe.
        T callback = callbacks.remove(webviewId);
        if(callback != null) {
            callbackCenter.removeCallbackOnSystemChannel(callback);
        }
    }

    protected abstract T getCallback(String webviewId, JSONObject params);

    public SubscribableHmiCallbackSubscribeMethodHandler<T> getSubscribeMethodHandler() {
        // Each call builds a new handler bound to this instance; the method name depends only on
        // className.
        return new SubscribableHmiCallbackSubscribeMethodHandler<T>(className, this);
    }

    public SubscribableHmiCallbackUnSubscribeMethodHandler<T> getUnSubscribeMethodHandler() {
        return new SubscribableHmiCallbackUnSubscribeMethodHandler<T>(className, this);
    }
}
