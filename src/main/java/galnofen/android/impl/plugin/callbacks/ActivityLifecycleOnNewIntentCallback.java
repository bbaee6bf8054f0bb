/*
 * Separate callback for an Activity that receives a new Intent.
 */
package galnofen.android.impl.plugin.callbacks;

import android.app.Activity;
import android.content.Intent;

import galnofen.android.Callback;

public interface ActivityLifecycleOnNewIntentCallback extends Callback {

    void onNewIntent(Activity activity, Intent data);

}
