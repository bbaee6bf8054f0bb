/*
 * Delivers one reported app event to its listeners in two steps. report always notifies the system
 * channel first. Then, if the caller gave a callback or asked for all callbacks, it makes one more
 * call through CallbackCenter.getCallback with the chosen channels and that callback. The services
 * field is set by BaseModule.boot, so report must only be called after the module has booted.
 */
package galnofen.android.impl.modules;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import galnofen.android.CallbackContext;
import galnofen.android.appevent.ReportAppEventCallback;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.ModuleNotFoundException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.callback.Channel;
import galnofen.android.impl.module.BaseModule;

/**
 * Delivers reported app events to the system channel's listeners (the
 * analytics plugins), to the command's callback and, if asked, to every
 * registered {@link ReportAppEventCallback}.
 */
public class AppEventModule extends BaseModule {

    /**
     * Finds the module through the GalnofenInternal singleton. The declared
     * ModuleNotFoundException signals that the module is not loaded.
     */
    public static AppEventModule getModule() throws ModuleNotFoundException {
        return GalnofenInternal.getInstance().getModule(AppEventModule.class);
    }

    public void report(String eventName, Map<String, String> params, Activity activity, ReportAppEventCallback callback,
                       CallbackContext callbackContext, boolean invokeAllCallbacks) {
        CallbackCenter callbackCenter = services.getCallbackCenter();
        // The system channel gets every event, whatever the callback and invokeAllCallbacks
        // arguments are.
        callbackCenter.getCallbackOnSystemChannel(ReportAppEventCallback.class).onReportAppEvent(eventName, params, activity, callbackContext);
        if (callback != null || invokeAllCallbacks) {
            List<Channel> channels = new ArrayList<Channel>();
            // With invokeAllCallbacks, the default channel is added, so callbacks registered there
            // hear the event too. Without it the channel list stays empty and only the given
            // callback is addressed. With neither a callback nor the flag, this whole step is
            // skipped.
            if (invokeAllCallbacks) {
                channels.add(callbackCenter.getChannelManager().getDefaultChannel());
            }
            callbackCenter.getCallback(ReportAppEventCallback.class, channels, callback, new ArrayList<ReportAppEventCallback>())
                    .onReportAppEvent(eventName, params, activity, callbackContext);
        }
    }
}
