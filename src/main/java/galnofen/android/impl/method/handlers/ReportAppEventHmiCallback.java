/*
 * Builds, for each subscribing web view, a ReportAppEventCallback that forwards app events to that
 * page. getCallback receives the web view id. On each event, the returned callback looks up the
 * channel for that id and calls HmiPageCallback.onPageCallback, which HmiWebView turns into a
 * galnofenHmi call in the page. The callback center passed in is used both by the base class and
 * for these lookups.
 */
package galnofen.android.impl.method.handlers;

import android.app.Activity;

import java.util.Map;

import galnofen.android.CallbackContext;
import galnofen.android.appevent.ReportAppEventCallback;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.ui.webView.HmiPageCallback;
import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

/**
 * Lets a page follow the app events: <code>addReportAppEventCallback</code> and
 * <code>removeReportAppEventCallback</code>. Each reported event reaches the page
 * as <code>onReportAppEvent</code> with <code>{eventName, parameters}</code>.
 */
public class ReportAppEventHmiCallback extends SubscribableHmiCallback<ReportAppEventCallback> {

    private static final Logger LOGGER = new Logger(ReportAppEventHmiCallback.class);

    private final CallbackCenter callbackCenter;

    public ReportAppEventHmiCallback(CallbackCenter callbackCenter) {
        super(callbackCenter, "ReportAppEventCallback");
        this.callbackCenter = callbackCenter;
    }

    @Override
    protected ReportAppEventCallback getCallback(final String webviewId, JSONObject params) {
        return new ReportAppEventCallback() {
            @Override
            public void onReportAppEvent(String eventName, Map<String, String> parameters, Activity activity, CallbackContext callbackContext) {
                try {
                    // For example, event "level_up" with {"lvl":"3"} reaches the page as
                    // galnofenHmi("onReportAppEvent",
                    // {"eventName":"level_up","parameters":{"lvl":"3"}}). Null parameters become
                    // an empty object.
                    JSONObject data = new JSONObject().put("eventName", eventName)
                            .put("parameters", parameters != null ? new JSONObject(parameters) : new JSONObject());
                    callbackCenter.getCallback(HmiPageCallback.class, callbackCenter.getChannel(webviewId)).onPageCallback("onReportAppEvent", data);
                } catch (Exception e) {
                    // A JSON error or a failing page callback is logged at debug level and not
                    // rethrown, so it never reaches the code that reported the event.
                    LOGGER.d(e);
                }
            }
        };
    }
}
