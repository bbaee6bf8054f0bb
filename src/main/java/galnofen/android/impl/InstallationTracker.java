/*
 * Forwards a saved install-referrer broadcast to the API. The constructor wraps the Store in an
 * IntentStore and logs a warning if the manifest lacks the InstallReferrerReceiver entry. send
 * reads the intent stored under the referrer action and copies its string extras into JSON. It
 * then executes "setInstallReferrer" through ApiManager and deletes the stored intent.
 */
package galnofen.android.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.InstallReferrerReceiver;
import galnofen.android.GalnofenException;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

public class InstallationTracker {

    public static final String ACTION_GOOGLE_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    public static final String ACTION_CHAIN_RECEIVER = "galnofen.android.INSTALL_REFERRER";
    private static final Logger LOGGER = new Logger(InstallationTracker.class);
    private final IntentStore intentStore;
    private final ApiManager apiManager;

    /**
     * Set only when send finds a stored intent and never reset, so each instance attempts the API
     * call at most once, even if that attempt fails.
     */
    private final AtomicBoolean trying = new AtomicBoolean(false);

    public InstallationTracker(Context context, Store store, ApiManager apiManager) throws GalnofenException {
        this.intentStore = new IntentStore(store);
        this.apiManager = apiManager;
        if (!this.checkInstallReferralReceiverRegisteredInManifest(context)) {
            LOGGER.w(InstallReferrerReceiver.class.getCanonicalName() + " is not registered in AndroidManifest.xml.");
        }
    }

    public synchronized void send() {
        Intent intent = this.intentStore.getIntent(ACTION_GOOGLE_INSTALL_REFERRER);
        // The compare-and-set runs only when an intent exists, because || short-circuits. The
        // debug message appears both when there is no intent and when a previous attempt already
        // claimed the flag.
        if (intent == null || !trying.compareAndSet(false, true)) {
            LOGGER.d("No Install Referral Intent");
            return;
        }

        try {
            // A null extras bundle causes a NullPointerException that the catch below logs.
            Bundle referral = intent.getExtras();
            JSONObject params = new JSONObject();
            for (String key : referral.keySet()) {
                // getString returns null for values that are not strings, so those extras are left
                // out of the params.
                String value = referral.containsKey(key) ? referral.getString(key) : null;
                if (value != null) {
                    params.put(key, value);
                }

            }
            this.apiManager.execute("setInstallReferrer", params);
            // Deletion happens only after execute returns without throwing. On failure the intent
            // stays stored, but the flag blocks a retry from this instance.
            this.intentStore.deleteIntent(ACTION_GOOGLE_INSTALL_REFERRER);
        }
        catch (Throwable e) {
            LOGGER.w(e);
        }

    }

    /**
     * Queries receivers for the referrer action limited to this package. Returns true only if one
     * of them is declared under this package with InstallReferrerReceiver's canonical class name.
     */
    private boolean checkInstallReferralReceiverRegisteredInManifest(Context context) {
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(ACTION_GOOGLE_INSTALL_REFERRER);
        intent.setPackage(packageName);
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
        boolean hasInstallReferrerReceiver = false;
        for (ResolveInfo receiver : receivers) {
            ActivityInfo receiverInfo = receiver.activityInfo;
            if (receiverInfo.packageName.equals(context.getPackageName()) && receiverInfo.name.equals(InstallReferrerReceiver.class.getCanonicalName())) {
                hasInstallReferrerReceiver = true;
            }
        }
        return hasInstallReferrerReceiver;
    }
}
