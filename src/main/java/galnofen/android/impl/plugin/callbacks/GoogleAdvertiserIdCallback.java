/*
 * Callback delivering the advertiser ID string once it is received.
 */
package galnofen.android.impl.plugin.callbacks;

import galnofen.android.Callback;

public interface GoogleAdvertiserIdCallback extends Callback {

    void onGoogleAdvertiserIdReceived(String advertiserId);
}
