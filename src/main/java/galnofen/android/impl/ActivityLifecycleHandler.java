/*
 * Fans activity lifecycle events out to two groups: the ActivityLifecycleCallbacks stored in the
 * CallbackContainer under the system channel, and the active plugins that do not implement that
 * interface. Each is called by reflection, using the event's method name and parameter types. The
 * handler also keeps a weak reference to the current activity and counts started activities. When
 * that count leaves or returns to zero, it tells the AppLifecycleCallbacks on the system and
 * default channels. onNewIntent and onBackPressed skip the reflective dispatch.
 */
package galnofen.android.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import galnofen.android.AppLifecycleCallback;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.callback.CallbackContainer;
import galnofen.android.impl.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.impl.plugin.callbacks.ActivityLifecycleOnNewIntentCallback;
import galnofen.android.impl.plugin.interfaces.Plugin;
import galnofen.android.impl.util.Logger;

/**
 * Receives the activities' lifecycle from LifecycleHooks and hands each step to
 * the system channel's {@link ActivityLifecycleCallback}s and to the loaded
 * plugins that are not such callbacks. Keeps the current activity and tells
 * {@link AppLifecycleCallback}s when the application enters the foreground or
 * the background.
 */
public class ActivityLifecycleHandler {

    private static final Logger LOGGER = new Logger(ActivityLifecycleHandler.class);

    private final GalnofenServices services;
    private final CallbackContainer callbackContainer;
    /**
     * A weak reference keeps a finished activity collectable. Starting with a reference to null
     * makes getCurrentActivity return null before the first onCreate.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
    private int startedActivities;

    public ActivityLifecycleHandler(GalnofenServices services, CallbackContainer callbackContainer) {
        this.services = services;
        this.callbackContainer = callbackContainer;
    }

    /**
     * @return the activity created or resumed last, or null
     */
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        currentActivity = new WeakReference<Activity>(activity);
        dispatch("onCreate", new Class<?>[]{Activity.class, Bundle.class}, activity, savedInstanceState);
    }

    public void onStart(Activity activity) {
        dispatch("onStart", new Class<?>[]{Activity.class}, activity);
        // The post-increment fires the foreground event only on the change from 0 to 1. For
        // example, A starting goes 0→1 and fires, then B starting goes 1→2 and does not. The
        // targets are dispatched to first.
        if (startedActivities++ == 0) {
            services.getCallbackCenter().getCallbackOnSystemAndDefaultChannel(AppLifecycleCallback.class).onAppEnterForeground();
        }
    }

    public void onRestart(Activity activity) {
        dispatch("onRestart", new Class<?>[]{Activity.class}, activity);
    }

    public void onResume(Activity activity) {
        currentActivity = new WeakReference<Activity>(activity);
        dispatch("onResume", new Class<?>[]{Activity.class}, activity);
    }

    public void onPause(Activity activity) {
        dispatch("onPause", new Class<?>[]{Activity.class}, activity);
    }

    public void onStop(Activity activity) {
        dispatch("onStop", new Class<?>[]{Activity.class}, activity);
        // The guard keeps the count from going below zero when an onStop arrives without a
        // matching onStart. Going 2→1 is silent, and 1→0 fires the background event.
        if (startedActivities > 0 && --startedActivities == 0) {
            services.getCallbackCenter().getCallbackOnSystemAndDefaultChannel(AppLifecycleCallback.class).onAppEnterBackground();
        }
    }

    public void onDestroy(Activity activity) {
        dispatch("onDestroy", new Class<?>[]{Activity.class}, activity);
        // Only clears the reference when the destroyed activity is the current one, so destroying
        // an older activity in the back stack keeps the current one.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<Activity>(null);
        }
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
        // Only the Bundle is passed, and the lookup uses the one-parameter signature, so the
        // targets never receive the activity here.
        dispatch("onSaveInstanceState", new Class<?>[]{Bundle.class}, outState);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // getMethod needs the exact primitive types, so int.class is used. invoke unboxes the
        // boxed int arguments.
        dispatch("onActivityResult", new Class<?>[]{Activity.class, int.class, int.class, Intent.class}, activity, requestCode, resultCode, data);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        // Goes through the CallbackCenter's system-channel callback, not dispatch, so plugins are
        // not reached by this event.
        services.getCallbackCenter().getCallbackOnSystemChannel(ActivityLifecycleOnNewIntentCallback.class).onNewIntent(activity, intent);
    }

    /**
     * @return true when a callback consumed the Back press
     */
    public boolean onBackPressed(Activity activity) {
        boolean consumed = false;
        for (ActivityLifecycleCallback callback : getCallbacks()) {
            try {
                // The non-short-circuit |= still calls every callback after one has consumed the
                // press. Example: false, true, false yields true with all three called.
                consumed |= callback.onBackPressed(activity);
            } catch (Exception e) {
                // A throwing callback is logged and the remaining callbacks still run.
                LOGGER.w(e);
            }
        }
        return consumed;
    }

    private List<ActivityLifecycleCallback> getCallbacks() {
        CallbackCenter callbackCenter = services.getCallbackCenter();
        // Copying the list means changes to the container during a dispatch do not affect the loop
        // over this snapshot.
        return new ArrayList<ActivityLifecycleCallback>(callbackContainer.getCallback(ActivityLifecycleCallback.class,
                callbackCenter.getChannelManager().getSystemChannel()));
    }

    private List<Plugin> getPlugins() {
        List<Plugin> plugins = new ArrayList<Plugin>();
        // Without a plugin manager, only the callbacks receive events.
        if (services.getPluginManager() != null) {
            for (Plugin plugin : services.getPluginManager().getAllActivePlugin()) {
                // Plugins that implement ActivityLifecycleCallback are left out here, so only the
                // callback list can reach them.
                if (!(plugin instanceof ActivityLifecycleCallback)) {
                    plugins.add(plugin);
                }
            }
        }
        return plugins;
    }

    private void dispatch(String name, Class<?>[] types, Object... args) {
        List<Object> targets = new ArrayList<Object>(getCallbacks());
        targets.addAll(getPlugins());
        for (Object target : targets) {
            try {
                // The method is looked up on the interface, not the target's class. A name or
                // signature the interface does not declare throws NoSuchMethodException, which the
                // catch-all below logs.
                Class<?> type = (target instanceof ActivityLifecycleCallback) ? ActivityLifecycleCallback.class : Plugin.class;
                Method method = type.getMethod(name, types);
                method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so the log shows the exception the target itself
                // threw.
                LOGGER.w(e.getCause());
            } catch (Exception e) {
                LOGGER.w(e);
            }
        }
    }
}
