/*
 * Declares the callback that receives an app event's name, parameters, activity and callback
 * context when the event is reported.
 */
package galnofen.android.appevent;

import android.app.Activity;

import java.util.Map;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;

public interface ReportAppEventCallback extends Callback {
    void onReportAppEvent(String eventName, Map<String, String> parameters, Activity activity, CallbackContext callbackContext);

}
