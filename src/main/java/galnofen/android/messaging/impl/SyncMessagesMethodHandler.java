/*
 * Maps the "syncMessages" method to a message sync, whether it comes from a web view, a push, the
 * server or an event. Every entry point ignores its extra argument and goes through handleInvoke.
 */
package galnofen.android.messaging.impl;

import galnofen.android.impl.method.MethodHandler;

import org.json.JSONObject;

/**
 * Method "syncMessages": syncs the messages of the current member, or of the user type named by
 * the param "userIdType".
 */
public class SyncMessagesMethodHandler implements MethodHandler {

    private final MessageManager manager;

    public SyncMessagesMethodHandler(MessageManager manager) {
        this.manager = manager;
    }

    @Override
    public String getMethod() {
        return "syncMessages";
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
        handleInvoke(params);
    }

    @Override
    public void handleInvoke(JSONObject params) {
        // A missing params object or a missing "userIdType" key both give null, which leads to the
        // no-argument sync.
        String userIdType = params != null ? params.optString("userIdType", null) : null;
        if (userIdType == null) {
            manager.syncMessages();
        } else {
            manager.syncMessages(userIdType);
        }
    }
}
