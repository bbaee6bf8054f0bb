/*
 * Callback contract for Android Activity lifecycle events, including results, saved state and back
 * presses, that plugins can implement to be registered.
 */
package galnofen.android.impl.plugin.callbacks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import galnofen.android.Callback;

public interface ActivityLifecycleCallback extends Callback {

    void onCreate(final Activity activity, final Bundle savedInstance);

    void onStart(final Activity activity);

    void onActivityResult(final Activity activity, final int requestCode,
                          final int resultCode, final Intent data);

    void onResume(final Activity activity);

    void onPause(final Activity activity);

    void onStop(final Activity activity);

    void onDestroy(final Activity activity);

    void onRestart(final Activity activity);

    /**
     * Unlike the other methods, it receives only the outgoing Bundle and no Activity.
     */
    void onSaveInstanceState(final Bundle outState);

    boolean onBackPressed(final Activity activity);

}
