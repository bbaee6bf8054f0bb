/*
 * Handles the install referrer broadcast: it ignores other actions, boots Galnofen with the
 * application context, stores the intent under the referrer action through IntentStore, then asks
 * the installation tracker to send. A failure at any step is only logged, and the broadcast is
 * otherwise dropped.
 */
package galnofen.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.InstallationTracker;
import galnofen.android.impl.IntentStore;
import galnofen.android.impl.util.Logger;

/**
 * Receives Google Play's install referrer (declared in the manifest for
 * <code>com.android.vending.INSTALL_REFERRER</code>), keeps it and reports it to
 * the server; starts Galnofen if needed.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    private static final Logger LOGGER = new Logger(InstallReferrerReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (!InstallationTracker.ACTION_GOOGLE_INSTALL_REFERRER.equals(intent.getAction())) {
                return;
            }
            GalnofenInternal galnofen = GalnofenInternal.getInstance();
            // Boot comes first because a receiver can run without any activity having called
            // LifecycleHooks.onCreate, and the store used next comes from the booted services.
            galnofen.boot(context.getApplicationContext(), null);
            new IntentStore(galnofen.getGalnofenServices().getStore()).upsertIntent(InstallationTracker.ACTION_GOOGLE_INSTALL_REFERRER, intent);
            galnofen.getInstallationTracker().send();
        } catch (Exception e) {
            LOGGER.w(e);
        }
    }
}
