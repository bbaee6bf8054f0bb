/*
 * Static forwarders from an activity's lifecycle methods to the ActivityLifecycleHandler in the
 * GalnofenInternal singleton's services; the handler is looked up again on every call. Only
 * onCreate boots GalnofenInternal before forwarding, so onCreate must be the first hook an
 * activity calls. The other hooks never boot.
 */
package galnofen.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import galnofen.android.impl.ActivityLifecycleHandler;
import galnofen.android.impl.GalnofenInternal;

/**
 * The application's activities call these hooks from their lifecycle methods.
 * The first {@link #onCreate(Activity, Bundle)} starts Galnofen.
 */
public final class LifecycleHooks {

    private LifecycleHooks() {
    }

    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        // Boot runs on every onCreate, and the application context is passed rather than the
        // activity, so what boot keeps does not hold on to a single activity.
        GalnofenInternal.getInstance().boot(activity.getApplicationContext(), null);
        getHandler().onCreate(activity, savedInstanceState);
    }

    public static void onStart(Activity activity) {
        getHandler().onStart(activity);
    }

    public static void onRestart(Activity activity) {
        getHandler().onRestart(activity);
    }

    public static void onResume(Activity activity) {
        getHandler().onResume(activity);
    }

    public static void onPause(Activity activity) {
        getHandler().onPause(activity);
    }

    public static void onStop(Activity activity) {
        getHandler().onStop(activity);
    }

    public static void onDestroy(Activity activity) {
        getHandler().onDestroy(activity);
    }

    public static void onSaveInstanceState(Activity activity, Bundle outState) {
        getHandler().onSaveInstanceState(activity, outState);
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        getHandler().onNewIntent(activity, intent);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        getHandler().onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * @return true when Galnofen consumed the Back press; the activity then does not handle it
     */
    public static boolean onBackPressed(Activity activity) {
        // The activity should run its own Back handling, such as super.onBackPressed, only when
        // this returns false.
        return getHandler().onBackPressed(activity);
    }

    private static ActivityLifecycleHandler getHandler() {
        return GalnofenInternal.getInstance().getGalnofenServices().getActivityLifecycleHandler();
    }
}
